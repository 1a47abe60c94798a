/*
 * Observable view holding a display name that can be set and read back.
 */
package unnamed;

public interface DisplayNameView extends Observer
{
	public void setDisplayName(String name);
	public String getDisplayName();
}
