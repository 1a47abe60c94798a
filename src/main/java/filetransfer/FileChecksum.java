/*
 * Feeds the same bytes into two MessageDigest instances, named by CryptoUtil.Algorithms.SHA1_NAME
 * and MD5_NAME, and returns either result as Base64 text on request. If an algorithm is
 * unavailable, its digest stays null. Updates then skip it, and its result is an empty array.
 */
package filetransfer;

import otr.CryptoUtil;

import util.Base64Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds checksum algorithm states while data blocks are added to it.
 *
 */
public class FileChecksum
{
    private MessageDigest firstDigest;
    private MessageDigest secondDigest;

    FileChecksum()
    {
        try
        {
            this.firstDigest = MessageDigest.getInstance(CryptoUtil.Algorithms.SHA1_NAME);
            this.secondDigest = MessageDigest.getInstance(CryptoUtil.Algorithms.MD5_NAME);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }

    void update(byte[] chunk, int length)
    {
        if (this.firstDigest != null) this.firstDigest.update(chunk, 0, length);
        if (this.secondDigest != null) this.secondDigest.update(chunk, 0, length);
    }

    void update(byte[] chunk)
    {
        if (this.firstDigest != null) this.firstDigest.update(chunk);
        if (this.secondDigest != null) this.secondDigest.update(chunk);
    }

    private byte[] digestFirst()
    {
        byte[] hash = new byte[0];
        return this.firstDigest != null ? this.firstDigest.digest() : hash;
    }

    private byte[] digestSecond()
    {
        byte[] hash = new byte[0];
        return this.secondDigest != null ? this.secondDigest.digest() : hash;
    }


    /**
     * Matches the name case-insensitively against the two constants. Any other name throws
     * IllegalArgumentException, so an unexpected key in FileTransfer's expected-hash map ends in
     * this exception.
     */
    private byte[] digestFor(String algo)
    {
        if (algo.equalsIgnoreCase(CryptoUtil.Algorithms.SHA1_NAME))
        {
            return digestFirst();
        }
        else if (algo.equalsIgnoreCase(CryptoUtil.Algorithms.MD5_NAME))
        {
            return digestSecond();
        }

        throw new IllegalArgumentException("unsupported algo " + algo + " in::" +
                getClass().getSimpleName());
    }


    /**
     * Returns the Base64 text of the finished digest. MessageDigest.digest() resets the state, so
     * a second call for the same algorithm gives the hash of no data.
     */
    String digestHex(final String algo)
    {
        return Base64Util.encode(digestFor(algo));
    }
}
