/*
 * Holds five caller-set routes, all null until set, and exposes them through RouteSet, with
 * presence checks for the first three. isFeatureEnabled and canNavigate both return
 * ScreenLockProvider's enabled flag.
 */
package app.account;

import unnamed.RequestState;
import unnamed.WeakObservable;

import app.services.ScreenLockProvider;

public class RouteHolder extends WeakObservable implements RouteSet {

	private RequestState firstRoute;
	private RequestState secondRoute;
	private RequestState thirdRoute;
	private RequestState fifthRoute;
	private RequestState fourthRoute;

	public RouteHolder() {
	}

	public void setFirstRoute(RequestState firstRoute) {
		this.firstRoute = firstRoute;
	}

	public void setSecondRoute(RequestState secondRoute) {
		this.secondRoute = secondRoute;
	}

	public void setThirdRoute(RequestState thirdRoute) {
		this.thirdRoute = thirdRoute;
	}

	/**
	 * Assigns fourthRoute; fifthRoute changes only through setFifthRoute.
	 */
	public void setFourthRoute(RequestState fifthRoute) {
		this.fourthRoute = fifthRoute;
	}

	@Override
	public RequestState getFirstRoute() {
		return firstRoute;
	}

	@Override
	public boolean hasFirstRoute() {
		// Presence checks compare with null, so they turn true once a non-null route is set.
		return firstRoute != null;
	}

	@Override
	public RequestState getSecondRoute() {
		return secondRoute;
	}

	@Override
	public boolean hasSecondRoute() {
		return secondRoute != null;
	}

	@Override
	public RequestState getThirdRoute() {
		return thirdRoute;
	}

	@Override
	public boolean hasThirdRoute() {
		return thirdRoute != null;
	}

	@Override
	public RequestState getFourthRoute() {
		return fourthRoute;
	}

	@Override
	public boolean isFeatureEnabled() {
		// Queried on every call rather than cached, so the result follows the provider's current
		// state.
		return ScreenLockProvider.get().isEnabled();
	}

	@Override
	public RequestState getFifthRoute() {
		return fifthRoute;
	}
	/**
	 * Same source as isFeatureEnabled, so both always agree.
	 */
	public boolean canNavigate(){
		return ScreenLockProvider.get().isEnabled();
	}

	public void setFifthRoute(RequestState fifthRoute) {
		this.fifthRoute = fifthRoute;
	}
}
