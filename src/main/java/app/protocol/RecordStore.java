/*
 * Abstract contract for counting and inserting rows keyed by three strings, and for writing
 * character ranges with a flushed flag.
 */
package app.protocol;

import xml.XmlParseException;

public abstract class RecordStore
{
	
	public abstract int countRows(String first, String second, String third) throws XmlParseException;

	public abstract void insertRow(String first, String second, String third) throws XmlParseException;

	public abstract void writeChars(char[] characters, int offset, int length, boolean flushed) throws XmlParseException;
	
}
