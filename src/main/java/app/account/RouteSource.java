package app.account;

import common.Route;

public interface RouteSource {

	public Route getFirstRoute();

	public boolean hasFirstRoute();

	public Route getSecondRoute();

	public boolean hasSecondRoute();

	public Route getThirdRoute();

	public boolean hasThirdRoute();

	public Route getFourthRoute();

	public boolean isFeatureEnabled();


	public Route getFifthRoute();

	public Route getBackRoute();

	public boolean isBackEnabled();

	public boolean hasPendingRoute();

	public Route getPendingRoute();

	public Route getSupportRoute();

	public boolean hasSupportRoute();

	public boolean canContinue();
	
	public Route getContinueRoute();
}
