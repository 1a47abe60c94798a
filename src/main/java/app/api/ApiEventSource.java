/*
 * Declares no members of its own and only extends EventSource.
 */
package app.api;

import app.bridge.EventSource;

public interface ApiEventSource extends EventSource
{
	
}
