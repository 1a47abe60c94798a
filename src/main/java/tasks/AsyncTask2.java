package tasks;

public abstract class AsyncTask2 {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;

    protected volatile boolean cancelled;

    private final Object lock = new Object();
    private TaskCallback callback;
    private int status = STATUS_IDLE;
    private int progressIndex;
    private boolean timedOut;
    private Throwable error;
    private Thread worker;

    protected abstract void run() throws Throwable;

    public abstract Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException;

    public void setCallback(TaskCallback callback) {
        synchronized (lock) {
            this.callback = callback;
        }
    }

    public void removeCallback(TaskCallback callback) {
        synchronized (lock) {
            if (this.callback == callback) {
                this.callback = null;
            }
        }
    }

    public int getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    // Runs the task on its own thread; a timeout above 0 interrupts it when it has not finished by then
    public void start(final long timeout) {
        synchronized (lock) {
            if (status != STATUS_IDLE) {
                throw new IllegalStateException("task already started");
            }
            status = STATUS_RUNNING;
            worker = new Thread(new Runnable() {
                public void run() {
                    execute();
                }
            }, getClass().getSimpleName());
        }
        worker.start();
        if (timeout > 0) {
            Thread watchdog = new Thread(new Runnable() {
                public void run() {
                    try {
                        worker.join(timeout);
                    } catch (InterruptedException ignored) {
                    }
                    synchronized (lock) {
                        if (status != STATUS_RUNNING) {
                            return;
                        }
                        timedOut = true;
                    }
                    worker.interrupt();
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    private void execute() {
        try {
            run();
        } catch (Throwable t) {
            synchronized (lock) {
                error = t;
            }
        }
        TaskCallback c;
        synchronized (lock) {
            status = STATUS_DONE;
            lock.notifyAll();
            c = callback;
        }
        if (c != null) {
            c.onComplete();
        }
    }

    public void cancel() {
        Thread t;
        synchronized (lock) {
            cancelled = true;
            t = worker;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    protected void publishProgress(String message) {
        TaskCallback c;
        int index;
        synchronized (lock) {
            c = callback;
            index = progressIndex++;
        }
        if (c != null) {
            c.onProgress(index, message);
        }
    }

    // Waits until the task has finished and throws what ended it, if anything did
    protected void checkResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        synchronized (lock) {
            while (status == STATUS_RUNNING) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new TaskInterruptedException("interrupted while waiting for the task");
                }
            }
            if (cancelled) {
                throw new TaskCancelledException();
            }
            if (timedOut) {
                throw new TaskInterruptedException("task timed out");
            }
            if (error instanceof InterruptedException) {
                throw new TaskInterruptedException(error.getMessage());
            }
            if (error != null) {
                throw new TaskFailedException(error);
            }
        }
    }
}
