/*
 * Extends ParseLocation and exposes UNSET, a shared value whose line and column are both -1.
 */
package app.api;

import xml.ParseLocation;

public interface ApiValue extends ParseLocation
{
	
	/**
	 * The UNSET value
	 */
	public static final ApiValue UNSET = new UnsetValue();
	
}
