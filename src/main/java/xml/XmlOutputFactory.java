/*
 * Abstract factory that sets named properties and creates an XmlStreamWriter over an OutputStream.
 */
package xml;

import java.io.OutputStream;

public abstract class XmlOutputFactory {

	protected XmlOutputFactory() {
	}

	public abstract XmlStreamWriter createWriter(OutputStream outputStream) throws XmlParseException;

	public abstract void setProperty(String name, Object value) throws IllegalArgumentException;

}
