/*
 * Persistence for chat histories addressed by integer id, with record saving reported through a
 * progress listener.
 */
package unnamed;

import java.io.IOException;

public abstract interface IndexedChatStore
{
  public abstract ChatHistory loadHistory(int historyId)
    throws IOException;

  public abstract void saveRecord(ProgressListener listener)
    throws IOException;

  public abstract void deleteHistory(int historyId) throws IOException;
}
