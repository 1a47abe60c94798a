package unnamed;

import tasks.TaskCallback;
import tasks.AsyncTask2;

public interface Sender {
	AsyncTask2 send(String type, String phoneNumber, long uid, TaskCallback aListener);

	String getHost();

	String getUser();

	boolean isConnected() throws Throwable;

}
