/*
 * Accepts text that starts with the error prefix and keeps everything after its 11 characters. Any
 * other text throws IllegalArgumentException.
 */
package otr;

public class OtrErrorMessage implements IncomingMessage{

	private String errorText;

	@Override
	public void receive(String msgText) {
		if (!msgText.startsWith("?OTR Error:")) {
			throw new IllegalArgumentException("illegal prefix "
					+ msgText.substring(0, Math.min(11, msgText.length())));
		}
		errorText = msgText.substring(11);
	}
}
