package unnamed;

import net.jalvovia.ByteCountListener;

/**
 * Requests to the product's own server (phone-number registration).
 */
public interface ServerClient {
    tasks.AsyncTask2 startRequest(String postfix, String endpointName, String uri, long timeoutInMs,
                                  tasks.TaskCallback completion, ByteCountListener progressListener);

    String[] getServerNames() throws Throwable;
}
