package app.api;

import xml.XmlOutputFactory;

/**
 * Base for response types; the protected constructor means only subclasses can be created.
 */
public abstract class AbstractResponse extends XmlOutputFactory
{
	
	/**
	 * Protected constructor only. The class has to have sub classes to work properly
	 */
	protected AbstractResponse()
	{
	}
	
}
