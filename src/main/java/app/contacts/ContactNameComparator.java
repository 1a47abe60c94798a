/*
 * Orders contacts by display name ignoring case, then by their first mobile number; as a raw
 * Comparator it casts both arguments to Contact.
 */
package app.contacts;

import java.util.Comparator;

public class ContactNameComparator implements Comparator
{
	@Override
	public int compare(Object obj0, Object obj1)
	{
		return compareByDisplayName((Contact) obj0, (Contact) obj1);
	}

	public int compareByDisplayName(Contact arg0, Contact arg1)
	{
		if (arg0 == null)
			throw new NullPointerException(getClass().getName() + ".compare - arg0");
		if (arg1 == null)
			throw new NullPointerException(getClass().getName() + ".compare - arg1");

		int result = arg0.displayName.compareToIgnoreCase(arg1.displayName);
		if (result != 0)
			return result;

		// If either contact has no numbers, the length difference decides, so a contact with none
		// sorts before a same-named contact that has some.
		if (arg0.mobileNumbers.length == 0 || arg1.mobileNumbers.length == 0)
			return arg0.mobileNumbers.length - arg1.mobileNumbers.length;
		return arg0.mobileNumbers[0].compareToIgnoreCase(arg1.mobileNumbers[0]);
	}
}
