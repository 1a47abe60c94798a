/*
 * Converts between numbers, hex text, dotted IPv4 strings and byte arrays, and reads and writes
 * fixed-width big-endian values at an offset. Variable-width conversions go through hex text:
 * numbers become minimal hex that hexToBytes splits into bytes, and bytesToHex drops leading
 * zeros, so leading zero bytes are lost on a round trip. padBytes restores a fixed width.
 */
package app.ui.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Locale;

import util.StringUtils;

public class ByteUtils2 {

    /**
     * Uses the fewest bytes: 0x1FF becomes "1ff", then {0x01, 0xFF}; 0 gives one zero byte and a
     * negative value gives four bytes.
     */
    public static byte[] intToBytes(int i) {
        return hexToBytes(Integer.toHexString(i));
    }

    public static byte[] intToPaddedBytes(int val, int padding) {
        return padBytes(intToBytes(val), padding);
    }

    public static byte[] longToBytes(long d) {
        return hexToBytes(Long.toHexString(d));
    }

    public static byte[] longToPaddedBytes(long val, int padding) {
        return padBytes(longToBytes(val), padding);
    }

    /**
     * Right-aligns data in a zeroed array, so {0x01, 0xFF} padded to 4 is {0, 0, 0x01, 0xFF};
     * longer data keeps only its last padding bytes, so {1, 2, 3} padded to 2 is {2, 3}.
     */
    public static byte[] padBytes(byte[] data, int padding) {
        byte[] newData = new byte[padding];
        for (int i = newData.length - 1, j = data.length - 1; i >= 0 && j >= 0; i--, j--)
            newData[i] = data[j];
        return newData;
    }

    /**
     * The shorter array is left-padded with zeros first, so both line up at their last byte, as
     * numbers do.
     */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        if (a.length != b.length) {
            if (a.length > b.length) {
                b = padBytes(b, a.length);
            } else {
                a = padBytes(a, b.length);
            }
        }
        byte[] c = new byte[a.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte) ((a[i] ^ b[i]) & 0xFF);
        }
        return c;
    }

    /**
     * Spaces are removed, a lowercase "0x" prefix is dropped and an odd length gets a leading
     * zero, so "0xABC" yields {0x0A, 0xBC}; an empty string yields an empty array.
     */
    public static byte[] hexToBytes(String data) {

        if (data.contains(" ")) {
            data = data.replaceAll(" ", "");
        }

        if (data.length() >= 2 && "0x".equals(data.substring(0, 2))) {
            data = data.substring(2);
        }

        if (data.length() % 2 == 1) {
            data = "0" + data;
        }

        final int size = data.length() / 2;

        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();

        for (int i = 0; i < size; i++) {
            int offset = 2 * i;
            dataOutputStream.write((byte) (Integer.parseInt(data.substring(offset, offset + 2), 16) & 0xff));
        }

        return dataOutputStream.toByteArray();
    }

    public static byte[] ipToBytes(String ip) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String ips[] = ip.split("\\.");

        // Anything other than exactly four parts returns null; after that, each octet from 0 to
        // 255 becomes one byte.
        if (ips.length != 4) {
            return null;
        }

        for (String data : ips) {
            byteArrayOutputStream.write(intToBytes(Integer.parseInt(data)));
        }

        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] stringToBytes(String data) {
        return hexToBytes(StringUtils.normalizeHex(data));
    }

    /**
     * Keeps the low 32 bits of the parsed long, so four 0xFF bytes give -1; an empty array gives
     * empty hex and throws NumberFormatException.
     */
    public static int bytesToInt(byte[] data) {
        return (int) Long.parseLong(bytesToHex(data), 16);
    }

    /**
     * BigInteger accepts any length, and longValue keeps the low 64 bits.
     */
    public static long bytesToLong(byte[] data) throws IOException {
        return new BigInteger(bytesToHex(data).trim(), 16).longValue();
    }

    public static String bytesToHex(byte[] data) {

        StringBuilder hexBuilder = new StringBuilder();

        for (byte aByte : data) {
            String hexString = Integer.toHexString(aByte & 0xFF);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            hexBuilder.append(hexString);
        }

        // Strips leading zeros but keeps the last one, so {0x00, 0x0A} gives "a" and {0, 0} gives
        // "0".
        return hexBuilder.toString().replaceFirst("^0+(?!$)", "");
    }

    public static String bytesToIp(byte[] data) {
        if (data.length > 4) {
            throw new IllegalArgumentException("IP4V maximum byte[] is 4 byte method, your data is exceed the max: dataToIp4Vm class: " + ByteUtils2.class.getSimpleName());
        }
        byte[] newData = padBytes(data, 4);

        byte[] oneData = new byte[1];
        byte[] twoData = new byte[1];
        byte[] threeData = new byte[1];
        byte[] fourData = new byte[1];

        System.arraycopy(newData, 0, oneData, 0, 1);
        System.arraycopy(newData, 1, twoData, 0, 1);
        System.arraycopy(newData, 2, threeData, 0, 1);
        System.arraycopy(newData, 3, fourData, 0, 1);

        int m1 = ByteUtils2.bytesToInt(oneData);
        int m2 = ByteUtils2.bytesToInt(twoData);
        int m3 = ByteUtils2.bytesToInt(threeData);
        int m4 = ByteUtils2.bytesToInt(fourData);

        return String.format(Locale.US, "%d.%d.%d.%d", m1, m2, m3, m4);
    }

    public static byte[] reverseBytes(byte[] data) {
        byte[] reverse = new byte[data.length];

        for (int i = data.length - 1, j = 0; j < data.length; i--, j++)
            reverse[j] = data[i];
        return reverse;
    }


    /**
     * Reads a big-endian double from the first eight bytes; fewer bytes throw
     * BufferUnderflowException.
     */
    public static double bytesToDouble(byte[] data) {
        return ByteBuffer.wrap(data).getDouble();
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) ((value >> 8) & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static long readLong(byte[] data, int offset) {
        // The low half is masked so that a negative readInt does not sign-extend over the high 32
        // bits.
        return ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xFFFFFFFFL);
    }

    public static void writeLong(long value, byte[] data, int offset) {
        // Fills from the last byte backwards, giving big-endian order that readLong reads back.
        for (int i = 7; i >= 0; i--) {
            data[offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    // unsigned byte-wise order; a prefix sorts before the longer key
    public static int compare(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Masking makes 0x80 rank as 128, above 0x7F, rather than as -128.
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }

    // true when data starts with prefix
    public static boolean matches(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

}
