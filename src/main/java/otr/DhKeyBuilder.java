package otr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.util.encoders.Base64;

/**
 * D-H Key message builder: our g^y.
 */
public class DhKeyBuilder extends OtrSessionKeys {

	private SecureRandom random;
	private AsymmetricCipherKeyPair dhKeyPair;

	public DhKeyBuilder() {
		super((short) 3, (byte) 0x0a);
	}

	public void setRandom(SecureRandom random) {
		this.random = random;
	}

	public void setDhKeyPair(AsymmetricCipherKeyPair dhKeyPair) {
		this.dhKeyPair = dhKeyPair;
	}

	public void generate() {
		if (dhKeyPair == null) {
			DHKeyPairGenerator keygen = new DHKeyPairGenerator();
			keygen.init(new DHKeyGenerationParameters(random, new DHParameters(dhModulus, dhGenerator)));
			dhKeyPair = keygen.generateKeyPair();
		}
	}

	public AsymmetricCipherKeyPair getDhKeyPair() {
		return dhKeyPair;
	}

	public String encode() throws OtrException {
		try {
			ByteArrayOutputStream bio = new ByteArrayOutputStream();
			writeHeader(bio);
			OtrDataOutput.writeBigInteger(((DHPublicKeyParameters) dhKeyPair.getPublic()).getY(), bio);
			return "?OTR:" + Base64.toBase64String(bio.toByteArray()) + ".";
		} catch (IOException e) {
			throw new OtrException(e);
		}
	}

}
