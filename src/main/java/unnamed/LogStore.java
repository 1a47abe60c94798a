/*
 * Saves and loads ordered sets of IceCandidate entries per key.
 */
package unnamed;

import app.xmpp.IceCandidate;
import java.util.TreeSet;

public interface LogStore
{
	public abstract void save(String key, IceCandidate entry);

	public abstract TreeSet<IceCandidate> loadHistory(String key);

}
