package unnamed;

import util.FileListBuilder;

class SearchResultCallback implements ResponseHandler {
    final Repository repository;
    final CancellationToken cancellable;
    final FileListBuilder results;
    final int limit;
    final HitCounter counter;

    SearchResultCallback(Repository repository, CancellationToken cancellable,
                         FileListBuilder results, int limit, HitCounter counter) {
        this.repository = repository;
        this.cancellable = cancellable;
        this.results = results;
        this.limit = limit;
        this.counter = counter;
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            if (cancellable != null && cancellable.isCancelled()) {
                throw new AppRuntimeException();
            }

            if (results.size() < limit) {
                Contact3 contact = repository.decodeContact(data);
                results.add(contact);
            }

            counter.increment();
        } catch (FileListBuilder.LimitReachedException e) {
        }
    }
}
