/*
 * Holds a package id, readable through getPackageId.
 */
package unnamed;

public class ManggaPackage
{
	private int packageId;

	public int getPackageId()
	{
		return packageId;
	}
}
