/*
 * Holds a string array exposed through getNames; the constructor leaves it null.
 */
package unnamed;

public class NameList
{
	private String[] names;

	public NameList()
	{
	}

	public String[] getNames()
	{
		return names;
	}
}
