/*
 * Holds an IV and ciphertext and converts them between two byte forms: a flat IV-then-ciphertext
 * array with no length field, and a stream form with a 4-byte ciphertext length between the two.
 */
package otr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BinarySerializable;

public class EncryptedMessage implements BinarySerializable {

	private byte[] iv;
	private byte[] ciphertext;

	public EncryptedMessage() {
	}
	
	public EncryptedMessage(byte[] ciphertext, byte[] iv) {
		this.ciphertext = ciphertext;
		this.iv = iv;
	}

	/**
	 * Splits data laid out as a 16 byte IV followed by the ciphertext.
	 */
	public EncryptedMessage(byte[] data) {
		this.iv = new byte[16];
		// Data shorter than 16 bytes gives a negative size here and throws
		// NegativeArraySizeException.
		this.ciphertext = new byte[data.length - iv.length];
		System.arraycopy(data, 0, iv, 0, iv.length);
		System.arraycopy(data, iv.length, ciphertext, 0, ciphertext.length);
	}
	
	public byte[] getIv() {
		return iv;
	}

	public byte[] getCiphertext() {
		return ciphertext;
	}

	public byte[] toBytes() {
		byte[] ret = new byte[iv.length+ciphertext.length];
		System.arraycopy(iv, 0, ret, 0, iv.length);
		System.arraycopy(ciphertext, 0, ret, iv.length, ciphertext.length);
		return ret;
	}

	@Override
	public void readFrom(DataInputStream dis) throws IOException {
		iv = new byte[16];
		dis.readFully(iv);
		ciphertext = new byte[dis.readInt()];
		dis.readFully(ciphertext);
	}

	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		// For a 16-byte IV and a 32-byte ciphertext this writes 52 bytes, where toBytes gives 48.
		dos.write(iv);
		dos.writeInt(ciphertext.length);
		dos.write(ciphertext);
	}
	
}
