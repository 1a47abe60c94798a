/*
 * Starts an XmppConnectTask with the given connection settings and callback, keeps it, and lets
 * the caller block until its ConnectResult is ready. startRequest must run before awaitResult, and
 * each call replaces the stored task.
 */
package unnamed;

public class MessageSendRequest {
    private tasks.AsyncTask2 task;

    public tasks.AsyncTask2 startRequest(String server, String jid, String password, String resource, int port, String resourceId, boolean stream, boolean offline, boolean fine, long sendWaitTime, tasks.TaskCallback listener) {
        task = new XmppConnectTask(server, jid, password, resource, port, resourceId, stream, offline, fine);
        task.setCallback(listener);
        task.start(sendWaitTime);

        return task;
    }

    public XmppConnectTask.ConnectResult awaitResult() throws tasks.TaskFailedException, tasks.TaskCancelledException, tasks.TaskInterruptedException {
        // Before startRequest has run, task is null and this throws NullPointerException.
        return (XmppConnectTask.ConnectResult) task.getResult();
    }
}
