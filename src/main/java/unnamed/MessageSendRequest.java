package unnamed;

public class MessageSendRequest {
    private tasks.SendResult task;

    public tasks.SendResult startRequest(String server, String jid, String password, String resource, String host, int timeout, boolean stream, boolean offline, boolean fine, long sendWaitTime, tasks.Listener listener) {
        task = new XmppConnectTask(server, jid, password, resource, host, timeout, stream, offline, fine);
        task.setListener(listener);
        task.setTime(sendWaitTime);

        return task;
    }

    public XmppConnectTask.ConnectResult awaitResult() throws tasks.TaskFailedException, tasks.TaskCancelledException, tasks.TaskInterruptedException {
        return (XmppConnectTask.ConnectResult) task.getResult();
    }
}
