/*
 * Gives every route controller the ApplicationHost it was assigned.
 */
package unnamed;

public abstract class BaseRouteController implements ScreenFactory {
	protected ApplicationHost host;

	public void setApplication(ApplicationHost host) {
		this.host = host;
	}
}
