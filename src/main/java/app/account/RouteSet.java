/*
 * Five route getters, presence checks for the first three and a feature flag; RouteHolder
 * implements it.
 */
package app.account;

import unnamed.RequestState;

public interface RouteSet {

	public RequestState getFirstRoute();

	public boolean hasFirstRoute();

	public RequestState getSecondRoute();

	public boolean hasSecondRoute();

	public RequestState getThirdRoute();

	public boolean hasThirdRoute();

	public RequestState getFourthRoute();

	public boolean isFeatureEnabled();


	public RequestState getFifthRoute();
}
