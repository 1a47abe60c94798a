/*
 * Callbacks into the host application. The state classes pass their protocol messages through
 * encodeMessage with a null attachment before handing them to the session.
 */
package otr;

public interface OtrHost {
	
	public void notifyMessage(String encryptedMsg, Object attachment);
	
	public void notifySignedMessage(String encryptedMsg, String msgText, byte[] signature, Object attachment);

	public String encodeMessage(String msgText, Object attachment);

	public String encodeSignedMessage(String encryptedMsg, String msgText, byte[] signature, Object attachment);

}
