/*
 * Static readers for the wire encodings written by OtrDataOutput: big-endian integers,
 * length-prefixed byte arrays and big integers, fixed-size hashes, DSA public keys and signatures.
 */
package otr;

import java.io.ByteArrayOutputStream;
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

	/**
	 * Each byte is masked to 0..255 and then shifted. For example, bytes 0x01,0x02 give 258. End
	 * of stream (-1) is masked to 0xff.
	 */
	public static short readShort(InputStream is) throws IOException {
		short s = 0;
		s += ((is.read() & 0xff) << 8);
		s += ((is.read() & 0xff));
		return s;
	}

	/**
	 * Reads a big-endian 32-bit value. Bytes 00 00 01 00 give 256, and a first byte of 0x80 or
	 * more gives a negative int.
	 */
	public static int readInt(InputStream is) throws IOException {
		int i = 0;
		i += ((is.read() & 0xff) << 24);
		i += ((is.read() & 0xff) << 16);
		i += ((is.read() & 0xff) << 8);
		i += ((is.read() & 0xff));
		return i;
	}

	public static BigInteger readBigInteger(InputStream is) throws IOException {
		// Signum 1 reads the bytes as an unsigned magnitude, so a single byte 0xff gives 255, not
		// -1.
		return new BigInteger(1, readByteArray(is));
	}

	/**
	 * Reads a 4-byte length and then exactly that many bytes. A negative length or an early end of
	 * stream throws IOException, and a length of 0 returns an empty array.
	 */
	public static byte[] readByteArray(InputStream is) throws IOException {
		int length = readInt(is);
		if (length < 0) {
			throw new IOException("invalid length " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int remaining = length;
		// The loop runs because read may return fewer bytes than asked. Each call asks for at most
		// 4096 bytes.
		while (remaining > 0) {
			int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new IOException("unexpected end of stream");
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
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
	
	/**
	 * The layout is a short type tag that must be 0, then p, q, g and y as length-prefixed big
	 * integers. DSAPublicKeySpec takes y first.
	 */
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
	
	/**
	 * Reads r and then s, each as exactly 20 raw bytes.
	 */
	public static BigInteger[] readDsaSignature(InputStream is) throws IOException {
		BigInteger[] output = new BigInteger[2];
		// one buffer for r and s; the leading zero keeps both values positive
		byte[] bytes = new byte[21];
		is.read(bytes, 1, 20);
		// Byte 0 of the buffer stays 0. Each BigInteger is built before the next read overwrites
		// bytes 1..20.
		output[0] = new BigInteger(bytes);
		is.read(bytes, 1, 20);
		output[1] = new BigInteger(bytes);
		return output;
	}

}
