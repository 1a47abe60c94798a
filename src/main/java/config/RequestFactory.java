/*
 * Opens HttpConnection entries over one shared Sender; secure destinations first obtain the host's
 * public key from PublicKeys and hand it to the connection, while plain ones get none.
 */
package config;

import net.jalvovia.ByteCountListener;
import net.jalvovia.EntryStore;
import net.jalvovia.Sender;
import net.jalvovia.Url;

import java.io.IOException;

public class RequestFactory
{

  private final Sender connection;
  
  public RequestFactory(Sender conn)
  {
    this.connection = conn;
  }

  public Sender getConnection() {
    return connection;
  }
  
  public EntryStore connect(Url destination) 
    throws IOException
  {
    // Delegates with no ByteCountListener attached.
    return this.connectWith(destination, null);
  }

  public  EntryStore connectWith(Url destination, ByteCountListener listener)
      throws IOException
  {
    if (destination.isSecure()) {
      // Returns a cached key still inside its validity window, otherwise queries the key server
      // over this same Sender; the key can be null.
      byte[] publicKey = PublicKeys.getPublicKey(connection, destination.getHost(), destination.getPort());
      return new HttpConnection(connection, destination.toString(), publicKey, listener);
    }
    else {
      return new HttpConnection(connection, destination.toString(), listener);
    }
  }
}
