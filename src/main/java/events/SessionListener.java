/*
 * Receives inbound ParameterizedCommand and outbound ExecutableCommand objects, and is itself an
 * ObservableState.
 */
package events;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface SessionListener extends ObservableState {

	void handleInbound(ParameterizedCommand c);

	void handleOutbound(ExecutableCommand c);

}
