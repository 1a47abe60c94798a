/*
 * Builds framed messages from an opcode header, a length field made by intToPaddedBytes(length, 2)
 * and a payload. The payload is zero-padded so the whole frame is a multiple of four bytes. The
 * static factories only pick an opcode constant and encode their arguments as the payload.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.ui.helpers.ByteUtils2;

public class NatPmpMessage
{

	public static final byte[] opcodeStart = { 0, 36 };
	public static final byte[] opcodeStop = { 0, 32 };

	public static final byte[] opcodeAck = { -128, 41 };
	public static final byte[] opcodeNack = { -128, 42 };
	public static final byte[] opcodeData = { 00, 8 };
	public static final byte[] opcodeError = { -128, 40 };

	public static final byte[] opcodeHeartbeat = { 00, 6 };
	public static final byte[] flagEnd = { 1 };
	public static final byte[] opcodeSync = { 00, 9 };

	public static final byte[] opcodeDefault = { 0, 32 };

	/**
	 * Holds the unpadded payload length, so it can be smaller than payload.length once padding is
	 * added.
	 */
	private byte[] lengthField;

	public byte[] getHeader()
	{
		return header;
	}

	public byte[] getLengthField()
	{
		return lengthField;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	private byte[] payload;

	private byte[] header;

	public NatPmpMessage(byte[] opcode, byte[] payload)
	{
		this.header = opcode;
		ByteArrayOutputStream payloadBos = new ByteArrayOutputStream();
		try
		{
			payloadBos.write(payload);
			lengthField = ByteUtils2.intToPaddedBytes(payload.length, 2);

			// Padding depends on the whole frame: a header of 2, a length field of 2 and a payload
			// of 5 give remainder 1, so three zero bytes are added and getTotalSize returns 12.
			int payloadRest = (header.length + lengthField.length + payload.length) % 4;

			if (payloadRest != 0)
			{
				for (int i = 0; i < 4 - payloadRest; i++)
				{
					payloadBos.write(0x0);
				}
			}
			this.payload = payloadBos.toByteArray();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * The payload is a zero byte, the end flag, the request id masked with the first two bytes of
	 * NatPmpProtocol.XOR_MASK, and the ipToBytes form of the host masked with the full mask, both
	 * combined by ByteUtils2.xorBytes. Returns null if writing fails.
	 */
	public static NatPmpMessage createHostLookup(String hostname, int requestId)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(0x0);
			bos.write(flagEnd);
			bos.write(ByteUtils2.xorBytes(ByteUtils2.intToBytes(requestId), Arrays.copyOf(NatPmpProtocol.XOR_MASK, 2)));
			bos.write(ByteUtils2.xorBytes(ByteUtils2.ipToBytes(hostname), NatPmpProtocol.XOR_MASK));
			return new NatPmpMessage(opcodeDefault, bos.toByteArray());

		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static NatPmpMessage createTimestamp(long timestamp)
	{
		return new NatPmpMessage(opcodeDefault, ByteUtils2.longToBytes(timestamp));
	}

	public static NatPmpMessage createPing(int timestamp)
	{
		// Eight zero bytes, with a two-byte opcode and a two-byte length field, already total a
		// multiple of four, so nothing is padded.
		byte[] payload = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		return new NatPmpMessage(opcodeAck, payload);
	}

	public static NatPmpMessage createCancel(int timestamp)
	{
		byte[] payload = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		return new NatPmpMessage(opcodeNack, payload);
	}

	public static NatPmpMessage createData(byte[] data)
	{
		return new NatPmpMessage(opcodeData, data);
	}

	public static NatPmpMessage createDataAck(byte[] sequence)
	{
		return new NatPmpMessage(opcodeError, sequence);
	}

	public static NatPmpMessage createNamed(long priority)
	{
		return new NatPmpMessage(opcodeStart, ByteUtils2.longToPaddedBytes(priority, 4));
	}

	public static NatPmpMessage createNamed(String address)
	{
		byte[] byteAddress = ByteUtils2.stringToBytes(address);

		return new NatPmpMessage(opcodeHeartbeat, byteAddress);
	}

	/**
	 * Once construction has completed, this is a multiple of four because of the padding.
	 */
	public int getTotalSize()
	{
		return header.length + lengthField.length + payload.length;
	}
}
