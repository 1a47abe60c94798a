package app.account;

import common.Route;

public interface RouteSet {

	public Route getFirstRoute();

	public boolean hasFirstRoute();

	public Route getSecondRoute();

	public boolean hasSecondRoute();

	public Route getThirdRoute();

	public boolean hasThirdRoute();

	public Route getFourthRoute();

	public boolean isFeatureEnabled();


	public Route getFifthRoute();
}
