/*
 * Static helpers that make a random 128-bit AES key, hash a string with SHA-1 and compute an
 * HMAC-SHA1 tag; the methods share no state and can be called in any order.
 */
package otr;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    
    public static SecretKeySpec generateAesKey() {
        SecureRandom random = new SecureRandom();
        // Sixteen random bytes from SecureRandom give a 128-bit AES key.
        byte[] keyData = new byte[16];
        random.nextBytes(keyData);
        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        return key;
    }
    
    public static byte[] sha1Digest(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset, so the same string can give different
        // digests on JVMs with different defaults.
        md.update(data.getBytes());
        return md.digest();
    }
    
    public static byte[] hmacSha1(byte[] key, byte[] data) {
        
        Mac mac;
        
        // Both a missing algorithm and a rejected key give null rather than an exception, so
        // callers must check the result for null.
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        
        try {
            mac.init( new SecretKeySpec(key, "HmacSHA1"));
        } catch (InvalidKeyException e) {
            return null;
        }
        return mac.doFinal(data);
    }
    public static class Algorithms {
        public static String SHA1_NAME = "SHA-1";
        public static String MD5_NAME = "MD5";
    }

}
