/*
 * Base class for SASL mechanisms. It drives the exchange and writes each outgoing XMPP SASL
 * element into config.outgoingBuffer, replacing what was there. start must be called first; each
 * server challenge then goes through handleChallenge, and subclasses report progress through the
 * shared state field.
 */
package sasl;

import java.io.IOException;

import util.Base64Util;

abstract public class SaslMechanism {

    /**
     * 0 before start, 1 after the auth element is queued, 2 after a response is queued, and 3 once
     * a subclass accepts the server's final challenge.
     */
    protected int state = 0 ;

    public StepResult start(ConnectionConfig config) throws IOException {
        byte[] initialResponse = buildInitialResponse(config) ;
        String initialResponse64 = "" ;
        if (initialResponse != null)
            initialResponse64 = Base64Util.encode(initialResponse, 8);

        config.outgoingBuffer.setLength(0);
        config.outgoingBuffer.append(String.format("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='%s'>%s</auth>",
                getMechanismName(), initialResponse64));
        state = 1;

        return StepResult.DataAvailable ;
    }

    abstract protected String getMechanismName() ;

    protected abstract byte[] buildInitialResponse(ConnectionConfig config) throws IOException;
    protected abstract String processChallenge(String challenge,ConnectionConfig config) throws IOException ;
    protected abstract StepResult handleSuccess(ConnectionConfig config);

    public StepResult handleChallenge(String challenge, ConnectionConfig connectionInfo) {

        byte[] base64decoded = Base64Util.decode(challenge);
        String challenge_plain = new String(base64decoded);

        String response ;
        try {
            response = processChallenge(challenge_plain, connectionInfo) ;
        } catch (IOException ex) {
            // An IOException from the subclass becomes StepResult.Error and leaves the outgoing
            // buffer untouched.
            return StepResult.Error ;
        }

        // This check comes after processChallenge because subclasses set state 3 inside it; at
        // that point handleSuccess decides the reply instead of the processed response.
        if (state==3) {
            return handleSuccess(connectionInfo) ;
        }

        byte[] responseBytes = response.getBytes();
        String response64var = Base64Util.encode(responseBytes, 8);

        connectionInfo.outgoingBuffer.setLength(0);
        connectionInfo.outgoingBuffer.append(String.format("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>%s</response>",response64var));
        state = 2 ;

        return StepResult.DataAvailable ;
    }

}
