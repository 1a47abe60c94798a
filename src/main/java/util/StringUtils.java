package util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Vector;

public class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    // null sorts before any string
    public static int compare(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    public static int compareIgnoreCase(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareToIgnoreCase(b);
    }

    public static Vector split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, index));
            start = index + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    public static String padLeft(String s, char pad, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    // trimmed text; null as the empty string
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    // null as the empty string
    public static String pad(String s) {
        return s == null ? "" : s;
    }

    public static String pad(String s, int length, char pad) {
        return padLeft(s, pad, length);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    // SASLprep-style normalisation of a user name or password
    public static String normalize(String s) {
        if (s == null) return null;
        return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    // one line of text for the log
    public static String toLogString(String s) {
        if (s == null) return "null";
        return s.replace("\r", "").replace('\n', ' ');
    }

    // first letter of the first and of the last word, upper case
    public static String getInitials(String name) {
        if (isBlank(name)) return "";
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    // the text's UTF-8 bytes as hex digits
    public static String normalizeHex(String s) {
        return toHex(utf8(s));
    }

    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    // bytes as hex digits separated by spaces, for the log
    public static String fromBytes(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String encode(byte[] data) {
        return Base64Util.encode(data);
    }

    public static String encodeBytes(byte[] data) {
        return encode(data);
    }

    // undoes the XML escaping of a stanza text
    public static String decode(String s) {
        if (s == null) return null;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    // escapes the text for a JSON string value
    public static void appendEscaped(String s, StringBuffer out) {
        if (s == null) {
            out.append("null");
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
    }

    public static String hash(byte[] data) {
        return sha1Hex(data);
    }

    // SHA-1 hex of the text's UTF-8 bytes
    public static String hash(String s) {
        return sha1Hex(utf8(s));
    }

    public static byte[] md5(byte[] data, boolean unused) {
        return digest("MD5", data);
    }

    public static String md5Hex(byte[] data) {
        return toHex(digest("MD5", data));
    }

    public static byte[] sha1(byte[] data, byte unusedFlag, boolean unused) {
        return digest("SHA-1", data);
    }

    public static String sha1Hex(byte[] data) {
        return toHex(digest("SHA-1", data));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }
}
