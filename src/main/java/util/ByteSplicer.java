package util;

public class ByteSplicer {

    public static byte[] replace(byte[] src, int off, int len, byte[] with) {
        byte[] result = new byte[src.length - len + with.length];
        System.arraycopy(src, 0, result, 0, off);
        System.arraycopy(with, 0, result, off, with.length);
        System.arraycopy(src, off + len, result, off + with.length, src.length - off - len);
        return result;
    }
}
