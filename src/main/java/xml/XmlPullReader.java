/*
 * Pull-style XML reader contract: hasNext, next and skip move through the input, and the getters
 * expose the current name, namespace, attributes and text.
 */
package xml;

public interface XmlPullReader {

	int getAttributeCount();
	String getAttributeValue(int i);
	String getText();
	String getAttributeName(int i);
	String getNamespace();
	String getName();
	char[] getTextCharacters();
	int getTextStart();
	int getTextLength();

	boolean hasNext() throws XmlParseException;

	void skip() throws XmlParseException;

	int next() throws XmlParseException;

}
