package app.account;

import common.Route;

/**
 * Provides balance numbers and account details.
 */
public interface BalanceSource {

	public Route getFirstRoute();

	public void setBalance(long balance);

	public void setLastUpdated(long lastUpdated);

	public boolean isAvailable();

	public boolean hasNextRoute();

	public Route getNextRoute();

	boolean hasAccount();

	public boolean isEnabled();
}
