package unnamed;

import java.io.IOException;

class PendingSaveListener implements ResponseHandler {
    final ChatHistoryRepository owner;
    boolean flushed;

    PendingSaveListener(final ChatHistoryRepository instance) {
        this.owner = instance;
    }

    @Override public void onResponse(final byte[] bytes) {
        // Only the first response marks a migration pending and notifies the owner's owner. Later
        // responses just move entries.
        if (!flushed) {
            owner.migrationPending = true;
            flushed = true;
            owner.notifyOwnerChanged(owner.owner);
        }

        final Long recordId = owner.migrator.get(bytes);
        // The chat is saved before it is deleted. If the save throws, the delete is skipped and
        // the entry stays in the index.
        try {
            // Read the existing entry to create a new entry in the chat history store.
            final ChatHistory chat = owner.index.loadHistory((int)recordId.longValue());

            // Write the chat to the chat history store.
            owner.historyStore.save(chat);

            // Remove the chat from the index.
            owner.index.deleteHistory((int)recordId.longValue());
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
}
