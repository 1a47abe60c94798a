/*
 * Builds the signature message text that SignatureMessage parses and verifies. It follows the
 * reveal signature layout without the DH public value. Session keys are derived first, then a MAC
 * of both DH values, the DSA public key and the key id is signed. The signed block is encrypted
 * and a MAC over it is appended. The setters must all be called before build, and any failure,
 * including an unset field, becomes OtrException.
 */
package otr;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.crypto.params.DSAParameters;
import org.spongycastle.crypto.params.DSAPrivateKeyParameters;
import org.spongycastle.crypto.signers.DSASigner;
import org.spongycastle.util.encoders.Base64;

public class SignatureBuilder extends OtrSessionKeys {

    private AsymmetricCipherKeyPair dhKeyPair;
	private int keyId;
    private BigInteger dhRemoteKey;

    private KeyPair dsaKeyPair;

    public SignatureBuilder() {
		// Shares 3 and 0x12 with SignatureMessage, the class that reads this output.
		super((short)3, (byte)0x12);
	}

    public void setDsaKeyPair(KeyPair dsaKeyPair) {
    	this.dsaKeyPair = dsaKeyPair;
    }
    
    /**
     * Set own exponential key pair.
     */
    public void setDhKeyPairAndKeyId(AsymmetricCipherKeyPair dhKeyPair, int keyId) {
        this.dhKeyPair = dhKeyPair;
        this.keyId = keyId;
    }

    public void setDhRemoteKey(BigInteger dhRemoteKey) {
        this.dhRemoteKey = dhRemoteKey;
    }

    public String build() throws OtrException {
        try {
            // Keys come from the own DH private key and the remote public value; this build uses
            // sendAuxKey, aesNonce and recvAuxKey where the reveal signature uses the MAC keys and
            // aesKey.
            computeKeys((DHPrivateKeyParameters) dhKeyPair.getPrivate(), dhRemoteKey);
        
            ByteArrayOutputStream bio = new ByteArrayOutputStream();
            writeHeader(bio);
            
            // create MAC
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            // Own value first; SignatureMessage.verify writes its remote value, which is this one,
            // first, so both sides MAC the same bytes.
            OtrDataOutput.writeBigInteger(((DHPublicKeyParameters) dhKeyPair.getPublic()).getY(), tmp);
            OtrDataOutput.writeBigInteger(dhRemoteKey, tmp);
            OtrDataOutput.writeDsaPublicKey((DSAPublicKey) dsaKeyPair.getPublic(), tmp);
            OtrDataOutput.writeInt(keyId, tmp);
            Mac mac2 = Mac.getInstance("HmacSHA256");
            mac2.init(new SecretKeySpec(sendAuxKey, "HmacSHA256"));
            byte[] signatureData = mac2.doFinal(tmp.toByteArray());
            
            // sign MAC
            ByteArrayOutputStream sigMsg = new ByteArrayOutputStream();
            // The signed block carries the DSA public key and key id so the receiver can read the
            // signer before checking.
            OtrDataOutput.writeDsaPublicKey((DSAPublicKey) dsaKeyPair.getPublic(), sigMsg);
            OtrDataOutput.writeInt(keyId, sigMsg);
            DSAPrivateKey dsaKey = (DSAPrivateKey) dsaKeyPair.getPrivate();
            DSAPrivateKeyParameters dsaKeyPrivateKeyParameters = new DSAPrivateKeyParameters( dsaKey.getX(),
            		new DSAParameters(dsaKey.getParams().getP(), dsaKey.getParams().getQ(), dsaKey.getParams().getG())     );
            DSASigner sig = new DSASigner();
            sig.init(true, dsaKeyPrivateKeyParameters);
            // The 32-byte HMAC is what DSA signs.
            BigInteger[] parts = sig.generateSignature(signatureData);
            OtrDataOutput.writeDsaSignature(parts[0], parts[1], sigMsg);
            
            // encrypt
            Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
            // aesNonce serves as the AES key; the receiver decrypts with it and a zero IV.
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesNonce, "AES"), new IvParameterSpec(new byte[16]));
            ByteArrayOutputStream tmp2 = new ByteArrayOutputStream();
            OtrDataOutput.writeByteArray(aesCipher.doFinal(sigMsg.toByteArray()), tmp2);
            bio.write(tmp2.toByteArray());
            
            // create MAC
            Mac mac3 = Mac.getInstance("HmacSHA256");
            // Covers the encrypted block with its writeByteArray framing, which the receiver
            // rebuilds before checking.
            mac3.init(new SecretKeySpec(recvAuxKey, "HmacSHA256"));
            byte[] sigDataHash = mac3.doFinal(tmp2.toByteArray());
            OtrDataOutput.writeSha1Hash(sigDataHash, bio);

            return "?OTR:" + Base64.toBase64String(bio.toByteArray()) + ".";
        } catch (Exception e) {
            throw new OtrException(e);
        }
    }

}
