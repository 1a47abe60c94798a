/*
 * Adds no members and only extends the XmlStreamWriter interface.
 */
package app.bridge;

import xml.XmlStreamWriter;

public interface StreamSource extends XmlStreamWriter
{

	
}
