/*
 * Declares no members of its own and only extends StreamSource.
 */
package app.api;

import app.bridge.StreamSource;

public interface ApiStreamSource extends StreamSource
{
	
}
