/*
 * Contact settings contract: blocked and muted checks per contact, visibility, status and default
 * group updates, and two route lookups.
 */
package unnamed;

public interface ContactSettings
{
	boolean getFirstRoute();
	void setDefaultGroup(String group);
	boolean isBlocked(String contact);
	boolean isMuted(String contact);
	boolean isVisible();
	void setStatus(String status);
	RequestState getLastContact();
	RequestState getOwnerContact();
}
