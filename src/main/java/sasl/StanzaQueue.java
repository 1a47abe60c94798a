/*
 * Keeps outgoing stanzas in send order under one lock. takeNext hands out entries from sendIndex
 * onward. Both acknowledge methods remove acknowledged entries from the head and move sendIndex
 * back by the same count. reset keeps only persistent entries so they can be resent.
 */
package sasl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StanzaQueue
{
    private final Object lock = new Object();
    private ArrayList<StanzaEntry> entries = new ArrayList<>();
    private int nextSequence = 1;
    /**
     * Entries before this index have been handed out but not yet acknowledged.
     */
    private int sendIndex = 0;

    public void add(String stanzaId, String data, boolean persistent)
    {
        synchronized(lock)
        {
            StanzaEntry entry = new StanzaEntry(stanzaId, nextSequence++, data, persistent);
            entries.add(entry);
        }
    }

    public StanzaEntry takeNext()
    {
        synchronized(lock)
        {
            if(entries.size() <= sendIndex) return null;
    
            StanzaEntry e = entries.get(sendIndex);
            ++sendIndex;
    
            return e;
        }
    }

    public List<StanzaEntry> acknowledge(int untilSeq, boolean resumed)
    {
        synchronized(lock)
        {
            int n = 0;
    
            for(StanzaEntry e : entries)
            {
                // Sequences rise along the list, so counting stops at the first larger one; for
                // example, sequences 1, 2, 3 with untilSeq 2 give n = 2.
                if(e.sequence <= untilSeq) ++n;
                else break;
            }
    
            // After a resume, all remaining entries are sent again from the start.
            if(resumed) sendIndex = 0;
            else sendIndex -= n;
    
            List<StanzaEntry> result = new LinkedList<StanzaEntry>();
            while(n > 0)
            {
                result.add(entries.remove(0));
                --n;
            }
    
            return result;
        }
    }

    public List<StanzaEntry> acknowledgeById(String stanzaId)
    {
        List<StanzaEntry> result = new LinkedList<StanzaEntry>();

        synchronized(lock)
        {
            int i = 0;

            for(StanzaEntry e : entries)
            {
                ++i;

                // Removes every entry up to and including the first one with this id; when no id
                // matches, nothing changes.
                if(!stanzaId.equals(e.stanzaId)) continue;
                sendIndex -= i;

                while(i > 0)
                {
                    result.add(entries.remove(0));
                    --i;
                }

                break;
            }

            return result;
        }
    }

    public void reset()
    {
        synchronized(lock)
        {
            nextSequence = 1;
    
            for(int i = 0; i < entries.size();)
            {
                StanzaEntry e = entries.get(i);
    
                if(e.persistent)
                {
                    // The entries that remain are renumbered 1, 2, 3 in their existing order.
                    e.sequence = nextSequence++;
                    ++i;
                }
                else entries.remove(i);
            }
    
            sendIndex = 0;
        }
    }
}
