package otr;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Security;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * X.509 encoding of DSA public keys through a named JCE provider.
 */
public class ProviderKeyCodec {

	private final String provider;

	public ProviderKeyCodec(String provider) {
		install(provider);
		this.provider = provider;
	}

	// spongycastle registers itself under the name "SC"
	static void install(String provider) {
		if (Security.getProvider(provider) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public byte[] encodePublicSpec(X509EncodedKeySpec keySpec) throws GeneralSecurityException {
		return KeyFactory.getInstance("DSA", provider).generatePublic(keySpec).getEncoded();
	}

	public DSAPublicKey decodePublicKey(byte[] encoded) throws GeneralSecurityException {
		return (DSAPublicKey) KeyFactory.getInstance("DSA", provider).generatePublic(new X509EncodedKeySpec(encoded));
	}

}
