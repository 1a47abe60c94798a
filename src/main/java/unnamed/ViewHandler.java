/*
 * Lets message-action listeners be attached and detached, and exposes an Account2 through
 * getRoute.
 */
package unnamed;

public interface ViewHandler {
	void attach(MessageActionListener listener);

	void detach(MessageActionListener listener);

	Account2 getRoute();
}
