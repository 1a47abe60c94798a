package app.account;

import common.Route;
import unnamed.WeakObservable;

import app.services.ScreenLockProvider;

public class RouteHolder extends WeakObservable implements RouteSet {

	private Route firstRoute;
	private Route secondRoute;
	private Route thirdRoute;
	private Route fifthRoute;
	private Route fourthRoute;

	public RouteHolder() {
	}

	public void setFirstRoute(Route firstRoute) {
		this.firstRoute = firstRoute;
	}

	public void setSecondRoute(Route secondRoute) {
		this.secondRoute = secondRoute;
	}

	public void setThirdRoute(Route thirdRoute) {
		this.thirdRoute = thirdRoute;
	}

	public void setFourthRoute(Route fifthRoute) {
		this.fourthRoute = fifthRoute;
	}

	@Override
	public Route getFirstRoute() {
		return firstRoute;
	}

	@Override
	public boolean hasFirstRoute() {
		return firstRoute != null;
	}

	@Override
	public Route getSecondRoute() {
		return secondRoute;
	}

	@Override
	public boolean hasSecondRoute() {
		return secondRoute != null;
	}

	@Override
	public Route getThirdRoute() {
		return thirdRoute;
	}

	@Override
	public boolean hasThirdRoute() {
		return thirdRoute != null;
	}

	@Override
	public Route getFourthRoute() {
		return fifthRoute;
	}

	@Override
	public boolean isFeatureEnabled() {
		return ScreenLockProvider.get().isEnabled();
	}

	@Override
	public Route getFifthRoute() {
		return fourthRoute;
	}
	public boolean canNavigate(){
		return ScreenLockProvider.get().isEnabled();
	}

	public void setFifthRoute(Route fifthRoute) {
		this.fifthRoute = fifthRoute;
	}
}
