package otr;

import java.math.BigInteger;

public class OtrHashes {

	// hash bytes read as an unsigned big-endian number
	public static BigInteger toBigInteger(byte[] hash) {
		return new BigInteger(1, hash);
	}

	// inverse of BigInteger.toByteArray()
	public static BigInteger bigIntegerFromBytes(byte[] bytes) {
		return new BigInteger(bytes);
	}

}
