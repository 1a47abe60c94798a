/*
 * Adds no members and only extends the XmlPullReader interface.
 */
package app.bridge;

import xml.XmlPullReader;

public interface EventSource extends XmlPullReader
{

	
}
