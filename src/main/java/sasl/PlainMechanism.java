/*
 * Implements SASL PLAIN, where every credential goes in the initial auth element and no challenge
 * is answered; success moves straight to starting a new stream.
 */
package sasl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PlainMechanism extends SaslMechanism {

    @Override
    protected String getMechanismName() {
        return "PLAIN" ;
    }

    @Override
    protected byte[] buildInitialResponse(ConnectionConfig config) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The payload is config.password, a zero byte, the local part of config.password, a zero
        // byte, and then config.domain, all in UTF-8.
        stream.write(config.password.getBytes("utf-8"));
        stream.write(0);
        stream.write(Jid.extractLocalPart(config.password).getBytes("UTF-8"));
        stream.write(0);
        stream.write(config.domain.getBytes("utf-8"));
        return stream.toByteArray();
    }

    @Override
    protected String processChallenge(String challenge, ConnectionConfig config) {
        return null ;
    }

    @Override
    protected StepResult handleSuccess(ConnectionConfig config) {
        return StepResult.TransitionStartStream;
    }

}
