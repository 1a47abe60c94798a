/*
 * Repeats RouteSet's methods and adds back, pending, support and continue routes, each paired with
 * a check: isBackEnabled, hasPendingRoute, hasSupportRoute and canContinue. AccountFlow implements
 * it.
 */
package app.account;

import unnamed.RequestState;

public interface RouteSource {

	public RequestState getFirstRoute();

	public boolean hasFirstRoute();

	public RequestState getSecondRoute();

	public boolean hasSecondRoute();

	public RequestState getThirdRoute();

	public boolean hasThirdRoute();

	public RequestState getFourthRoute();

	public boolean isFeatureEnabled();


	public RequestState getFifthRoute();

	public RequestState getBackRoute();

	public boolean isBackEnabled();

	public boolean hasPendingRoute();

	public RequestState getPendingRoute();

	public RequestState getSupportRoute();

	public boolean hasSupportRoute();

	public boolean canContinue();
	
	public RequestState getContinueRoute();
}
