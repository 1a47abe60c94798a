/*
 * Contract for a registrar that registers a domain and group, reports whether it is loaded, looks
 * up entries with a cancellation token, and reports outcomes to a RegistrationCallback.
 */
package unnamed;

import java.util.Enumeration;
import net.jalvovia.ByteCountListener;

public interface PhonebookRegistrar
{
	public void register(String domain, String group);

	public boolean isLoaded();

	public int getFirstRoute();

	public void setCallback(RegistrationCallback callback);

	public void setRetryCount(int retries);

	public Enumeration lookupEntries(String key, int maxCount, CancellationToken token)
		throws LookupException;

	public void applyState(ByteCountListener listener,
		boolean allowVoice);
	
	/**
	 * Implemented by PhonebookRegistrationManager, which reacts to both outcomes.
	 */
	public interface RegistrationCallback
	{
		public void onReady();
		public void onFailed();
	}
}
