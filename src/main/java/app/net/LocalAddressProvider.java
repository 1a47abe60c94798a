/*
 * Supplies the local address packed into an int; NatPmpClient reads its lowest byte as the first
 * octet.
 */
package app.net;

public interface LocalAddressProvider
{
	public int getLocalAddress();
}
