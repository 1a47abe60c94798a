package otr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.spongycastle.util.encoders.Base64;

/**
 * D-H Key message: the other side's g^y.
 */
public class DhKeyMessage extends OtrSessionKeys implements IncomingMessage {

	private BigInteger publicValue;

	public DhKeyMessage() {
		super((short) 3, (byte) 0x0a);
	}

	@Override
	public void receive(String msg) throws IOException {
		if (!msg.startsWith("?OTR:"))
			throw new IllegalArgumentException("illegal prefix " + msg.substring(0, Math.min(5, msg.length())));

		byte[] data = Base64.decode(msg.substring(5, msg.indexOf('.', 5)));

		ByteArrayInputStream bio = new ByteArrayInputStream(data);
		readHeader(bio);
		publicValue = OtrDataInput.readBigInteger(bio);
	}

	public BigInteger getPublicValue() {
		return publicValue;
	}

}
