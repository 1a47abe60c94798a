/*
 * Streaming XML writer contract for start and end elements, attributes, namespaces and text, plus
 * flush and end-of-document calls, each of which may throw XmlParseException.
 */
package xml;

public interface XmlStreamWriter {

	void writeEndElement() throws XmlParseException;

	void writeText(String s) throws XmlParseException;

	void writeStartElement(String tagName, String qualifiedName, String prefix) throws XmlParseException;

	void writeCharacters(char[] chars, int start, int length) throws XmlParseException;

	void writeEndDocument() throws XmlParseException;

	void writeAttribute(String attributeName, String attributeValue) throws XmlParseException;

	void flush() throws XmlParseException;

	void writeNamespace(String ns, String value) throws XmlParseException;

}
