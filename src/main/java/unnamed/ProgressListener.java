package unnamed;

import sasl.Jid;

public interface ProgressListener {
    public void onProgress(long progress, Jid jid);
}
