/*
 * Callback that reports load progress as a percentage and returns the loaded contacts as a sorted
 * set.
 */
package app.contacts;

import java.util.SortedSet;

public interface ContactsCallback
{
	public void onProgress(int percentComplete);

	public SortedSet<Contact> getContacts();
}
