/*
 * Holds a source location, a name and an integer code, plus a description that the three-argument
 * constructor leaves null. Name and code are final, while source and description are protected and
 * can be reassigned.
 */
package app.protocol;

import xml.ParseLocation;

public class Header
{
	
	protected ParseLocation source;
	protected final String name;
	protected final int code;
	protected String description;
	
	public Header(ParseLocation source, String name, int code)
	{
		this(source, name, code, null);
	}
	
	public Header(ParseLocation source, String name, int code, String description)
	{
		this.source = source;
		this.name = name;
		this.code = code;
		this.description = description;
	}
	
	public ParseLocation getSource()
	{
		return source;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getCode()
	{
		return code;
	}

}
