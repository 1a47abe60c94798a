package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

class RepositoryTask extends AsyncTask2 {
    final Repository repository;

    RepositoryTask(Repository repository) {
        this.repository = repository;
    }

    @Override
    protected void run() throws Throwable {
        long t1 = System.currentTimeMillis();

        repository.notifyListenersUpdating();
        if (repository.state.getState() == 0) {
            repository.importContacts();
        }

        if (repository.state.getState() == 1) {
            repository.lookupSubscribers();
        }

        if (repository.state.getState() == 2) {
            repository.createNameIndexEntries();
            repository.buildIndices();
        }

        if (repository.state.getState() == 3) {
            repository.reopenIndices();
        }

        Log2.traceTiming("Repository$new AsynchronousOperation1", "run()", t1);
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException,
            TaskInterruptedException {
        checkResult();
        return null;
    }
}
