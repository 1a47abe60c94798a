package config;

import net.jalvovia.Sender;
import org.spongycastle.util.encoders.Base64;
import util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves public key information for a server from the key server and caches it.
 */
public class PublicKeys {

  /**
   * Must be set before getPublicKey(); it is the host of the lookup URL.
   */
  public static String keyServer;
  public static byte[] clientKey;

  /**
   * Keyed by "host:port"; every access holds the table's lock.
   */
  private static Hashtable cache = new Hashtable();

  /**
   * Gets the public key modulus for a specified host and port. 
   * 
   * @param host The server host name. Must not be null or empty.
   * @param port Must be a valid port number. 
   * @return The key modulus, or null if the key server returned none.
   * @throws IOException
   */
  public static byte[] getPublicKey(Sender client, String host, int port) throws IOException
  {
    // Ports are limited to 1..65535.
    if (StringUtils.isEmpty(host) || port <= 0 || port > 0xffff) {
      throw new IllegalArgumentException("Invalid host or port.");
    }

    byte[] key = getCached(host, port);
    if (key != null) {
      return key;
    }
    try {
      // The lookup itself goes over https, with clientKey passed as the sx bytes.
      HttpConnection connection = new HttpConnection(client, "https://" + keyServer + "/Get.ashx?h=" + host + "&p=" + port + "&t=15000&v=2", clientKey, null);
      InputStream keyStream = connection.openStream();

      XmlPullParser parser = android.util.Xml.newPullParser();
      parser.setInput(keyStream, "utf-8");
      long effective = -1;
      long expires = -1;
      while (true) {
        int eventType = parser.next();

        switch (eventType) {
          case XmlPullParser.END_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
          {
            if ("modulus".equals(parser.getName())) {
              // Steps to the element's text event, which getText() then reads.
              parser.next();
              // read byte value
              key = Base64.decode(parser.getText());
            }
            else if ("effective".equals(parser.getName())) {
              parser.next();
              effective = Long.parseLong(parser.getText());
            }
            else if ("expires".equals(parser.getName())) {
              parser.next();
              expires = Long.parseLong(parser.getText());
            }
          }
        }
        //break if document is done
        if (eventType == XmlPullParser.END_DOCUMENT) {
          break;
        }
      }
      // Cached only when all three values were found; a key without its window is returned but not
      // cached.
      if (key != null && effective > -1 && expires > -1) {
        if (!isValidWindow(effective, expires)) {
          // A window from the server that does not cover now is replaced by one hour starting now.
          effective = System.currentTimeMillis();
          expires = effective + (60L*60L*1000L); // one hour from now
        }
        putCached(host, port, key, effective, expires);
      }
      return key;
    } catch (NumberFormatException e) {
      throw new IOException("public key invalid for " + host + ":" + port);
    } catch (XmlPullParserException e) {
      // Malformed XML becomes an unchecked exception, unlike bad numbers, which become
      // IOException.
      throw new RuntimeException("PublicKeys.get(host, port) encountered malformed XML");
    }
  }

  private static byte[] getCached(String host, int port) {
    synchronized (cache) {
      String id = KeyEntry.cacheId(host, port);
      KeyEntry e = (KeyEntry)cache.get(id);
      // if cached hit but not within valid window
      if (e != null && !isValidWindow(e.effectiveTime, e.expiryTime)) {
        cache.remove(id);
        e = null;
      }

      return e != null ? e.key : null;
    }
  }

  private static void putCached(String host, int port, byte[] key, long effective, long expiry) {
    synchronized(cache) {
      KeyEntry k = new KeyEntry(host, port, key, effective, expiry);
      cache.put(KeyEntry.cacheId(host, port), k);
    }
  }

  private static boolean isValidWindow(long then, long when) {
    long now = System.currentTimeMillis();
    // Both ends are inclusive, in milliseconds since the epoch.
    return then <= now && now <= when;
  }

  private static class KeyEntry {
    public KeyEntry(String host, int port, byte[] key, long effective, long expiry) {
      this.host = host;
      this.port = port;
      this.key = key;
      this.effectiveTime = effective;
      this.expiryTime = expiry;
    }
    public final String host;
    public final int port;
    public final byte[] key;
    public final long effectiveTime;
    public final long expiryTime;
    public static String cacheId(String host, int port) {
      return host + ":" + String.valueOf(port);
    }
  }

}
