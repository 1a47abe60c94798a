/*
 * Queues Runnables until a PacketSender is attached through notifyAdded, then flushes them to it
 * in arrival order and forwards later tasks directly. Every access to the engine and the queue
 * holds the lock on pendingTasks. A task submitted during the flush therefore waits and goes to
 * the engine after the queued ones.
 */
package unnamed;

import java.util.LinkedList;
import java.util.Queue;

public abstract class TaskQueueBase implements PacketSender.PacketListener {
  protected PacketSender engine;
  private final Queue<Runnable> pendingTasks;


  public TaskQueueBase() {
    pendingTasks = new LinkedList<>();
  }


  /**
   * True while no engine is attached; otherwise returns whatever the engine's submitRequired
   * reports.
   */
  protected boolean isSubmitReady() {
    synchronized (pendingTasks) {
      return engine == null || engine.submitRequired();
    }
  }

  protected void submitTask(Runnable task) {
    synchronized (pendingTasks) {
      if (engine != null) {
        engine.submit(task);
      } else {
        pendingTasks.add(task);
      }
    }
  }

  /**
   * Before attachment this only appends to the queue, so a task sent on top keeps its place behind
   * earlier queued tasks.
   */
  protected void submitTaskOnTop(Runnable task) {
    synchronized (pendingTasks) {
      if (engine != null) {
        engine.submitOnTop(task);
      } else {
        pendingTasks.add(task);
      }
    }
  }

  public void onAttached(Account2 account) {
  }

  @Override
  public void notifyAdded(PacketSender connection, Account2 account) {
    synchronized (pendingTasks) {
      this.engine = connection;
      Runnable task;
      while ((task = pendingTasks.poll()) != null) {
        engine.submit(task);
      }
    }
  }
}
