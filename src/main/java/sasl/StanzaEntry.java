/*
 * One queued outgoing stanza, holding its id, its sequence number in the queue, its text and
 * whether it is kept when the queue is reset.
 */
package sasl;

import encoding.StringEncoder;
import util.StringUtils;

public class StanzaEntry
{
    public final String stanzaId;
    public int sequence;
    public String data;
    public boolean persistent;
    
    public StanzaEntry(String stanzaId, int sequence, String data, boolean persistent)
    {
        this.stanzaId = stanzaId;
        this.sequence = sequence;
        this.data = data;
        this.persistent = persistent;
    }
    
    // Substitutes the placeholder token in the stanza data with the encoded value
    public void replaceToken(String token)
    {
        StringEncoder encoder = StringEncoder.getInstance();        
        // Every occurrence of the fixed marker string is replaced, not just the first, and the
        // token is encoded before it is inserted.
        data = data.replace("4f31162e3bcb29c5cc5841bbc4ecc4f4", encoder.encode(token));
    }
    
    public String getDecodedData()
    {
        return StringUtils.decode(data);
    }
}
