package unnamed;

import sasl.Jid;

public interface ChatEventSink {
    public void onStateChange(String event, String to, String from, Jid cid, Jid state, String to2);

    public void onEvent(String error, Jid from, Jid to);

    public void onNotification(String event, String id, String from, Jid to, Jid cid);

    public void onMessage(String event, String id, Jid from, Jid to);

    public void onStatus(boolean online, String id, Jid from, Jid to);

    public interface ChatEventErrorSink {
        public void onError(String id, int code, Jid sender);
    }
}
