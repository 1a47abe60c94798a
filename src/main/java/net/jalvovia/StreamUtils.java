/*
 * Static helpers that read a CR-terminated line, drain a stream into a byte array, and close
 * streams while ignoring errors.
 */
package net.jalvovia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * Returns null when the stream is already at its end. Reading stops at CR and drops the next
     * byte, so "ab\r\n" gives "ab". Each byte becomes one char, and a lone LF stays in the result.
     */
    public static String readLine(InputStream is) throws IOException {
        StringBuffer buffer = new StringBuffer();

        try
        {
            int b = is.read();
    
            if(b < 0) return null;
    
            do
            {
                byte c = (byte)b;
                if(c == '\r')
                {
                    is.read();
                    break;
                }
                else
                {
                    buffer.append((char)c);
                }
    
                b = is.read();
    
            } while (b > -1);
        } catch(IOException e) {
            // Return what was read so far, or null if nothing was read.
            return (buffer.length() == 0) ? null : buffer.toString();
        }

        return buffer.toString();
    }

    /**
     * Reads in 1024-byte blocks until read returns 0 or -1. An IOException quietly ends the loop,
     * and the bytes gathered so far are returned.
     */
    public static byte[] readFully(InputStream is) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            byte[] data = new byte[1024];
            int read = 0;
            while ((read = is.read(data)) > 0)
                baos.write(data, 0, read);
        }
        catch (IOException ex)
        {
        }
        return baos.toByteArray();
    }
    
    /**
     * A null stream is accepted, and close errors are discarded.
     */
    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }
    
    public static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
