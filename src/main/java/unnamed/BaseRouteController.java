package unnamed;

public abstract class BaseRouteController implements ScreenFactory {
	protected ApplicationHost host;

	public void setHost(ApplicationHost host) {
		this.host = host;
	}
}
