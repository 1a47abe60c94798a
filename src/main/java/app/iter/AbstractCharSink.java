/*
 * write passes its array, offset and length unchanged to writeChars, which each concrete subclass
 * must supply.
 */
package app.iter;

import app.api.ApiStreamSource;
import xml.XmlParseException;

public abstract class AbstractCharSink implements ApiStreamSource
{
	
	protected AbstractCharSink()
	{
	}
	

	public void write(char[] array, int offset, int length) throws XmlParseException
	{
		writeChars(array, offset, length);
	}

	public abstract void writeChars(char[] array, int offset, int length) throws XmlParseException;
	
}
