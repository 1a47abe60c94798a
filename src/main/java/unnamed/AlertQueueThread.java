/*
 * Background worker that sleeps on a shared Vector until it holds at least one element, then calls
 * presenter.handleResult() and pauses up to five seconds before checking again. Without a notify
 * on the queue, handleResult therefore runs at most about once per five seconds.
 */
package unnamed;

import java.util.Vector;

class AlertQueueThread extends Thread
{
    private BackgroundPresenter presenter;
    private Vector queue;
    private boolean stopped;

    public AlertQueueThread(BackgroundPresenter presenter, Vector queue)
    {
        if (presenter == null)
        {
            throw new IllegalArgumentException("presenter is required");
        }

        if (queue == null)
        {
            throw new IllegalArgumentException("queue is required");
        }

        setName("AlertThread");
        this.presenter = presenter;
        this.queue = queue;
        this.stopped = false;
    }

    public void run()
    {
        boolean empty;

        while (!stopped)
        {
            empty = true;

            while (empty && !stopped)
            {
                synchronized (queue)
                {
                    empty = queue.size() <= 0;

                    if (empty)
                    {
                        try
                        {
                            // Producers must call notify on the queue while holding its monitor to
                            // wake this wait; interrupts are swallowed and simply lead to a
                            // recheck of the size.
                            queue.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
            }

            if (stopped)
            {
                break;
            }

            // Items are not removed here; if the queue is still non-empty afterwards, the next
            // round calls handleResult again after the pause.
            presenter.handleResult();

            synchronized (queue)
            {
                if (!stopped)
                {
                    try
                    {
                        queue.wait(5000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
}
