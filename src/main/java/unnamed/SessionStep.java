package unnamed;

import app.xmpp.Packet;
import sasl.Jid;

/**
 * step in communication process, where next step request will be sent
 */
public interface SessionStep {

    /**
     * continues communication flow
     */
    void next(Jid to, Packet response);

}
