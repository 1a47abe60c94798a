/*
 * Thread that only calls ConnectionManager.shutdown when run.
 */
package unnamed;

final class ShutdownThread extends Thread {
    ShutdownThread() {
    }

    @Override
    public void run() {
        ConnectionManager.shutdown();
    }
}
