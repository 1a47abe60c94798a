/*
 * Implements the DIGEST-MD5 SASL exchange on top of SaslMechanism's state field. The opening auth
 * element carries no data. The first server challenge (state 1) is parsed for nonce, realm, qop
 * and algorithm, and answered with a digest built by computeResponseDigest from the local part of
 * config.password, the realm and config.domain. After the base class has sent that answer and
 * moved to state 2, a challenge carrying rspauth sets state 3, and the base class then calls
 * handleSuccess, which queues an empty response element.
 */
package sasl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

import unnamed.Log2;
import util.Base64Util;
import util.StringUtils;

public class DigestMd5Mechanism extends SaslMechanism {

    @Override
    protected String getMechanismName() {
        return "DIGEST-MD5" ;
    }

    @Override
    protected byte[] buildInitialResponse(ConnectionConfig config) throws IOException {
        // Returning null makes the base class send the auth element with an empty body, so the
        // server opens with a challenge.
        return null ;
    }

    @Override
    protected String processChallenge(String challenge, ConnectionConfig config) throws IOException {

        if (state==1) { // server hello

            String algo = "" ;
            String realm = "" ;
            String nonce = "" ;

            // Attributes are split on commas and then each on '='; anything that is not exactly
            // one name and one value ends the exchange with null.
            Vector attributes = StringUtils.split(challenge, ',');
            for (int x=0;x<attributes.size();x++) {
                String attribute = (String) attributes.elementAt(x);

                Vector p = StringUtils.split(attribute, '=');
                if (p.size()!=2) {
                    Log2.error("DIGEST-MD5 - Invalid format of attribute "+attribute);
                    return null ;
                }

                String param = (String) p.elementAt(0);
                String value = (String) p.elementAt(1);

                if (param.equals("nonce")) {
                    if (StringUtils.isEmpty(nonce)) {
                        // Surrounding quotes are stripped, and a second nonce attribute is
                        // rejected rather than overwriting the first.
                        nonce = value.replace("\"", "") ;
                    } else {
                        Log2.error("DIGEST-MD5 - Received double nonce");
                        return null ;
                    }

                } else if (param.equals("realm")) {
                    // A repeated realm simply replaces the previous one.
                    realm = value.replace("\"","");

                } else if (param.equals("qop")) {
                    value = value.replace("\"","");
                    // After quote removal the value must be exactly auth; any other qop value
                    // aborts.
                    if (!value.equals("auth")) {
                        Log2.error("DIGEST-MD5 - qop doesn't support auth") ;
                        return null ;
                    }

                } else if (param.equals("algorithm")) {
                    if (StringUtils.isEmpty(algo)) {
                        // The algorithm value is kept as received, quotes included, and is checked
                        // only for presence and uniqueness.
                        algo = value ;
                    } else {
                        Log2.error("DIGEST-MD5 - Double algorithm");
                        return null ;
                    }

                }

            }

            if (StringUtils.isEmpty(nonce)) {
                Log2.error("DIGEST-MD5 - Server doesn't send nonce");
                return null ;
            }

            if (StringUtils.isEmpty(algo)) {
                Log2.error("DIGEST-MD5 - Invalid algorithm");
                return null ;
            }

            String authzid = Jid.extractLocalPart(config.password) ;

            // The client nonce has as many random bytes as the server nonce has in the platform
            // charset, so a 16-byte nonce gives 16 random bytes, which are then Base64-encoded.
            String cnonce = generateCnonce(nonce.getBytes().length);
            String serv_type = "xmpp";
            String serv_host = config.username;
            String digest_url = serv_type + "/" + serv_host;

            // These nc and qop strings must stay identical to the ones hard-coded in
            // computeResponseDigest, because the server recomputes the digest from the values sent
            // here.
            String nonceCount = "00000001" ;
            String qop_resp = "auth";

            String hashedPwd = computeResponseDigest(authzid, realm, config.domain, nonce, cnonce, digest_url);

            return "username=\""+authzid+"\",realm=\""+realm+"\",nonce=\""+nonce+
                    "\",cnonce=\""+cnonce+"\",nc="+nonceCount+",qop="+qop_resp+",digest-uri=\""+digest_url+
                    "\",response="+hashedPwd+",charset=utf-8" ;

        } else if (state==2) { // server calculated another response in response to our original
            Vector attributes = StringUtils.split(challenge, ',');

            for (int x=0;x<attributes.size();x++) {
                String attribute = (String) attributes.elementAt(x);
                Vector p = StringUtils.split(attribute, '=');
                if (p.size()!=2) {
                    Log2.error("DIGEST-MD5 - Invalid format of attribute "+attribute);
                    return null ;
                }

                String param = (String) p.elementAt(0);
                if (param.equals("rspauth")) {
                    state = 3 ;
                    return null ;
                }
            }

        }

        return null ;
    }

    private String computeResponseDigest(String authzid, String realm, String domain , String nonce, String cnonce, String digest_uri) throws IOException {

        // A1 joins authzid, realm and config.domain, for example user:example.org:secret, and
        // hashes them to raw MD5 bytes. Those raw bytes, not their hex form, are followed by
        // :nonce:cnonce and hashed again to give the lowercase hex Y.
        String A1 = String.format("%s:%s:%s", authzid, realm, domain);
        byte[] A1b2 = StringUtils.md5(A1.getBytes(), false);

        ByteArrayOutputStream response_value_byte = new ByteArrayOutputStream();
        response_value_byte.write(A1b2);
        response_value_byte.write(String.format(":%s:%s", nonce, cnonce).getBytes("UTF-8"));

        byte[] response_byte = response_value_byte.toByteArray();
        String Y = StringUtils.md5Hex(response_byte).toLowerCase();
        String nonceCount = "00000001" ;
        String qop_resp = "auth";

        String method = "AUTHENTICATE";

        // Z hashes AUTHENTICATE with the digest URI. The returned response is the lowercase MD5
        // hex of Y:nonce:nc:cnonce:qop:Z.
        String A2 = String.format("%s:%s", method, digest_uri);
        String Z = StringUtils.md5Hex(A2.getBytes()).toLowerCase();
        String KD = String.format("%s:%s:%s:%s:%s:%s", Y, nonce, nonceCount, cnonce, qop_resp, Z);
        String hashedPwd = StringUtils.md5Hex(KD.getBytes()).toLowerCase();

        return hashedPwd ;

    }


    private String generateCnonce(int length) {
        byte[] cnonceStream = new byte[length];
        SecureRandom random = new SecureRandom() ;
        random.nextBytes(cnonceStream);
        return Base64Util.encode(cnonceStream);
    }

    @Override
    protected StepResult handleSuccess(ConnectionConfig config) {
        // inject an empty response
        config.outgoingBuffer.setLength(0);
        // The reply to the rspauth challenge is an empty response element; the buffer is cleared
        // first so nothing queued earlier is sent with it.
        config.outgoingBuffer.append("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        return StepResult.DataAvailable ;
    }

}
