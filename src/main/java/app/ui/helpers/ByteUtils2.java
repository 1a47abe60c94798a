package app.ui.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import strings.StringUtils;

public class ByteUtils2 {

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

    public static byte[] padBytes(byte[] data, int padding) {
        byte[] newData = new byte[padding];
        for (int i = newData.length - 1, j = data.length - 1; i >= 0 && j >= 0; i--, j--)
            newData[i] = data[j];
        return newData;
    }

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

    public static int bytesToInt(byte[] data) {
        return Integer.parseInt(bytesToHex(data), 16);
    }

    public static long bytesToLong(byte[] data) throws IOException {
        return Long.parseLong(bytesToHex(data).trim(), 16);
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


    public static double bytesToDouble(byte[] data) {
        return ByteBuffer.wrap(data).getDouble();
    }

}
