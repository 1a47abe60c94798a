/*
 * Represents a contact with a first and last name, a list of phone entries and a note, compared
 * case-insensitively by name plus the phone list. write and read move it into and out of a byte
 * buffer as length-prefixed UTF-8 fields in a fixed order: first name, last name, phone count,
 * each phone with its verified flag, then the note. Both return the number of bytes moved, so a
 * caller can place contacts one after another by adding that count to its offset.
 */
package unnamed;

import util.StringUtils;
import app.ui.helpers.ByteUtils2;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Contact3
{
	private String firstName;
	private String lastName;
	private List<PhoneContact> phones;
	private String note;
	/**
	 * Zero means not yet computed; hashCode fills it on first use.
	 */
	private int cachedHash;

	public Contact3()
	{
		// Defaults are note "ID", first name "Empty", last name "Contact" and one default
		// PhoneContact, which together pass every constructor check.
		this("ID", "Empty", "Contact", new ArrayList(Arrays.asList(new PhoneContact[] { new PhoneContact() })));
	}

	public Contact3(String paramString1, String paramString2, String paramString3, List<PhoneContact> paramList)
	{
		// The first argument is the note and must pass the StringUtils.isEmpty check; at this
		// point the names only need to be non-null.
		if (StringUtils.isEmpty(paramString1))
			throw new NullPointerException(getClass().getName() + ".ctor - firstName");
		if (paramString2 == null)
			throw new NullPointerException(getClass().getName() + ".ctor - firstName");
		if (paramString3 == null)
			throw new NullPointerException(getClass().getName() + ".ctor - lastName");
		if (paramList == null)
			throw new NullPointerException(getClass().getName() + ".ctor - phone");
		// Names are stored trimmed, so "  Empty " becomes "Empty"; the note is kept as given.
		this.firstName = paramString2.trim();
		this.lastName = paramString3.trim();
		this.phones = paramList;
		this.note = paramString1;
		// Checked after trimming, so whitespace-only names count as empty; one empty name is
		// allowed as long as the other is not.
		if ((this.firstName.length() == 0) && (this.lastName.length() == 0))
			throw new IllegalArgumentException(getClass().getName() + ".ctor - firstName and lastName empty");
		if (this.phones.size() == 0)
			throw new IllegalArgumentException(getClass().getName() + ".ctor - phone empty");
	}

	public boolean equals(Object paramObject)
	{
		// Names compare ignoring case, so "Empty" equals "EMPTY". Phone lists must match element
		// by element in order, and the note plays no part.
		if (!(paramObject instanceof Contact3))
			return false;
		Contact3 other = (Contact3)paramObject;
		return this.firstName.toLowerCase().equals(other.firstName.toLowerCase())
			&& this.lastName.toLowerCase().equals(other.lastName.toLowerCase())
			&& this.phones.equals(other.phones);
	}

	public int hashCode()
	{
		// Built from the lower-cased names to match equals. If the result happens to be 0, it is
		// recomputed on every call.
		if (this.cachedHash == 0)
		{
			this.cachedHash = (this.firstName.toLowerCase() + ":").hashCode() + 31;
			this.cachedHash = this.cachedHash * 31 + (this.lastName.toLowerCase() + ":").hashCode();
			this.cachedHash = this.cachedHash * 31 + this.phones.hashCode();
		}
		return this.cachedHash;
	}

	public String getFirstName()
	{
		return this.firstName;
	}

	public String getLastName()
	{
		return this.lastName;
	}

	public List<PhoneContact> getPhones()
	{
		return this.phones;
	}

	// Returns the number of bytes written.
	public int write(byte[] paramArrayOfByte, int paramInt)
	{
		int start = paramInt;
		try
		{
			// Each string is a 2-byte length from ByteUtils2.writeShort followed by its UTF-8
			// bytes; "Empty" takes 2 + 5 = 7 bytes. The buffer must have room from the offset
			// onward for every field.
			byte[] arrayOfByte = this.firstName.getBytes("utf-8");
			ByteUtils2.writeShort((short)arrayOfByte.length, paramArrayOfByte, paramInt);
			paramInt += 2;
			System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt, arrayOfByte.length);
			paramInt += arrayOfByte.length;
			arrayOfByte = this.lastName.getBytes("utf-8");
			ByteUtils2.writeShort((short)arrayOfByte.length, paramArrayOfByte, paramInt);
			paramInt += 2;
			System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt, arrayOfByte.length);
			paramInt += arrayOfByte.length;
			// The phone count is written as a 2-byte value, followed by the phones themselves.
			ByteUtils2.writeShort((short)this.phones.size(), paramArrayOfByte, paramInt);
			paramInt += 2;
			for (Iterator<PhoneContact> localIterator = this.phones.iterator(); localIterator.hasNext(); )
			{
				PhoneContact localObject = localIterator.next();
				arrayOfByte = localObject.getPhone().getBytes("utf-8");
				ByteUtils2.writeShort((short)arrayOfByte.length, paramArrayOfByte, paramInt);
				paramInt += 2;
				System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt, arrayOfByte.length);
				paramInt += arrayOfByte.length;
				// One flag byte per phone, 1 for verified and 0 otherwise, so each phone takes 2 +
				// its UTF-8 length + 1 bytes.
				paramArrayOfByte[paramInt] = (localObject.isVerified() ? (byte) 1 : (byte) 0);
				paramInt++;
			}
			arrayOfByte = this.note.getBytes("utf-8");
			ByteUtils2.writeShort((short)arrayOfByte.length, paramArrayOfByte, paramInt);
			paramInt += 2;
			System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt, arrayOfByte.length);
			paramInt += arrayOfByte.length;
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
			Log2.error(getClass().getName() + ".write", localUnsupportedEncodingException);
			throw new RuntimeException(localUnsupportedEncodingException.getMessage());
		}
		// For the default contact with a phone of n UTF-8 bytes this is 7 + 9 + 2 + (3 + n) + 4 =
		// 25 + n.
		return paramInt - start;
	}

	// Returns the number of bytes read.
	public int read(byte[] paramArrayOfByte, int paramInt)
	{
		int start = paramInt;
		try
		{
			// Reads the fields in the order write used them and replaces this object's names,
			// phones and note.
			short s = ByteUtils2.readShort(paramArrayOfByte, paramInt);
			byte[] arrayOfByte = new byte[s];
			paramInt += 2;
			System.arraycopy(paramArrayOfByte, paramInt, arrayOfByte, 0, arrayOfByte.length);
			this.firstName = new String(arrayOfByte, "utf-8");
			paramInt += arrayOfByte.length;
			s = ByteUtils2.readShort(paramArrayOfByte, paramInt);
			arrayOfByte = new byte[s];
			paramInt += 2;
			System.arraycopy(paramArrayOfByte, paramInt, arrayOfByte, 0, arrayOfByte.length);
			this.lastName = new String(arrayOfByte, "utf-8");
			paramInt += arrayOfByte.length;
			s = ByteUtils2.readShort(paramArrayOfByte, paramInt);
			// A new list replaces the old one, and entries are added in stored order.
			this.phones = new ArrayList();
			paramInt += 2;
			for (int i = 0; i < s; i++)
			{
				arrayOfByte = new byte[ByteUtils2.readShort(paramArrayOfByte, paramInt)];
				paramInt += 2;
				System.arraycopy(paramArrayOfByte, paramInt, arrayOfByte, 0, arrayOfByte.length);
				String str = new String(arrayOfByte, "utf-8");
				paramInt += arrayOfByte.length;
				// Only a flag byte of exactly 1 reads as verified.
				boolean bool = paramArrayOfByte[(paramInt++)] == 1 ? true : false;
				this.phones.add(new PhoneContact(str, bool));
			}
			arrayOfByte = new byte[ByteUtils2.readShort(paramArrayOfByte, paramInt)];
			paramInt += 2;
			System.arraycopy(paramArrayOfByte, paramInt, arrayOfByte, 0, arrayOfByte.length);
			this.note = new String(arrayOfByte);
			paramInt += arrayOfByte.length;
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
			Log2.error(getClass().getName() + ".read", localUnsupportedEncodingException);
			throw new RuntimeException(localUnsupportedEncodingException.getMessage());
		}
		return paramInt - start;
	}

	public String getFullName()
	{
		// Joins the names with one space and leaves out whichever is empty; the default contact
		// gives "Empty Contact".
		if (this.lastName.length() == 0)
			return this.firstName;
		if (this.firstName.length() == 0)
			return this.lastName;
		return this.firstName + " " + this.lastName;
	}

	public String getNote()
	{
		return this.note;
	}
}
