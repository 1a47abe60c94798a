package unnamed;

import java.util.Vector;

/**
 * Only one worker thread may exist; a second startWorker call throws instead of starting another
 * thread on the same queue.
 */
public class BackgroundPresenter implements Marker2 {

    //region Fields

    private ResultHandler presenter;

    private Vector queue = new Vector();

    private AlertQueueThread worker;

    //endregion

    //region Lifecycle

    /**
     * Creates a new instance of {@link BackgroundPresenter}
     */
    public BackgroundPresenter(ApplicationHost app) {

        if (app == null) {
            throw new IllegalArgumentException("presenter is required");
        }

        this.presenter = (ResultHandler)app.getPresenter();
    }

    //endregion

    //region Methods

    /**
     * Starts the worker thread
     */
    public void startWorker() {

        if (worker != null) {
            throw new IllegalStateException("service is already initialized");
        }

        worker = new AlertQueueThread(this, queue);
        // The worker runs at minimum priority so that draining the queue yields to other threads.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public void handleResult() {

        presenter.handle(this);
    }

    //endregion
}
