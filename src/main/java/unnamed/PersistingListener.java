package unnamed;

import sasl.Jid;

class PersistingListener implements ProgressListener {
    final ChatHistoryRepository store;

    PersistingListener(ChatHistoryRepository migrator) {
        this.store = migrator;
    }

    @Override
    public void onProgress(long position, Jid tid) {
        this.store.migrator.put(tid.toBareJid().getBytes(), position);
    }
}
