/*
 * Checked exception that wraps the I/O or security exception that made an OTR step fail.
 */
package otr;

public class OtrException extends Exception {
	
	private Exception cause;
	
	public OtrException(Exception cause) {
		this.cause = cause;
	}

}
