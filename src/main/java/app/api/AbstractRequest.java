package app.api;

import xml.XmlBase;

/**
 * Base for request types; the protected constructor means only subclasses can be created.
 */
public abstract class AbstractRequest extends XmlBase
{
	
	/**
	 * Protected constructor only. The class has to have sub classes to work properly
	 */
	protected AbstractRequest()
	{
	}
	
}
