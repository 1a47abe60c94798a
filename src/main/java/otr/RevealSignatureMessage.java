/*
 * Parses a received reveal signature message and checks it against the local DH key pair. receive
 * only splits the text into the sender's DH public value, the encrypted signature block and its
 * MAC. verify must then be called to derive keys, check the MAC, decrypt the block and check the
 * DSA signature. The signer key and key id are known only after verify has decrypted them.
 */
package otr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.interfaces.DSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.DHPrivateKeyParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.crypto.params.DSAParameters;
import org.spongycastle.crypto.params.DSAPublicKeyParameters;
import org.spongycastle.crypto.signers.DSASigner;
import org.spongycastle.util.encoders.Base64;

/**
 * Reveal signature message.
 * 
 */
public class RevealSignatureMessage extends OtrSessionKeys implements IncomingMessage {

    private byte[] dhPublic;
    private DSAPublicKey signerKey;
    private int keyId;
    
    private byte[] encryptedSig;
    private byte[] mac;
    
    public RevealSignatureMessage() {
    	super((short)3, (byte)0x11);
    }

    @Override
    public void receive(String msg) throws IOException {
        if (!msg.startsWith("?OTR:"))
            throw new IllegalArgumentException("illegal prefix " + msg.substring(0, Math.min(5, msg.length())));

        // The base64 body runs from index 5 to the first '.' after it; without a '.', indexOf
        // gives -1 and substring throws.
        byte[] data = Base64.decode(msg.substring(5, msg.indexOf('.', 5)));
        
        ByteArrayInputStream bio = new ByteArrayInputStream(data);
        readHeader(bio);
        dhPublic = OtrDataInput.readByteArray(bio);
        encryptedSig = OtrDataInput.readByteArray(bio);
        // Fields are read in the order RevealSignatureBuilder.build writes them.
        mac = OtrDataInput.readSha1Hash(bio);
    }
    
   public byte[] getDhPublic() {
        return dhPublic;
    }

    public DSAPublicKey getSignerKey() {
    	return signerKey;
    }
    
    public int getKeyId() {
    	return keyId;
    }
    
    public void verify(AsymmetricCipherKeyPair exponentialKeyPair,
               BigInteger remoteExponentialPublic) throws IOException, GeneralSecurityException {

        // Called with the own private key and the sender's public value, so it must yield the keys
        // the sender derived.
        computeKeys((DHPrivateKeyParameters) exponentialKeyPair.getPrivate(), remoteExponentialPublic);

        // verify MAC
        ByteArrayOutputStream bio = new ByteArrayOutputStream();
        OtrDataOutput.writeByteArray(encryptedSig, bio);
        Mac mac2 = Mac.getInstance("HmacSHA256");
        mac2.init(new SecretKeySpec(recvMacKey, "HmacSHA256"));
        byte[] mmm = mac2.doFinal(bio.toByteArray());
        byte[] macHash = new byte[20];
        // Only the first 20 of the 32 HMAC bytes are compared with the received mac.
        System.arraycopy(mmm, 0, macHash, 0, macHash.length);
        // The MAC check runs before decryption and signature parsing.
        verifyMac(macHash, mac);

        // decrypt
        Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
        aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        byte[] sigData = aesCipher.doFinal(encryptedSig);

        // read signature message
        ByteArrayInputStream sigMsgStream = new ByteArrayInputStream(sigData);
        // These are assigned before the signature is checked, so after verify throws at the DSA
        // step the getters still return these values.
        signerKey = OtrDataInput.readDsaPublicKey(sigMsgStream);
        keyId = OtrDataInput.readInt(sigMsgStream);

        BigInteger[] sig = OtrDataInput.readDsaSignature(sigMsgStream);
        
        // verify signature
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        // The remote value is written first because it is the sender's own value, which the
        // builder wrote first.
        OtrDataOutput.writeBigInteger(remoteExponentialPublic, tmp);
        OtrDataOutput.writeBigInteger(((DHPublicKeyParameters) exponentialKeyPair.getPublic()).getY(), tmp);
        OtrDataOutput.writeDsaPublicKey(signerKey, tmp);
        OtrDataOutput.writeInt(this.keyId, tmp);
        Mac mac3 = Mac.getInstance("HmacSHA256");
        mac3.init(new SecretKeySpec(sendMacKey, "HmacSHA256"));
        byte[] signatureData = mac3.doFinal(tmp.toByteArray());

        DSAPublicKeyParameters dsaPublicKeyParameters = new DSAPublicKeyParameters(signerKey.getY(),
                new DSAParameters(signerKey.getParams().getP(), signerKey.getParams().getQ(), signerKey.getParams().getG()));
        DSASigner sig2 = new DSASigner();
        sig2.init(false, dsaPublicKeyParameters);
        // A bad signature throws GeneralSecurityException with no message.
        if (!sig2.verifySignature(signatureData, sig[0], sig[1]))
        	throw new GeneralSecurityException();
    }
	
}
