/*
 * Appends the whitespace tag header and the version 3 tag to the text when flag bit 4 is set.
 */
package otr;

public class TagBuilder {

	private String text;
    private byte flags;

	TagBuilder() {
    	// Fills the static tag strings so build never appends null.
    	WhitespaceTag.initTags();
    }
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public String build() throws OtrException {
		String tag = text;
		
		// flag 4 requests a version 3 tag
        if ((flags & 4) == 4) {
        	tag += WhitespaceTag.tagHeader;
        	tag += WhitespaceTag.versionTagV3;
        }
        return tag;
    }
	
}
