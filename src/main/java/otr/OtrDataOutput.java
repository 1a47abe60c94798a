/*
 * Static writers for the encodings that OtrDataInput reads back: big-endian integers,
 * length-prefixed byte arrays and big integers, 20-byte hashes, DSA public keys and 40-byte
 * signatures.
 */
package otr;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

public class OtrDataOutput {

	public static void writeByte(byte b, OutputStream os) throws IOException {
		os.write(b);
	}

	public static void writeShort(short i, OutputStream os) throws IOException {
		os.write((i >> 8) & 0xff);
		os.write(i & 0xff);
	}

	public static void writeInt(int i, OutputStream os) throws IOException {
		os.write((i >> 24) & 0xff);
		os.write((i >> 16) & 0xff);
		os.write((i >> 8) & 0xff);
		os.write(i & 0xff);
	}

	/**
	 * Leading zero bytes from toByteArray are dropped before the length is written. For example,
	 * 255 gives {00,ff}, which is written as length 1 followed by ff.
	 */
	public static void writeBigInteger(BigInteger num, OutputStream os) throws IOException {
		byte[] bytes = num.toByteArray();
		int start = 0;
		while (bytes[start] == 0) {
			start++;
		}
		writeInt(bytes.length - start, os);
		os.write(bytes, start, bytes.length - start);
	}

	public static void writeByteArray(byte[] bytes, OutputStream os) throws IOException {
		writeByteArrayRange(bytes, 0, bytes.length, os);
	}

	/**
	 * Writes len as a 4-byte prefix, then len bytes of the array starting at start.
	 */
	public static void writeByteArrayRange(byte[] bytes, int start, int len, OutputStream os) throws IOException {
		writeInt(len, os);
		os.write(bytes, start, len);
	}

	public static void writeLong(long counter, OutputStream os) throws IOException {
		os.write((byte) ((counter >> 56) & 0xFF));
		os.write((byte) ((counter >> 48) & 0xFF));
		os.write((byte) ((counter >> 40) & 0xFF));
		os.write((byte) ((counter >> 32) & 0xFF));
		os.write((byte) ((counter >> 24) & 0xFF));
		os.write((byte) ((counter >> 16) & 0xFF));
		os.write((byte) ((counter >> 8) & 0xFF));
		os.write((byte) (counter & 0xFF));
		
	}

	public static void writeSha1Hash(byte[] hash, OutputStream os) throws IOException {
		// Exactly 20 (0x14) bytes are written, so the hash must have at least that many.
		os.write(hash, 0, 0x14);
	}

	public static void writeDsaPublicKey(DSAPublicKey key, OutputStream os) throws IOException {
		// Type tag 0, then p, q, g and y, in the order that readDsaPublicKey expects.
		writeShort((short) 0, os);
		
		writeBigInteger(key.getParams().getP(), os);
		
		writeBigInteger(key.getParams().getQ(), os);
		
		writeBigInteger(key.getParams().getG(), os);
		
		writeBigInteger(key.getY(), os);
	}
	
	/**
	 * Each of r and s is written as exactly 20 bytes. Shorter arrays are left-padded with zeros,
	 * and longer ones, such as 21 bytes with a sign byte, keep their last 20.
	 */
	public static void writeDsaSignature(BigInteger r, BigInteger s, OutputStream os) throws IOException {
		byte[] rBytes = r.toByteArray();
		byte[] sBytes = s.toByteArray();
		
		if (rBytes.length < 20) {
			for (int i = rBytes.length; i < 20; i++) {
				os.write(0);
			}
			os.write(rBytes);
		} else {
			os.write(rBytes, rBytes.length - 20, 20);
		}

		if (sBytes.length < 20) {
			for (int i = sBytes.length; i < 20; i++) {
				os.write(0);
			}
			os.write(sBytes);
		} else {
			os.write(sBytes, sBytes.length - 20, 20);
		}
	}
	
	
}
