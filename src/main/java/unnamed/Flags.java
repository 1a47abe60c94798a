package unnamed;

/**
 * Error flags of an IQ error answering a call stanza (ContactPacket.getFlags()): the peer gave up the call
 * (error type cancel) and no longer knows the session (condition item-not-found, XEP-0166 unknown-session).
 */
public class Flags {

    public static final String HANGUP = "cancel";

    public static final String ENDED = "item-not-found";
}
