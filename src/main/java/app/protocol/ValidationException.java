/*
 * An XmlParseException that carries the Header describing the problem. Both constructors first
 * pass the message, and the location where given, to the superclass. They then reject a null
 * header through checkNotNull, which always throws IllegalArgumentException.
 */
package app.protocol;

import xml.ParseLocation;
import xml.XmlParseException;

/**
 * Signals a validation problem described by a {@link Header}
 */
public class ValidationException extends XmlParseException
{
	
	protected Header argument;
	
	protected ValidationException(Header argument, String message)
	{
		super(message);
		if (argument == null)
			checkNotNull();
		this.argument = argument;
	}
	
	protected ValidationException(Header argument, String message, ParseLocation location)
	{
		super(message, location);
		if (argument == null)
			checkNotNull();
		this.argument = argument;
	}
	
	public Header getArgument()
	{
		return argument;
	}
	
	protected static void checkNotNull() throws RuntimeException
	{
		throw new IllegalArgumentException("Validation problem argument can not be null");
	}

}
