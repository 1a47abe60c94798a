package unnamed;

import sending.Listener;
import sending.SendResult;

public interface Sender {
	SendResult send(String type, String phoneNumber, long uid, Listener aListener);

	String getHost();

	String getUser();

	boolean isConnected() throws Throwable;

}
