/*
 * Splits received text at the last occurrence of a whitespace tag header and records which version
 * tags follow it as flag bits 1, 2 and 4. The tag strings are static and filled once by initTags,
 * which both this constructor and TagBuilder call.
 */
package otr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class WhitespaceTag implements IncomingMessage {

	static String tagHeader;
    static String versionTagV1;
	static String versionTagV2;
	static String versionTagV3;
	
	private String text;
    private byte flags;
    private boolean hasTag;

	public WhitespaceTag() {
    	initTags();
    }
	
    static void initTags() {
    	// Returns early once the strings are filled, so repeated construction builds them only
    	// once.
    	if (tagHeader != null)
    		return;
    	try {
    		tagHeader = new String(new byte[] {
    				' ', '\t', ' ', ' ', '\t', '\t', '\t', '\t', ' ', '\t', ' ', '\t', ' ', '\t', ' ', ' ' },
    				"US-ASCII");

    		versionTagV1 = new String(new byte[] {
    				' ', '\t', ' ', '\t', ' ', ' ', '\t', ' ' },
    				"US-ASCII");

    		versionTagV2 = new String(new byte[] {
    				' ', ' ', '\t', '\t', ' ', ' ', '\t', ' ' },
    				"US-ASCII");

    		versionTagV3 = new String(new byte[] {
    				' ', ' ', '\t', '\t', ' ', ' ', '\t', '\t' },
    				"US-ASCII");
        } catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.getMessage());
		}
    }

	/**
	 * Raw message without the whitespace.
	 */
	public String getText() {
		return text;
	}

	public boolean hasTag() {
		return hasTag;
	}

	public boolean hasFlag(byte version) {
		// Every bit in the argument must be set, so hasFlag((byte) 6) needs both 2 and 4.
		return (flags & version) == version;
	}
	
	@Override
	public void receive(String msg) throws IOException {
		// Without a header the whole message is the text and flags stay 0; with one, "hello" plus
		// the header plus the version 3 tag gives text "hello" and flags 4.
		int startPos = findTagIndex(msg);
		if (startPos == -1) {
			this.text = msg;
		} else {
			this.text = msg.substring(0, startPos);
			this.hasTag = true;
			msg = msg.substring(startPos+tagHeader.length());
			parseVersionFlags(msg);
		}

	}

	private int findTagIndex(String content) {
		return content.lastIndexOf(tagHeader);
	}

	private void parseVersionFlags(String content) {
		flags = 0;

        if (content.contains(versionTagV1))
        	flags |= 1;
        
        if (content.contains(versionTagV2))
        	flags |= 2;
        
        if (content.contains(versionTagV3))
        	flags |= 4;
	}

}
