package unnamed;

public class SendException extends Exception {
	private String recipient;

	public SendException (String recipient) {
		this.recipient = recipient;
	}
	public String getMessage() {
		return "Failed to send to "+recipient;
	}
}
