/*
 * Contact record whose constructor rejects null inputs and trims the uid and both names. It
 * requires a non-blank uid and at least one non-blank name, builds displayName from whichever
 * names remain, and copies the numbers array. Equality and hashing use only the trimmed uid.
 */
package app.contacts;

public class Contact
{
	public final String uid;
	public final String firstName;
	public final String lastName;
	public final String displayName;
	public final String[] mobileNumbers;

	/**
	 * Example: firstName "  Ann " and lastName "" trim to "Ann" and "", so displayName is "Ann";
	 * if both names trim to empty, an IllegalArgumentException is thrown.
	 */
	public Contact(String uid, String firstName, String lastName, String[] mobileNumbers)
	{
		if (uid == null)
			throw new NullPointerException(getClass().getName() + ".<init> - uid");
		if (firstName == null)
			throw new NullPointerException(getClass().getName() + ".<init> - firstName");
		if (lastName == null)
			throw new NullPointerException(getClass().getName() + ".<init> - lastName");
		if (mobileNumbers == null)
			throw new NullPointerException(getClass().getName() + ".<init> - mobileNumbers");

		this.uid = uid.trim();
		this.firstName = firstName.trim();
		this.lastName = lastName.trim();

		if (this.uid.length() == 0)
			throw new IllegalArgumentException(getClass().getName() + ".<init> - uid blank");

		if (this.firstName.length() == 0)
		{
			if (this.lastName.length() == 0)
				throw new IllegalArgumentException(getClass().getName() + ".<init> - firstName and lastName both blank");

			displayName = this.lastName;
		}
		else if (this.lastName.length() == 0
		)
		{
			displayName = this.firstName;
		}
		else
		{
			displayName = this.firstName + " " + this.lastName;
		}

		// Copying the array means later changes to the caller's array do not reach this contact;
		// the number strings themselves are not checked for null.
		this.mobileNumbers = new String[mobileNumbers.length];
		System.arraycopy(mobileNumbers, 0, this.mobileNumbers, 0, mobileNumbers.length);
	}

	@Override
	public int hashCode()
	{
		return uid.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Contact))
			return false;

		return uid.equals(((Contact) obj).uid);
	}
}
