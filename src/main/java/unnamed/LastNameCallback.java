package unnamed;

import util.FileListBuilder;

// Collects the matches of the last-name index; a contact already found through its first name is not counted again.
class LastNameCallback implements ResponseHandler {
    final Repository repository;
    final CancellationToken cancellable;
    final FileListBuilder results;
    final int limit;
    final HitCounter counter;

    LastNameCallback(Repository repository, CancellationToken cancellable,
                     FileListBuilder results, int limit, HitCounter counter) {
        this.repository = repository;
        this.cancellable = cancellable;
        this.results = results;
        this.limit = limit;
        this.counter = counter;
    }

    @Override
    public void onResponse(byte[] data) {
        if (cancellable != null && cancellable.isCancelled()) {
            throw new AppRuntimeException();
        }

        if (results.size() < limit) {
            int before = results.size();
            results.add(repository.decodeContact(data));
            if (results.size() > before) {
                counter.increment();
            }
        } else {
            counter.increment();
        }
    }
}
