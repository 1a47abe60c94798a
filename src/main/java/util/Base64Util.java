package util;

import java.io.UnsupportedEncodingException;

import org.spongycastle.util.encoders.Base64;

// Base64 text for the calls that take or give a String; the coding itself is spongycastle's
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public static String encode(byte[] data, int offset, int length) {
        return Base64.toBase64String(data, offset, length);
    }

    // SASL callers pass 8 (no line breaks wanted there): the text is one line in every case
    public static String encode(byte[] data, int options) {
        return Base64.toBase64String(data);
    }

    public static String encode(String text) {
        try {
            return Base64.toBase64String(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static byte[] decode(String text) {
        return Base64.decode(text);
    }
}
