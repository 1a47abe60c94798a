package xmpp;

import app.xmpp.ContactPacket;
import java.util.ArrayList;
import java.util.List;
import sasl.Jid;
import unnamed.ChatItemModel;

/**
 * A message archive query (urn:xmpp:mam:2, XEP-0313) for the messages between two times,
 * and its answer: the archived messages with the paging state (XEP-0059) of the range.
 */
public class ArchiveQuery extends ContactPacket {

    public static final String NAMESPACE = "urn:xmpp:mam:2";
    public static final int PAGE_SIZE = 50;

    private long start;
    private long end;
    private List<ChatItemModel> items = new ArrayList<ChatItemModel>();
    private int total;

    public ArchiveQuery(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    /** Queries the messages from start to end (ms since the epoch; Long.MIN_VALUE: open). */
    public static ArchiveQuery create(String id, long start, long end) {
        ArchiveQuery query = new ArchiveQuery(null, id, null, StanzaKind.SET, true);
        query.start = start;
        query.end = end;
        return query;
    }

    /** The query id: the id of the query IQ that the results and the answer carry. */
    public String getQueryId() {
        return getId();
    }

    public List<ChatItemModel> getItems() {
        return items;
    }

    /** Where the next page starts: just after the last message received. */
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /** The end of the queried range. */
    public long getLast() {
        return end;
    }

    public void setLast(long end) {
        this.end = end;
    }

    /** The number of messages of the range not received yet; 0 when the range is complete. */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
