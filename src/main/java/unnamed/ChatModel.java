/*
 * Observable chat view model exposing routes, the selected contact, group identity and name, and
 * admin and editing flags.
 */
package unnamed;

import sasl.Jid;

public interface ChatModel extends Observer
{
	public RequestState getFirstRoute();
	public RequestState getSelectedContact();
	public Jid getGroupInfo();
	public String getGroupName();
	public boolean isAdmin();
	public boolean isEditing();
}
