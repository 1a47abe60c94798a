/*
 * Declares route access, balance and last-updated setters, and account, availability and enabled
 * checks; AccountSettings implements it.
 */
package app.account;

import unnamed.RequestState;

/**
 * Provides balance numbers and account details.
 */
public interface BalanceSource {

	public RequestState getFirstRoute();

	public void setBalance(long balance);

	public void setLastUpdated(long lastUpdated);

	public boolean isAvailable();

	public boolean hasNextRoute();

	public RequestState getNextRoute();

	boolean hasAccount();

	public boolean isEnabled();
}
