package otr;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class OtrDataInput {
	
	public static byte readByte(InputStream is) throws IOException {
		return (byte) is.read();
	}

	public static short readShort(InputStream is) throws IOException {
		short s = 0;
		s += ((is.read() & 0xff) << 8);
		s += ((is.read() & 0xff));
		return s;
	}

	public static int readInt(InputStream is) throws IOException {
		int i = 0;
		i += ((is.read() & 0xff) << 24);
		i += ((is.read() & 0xff) << 16);
		i += ((is.read() & 0xff) << 8);
		i += ((is.read() & 0xff));
		return i;
	}

	public static BigInteger readBigInteger(InputStream is) throws IOException {
		int length = readInt(is);
		byte[] bytes = new byte[length + 1];
		is.read(bytes, 1, bytes.length-1);
		return new BigInteger(bytes);
	}

	public static byte[] readByteArray(InputStream is) throws IOException {
		int length = readInt(is);
		byte[] bytes = new byte[length];
		is.read(bytes);
		return bytes;
	}
	
	public static byte[] readEightBytes(InputStream is) throws IOException {
		byte[] bytes = new byte[8];
		is.read(bytes);
		return bytes;
	}
	
	public static byte[] readSha1Hash(InputStream is) throws IOException {
		byte[] bytes = new byte[20];
		is.read(bytes);
		return bytes;
	}
	
	public static DSAPublicKey readDsaPublicKey(InputStream is) throws IOException, GeneralSecurityException {
		short version = readShort(is);
		if (version != 0) {
			throw new IOException("unsupported pub key type " + version);
		}
		BigInteger p = readBigInteger(is);
		BigInteger q = readBigInteger(is);
		BigInteger g = readBigInteger(is);
		BigInteger y = readBigInteger(is);
		
		return (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
	}
	
	public static BigInteger[] readDsaSignature(InputStream is) throws IOException {
		BigInteger[] output = new BigInteger[2];
		// one buffer for r and s; the leading zero keeps both values positive
		byte[] bytes = new byte[21];
		is.read(bytes, 1, 20);
		output[0] = new BigInteger(bytes);
		is.read(bytes, 1, 20);
		output[1] = new BigInteger(bytes);
		return output;
	}

}
