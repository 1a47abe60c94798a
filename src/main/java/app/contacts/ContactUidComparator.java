/*
 * Orders contacts by first name, then last name, then uid, all ignoring case, but returns 0 first
 * whenever the uids match ignoring case.
 */
package app.contacts;

import java.util.Comparator;

public class ContactUidComparator implements Comparator
{

	@Override
	public int compare(Object obj0, Object obj1)
	{
		return compareContacts((Contact) obj0, (Contact) obj1);
	}

	public int compareContacts(Contact arg0, Contact arg1)
	{
		if (arg0 == null)
			throw new NullPointerException(getClass().getName() + ".compare - arg0");
		if (arg1 == null)
			throw new NullPointerException(getClass().getName() + ".compare - arg1");

		int result = arg0.uid.compareToIgnoreCase(arg1.uid);
		// Uids that differ only in case compare equal here, while Contact.equals compares them
		// case-sensitively.
		if (result == 0)
			return 0;

		result = arg0.firstName.compareToIgnoreCase(arg1.firstName);
		if (result != 0)
			return result;

		result = arg0.lastName.compareToIgnoreCase(arg1.lastName);
		if (result != 0)
			return result;

		return arg0.uid.compareToIgnoreCase(arg1.uid);
	}
}
