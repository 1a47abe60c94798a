package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 *  An observable with inverse reference semantics.  This class keeps a weak
 *  reference to its registered Observers.  If an Observer is only reachable
 *  through weak references it will be garbage collected.
 *
 *  References whose targets have been garbage collected are removed from the
 *  list and the list compacted when an Observer is attached or detached.
 *  The caller is responsible for removing Observers that are deleted in response
 *  to the notification.
 */
public class WeakObservable implements Observer
{
    private Object lock;
    private WeakReference [] observers;

    /**
     *	Create a new WeakObservable instance.
     */
    public WeakObservable()
    {
        super();

        lock = new Object();
        observers = new WeakReference[0];
    }


    /**
     *	Attach an Observer.
     *
     *  @param observer The Observer to attach.
     */
    @Override
    public void onChanged(final Observable observer)
    {
        if (observer == null)
        {
            throw new NullPointerException (getClass ().getName () + ".attach");
        }

        synchronized (lock)
        {
            int sz = observers.length;

            for (int i = 0; i < sz; i++)
            {
                // Returns without change when the observer is already present. A cleared reference
                // yields null, which never matches.
                if (observer.equals (observers[i].get ()))
                {
                    return; // Already in list...
                }
            }

            // Cleared entries are dropped first, then a one-longer array is built. The array is
            // replaced rather than changed in place, so a dispatch holding the old array is
            // unaffected.
            purgeCleared ();

            WeakReference [] tmp = new WeakReference [observers.length + 1];

            for (int i = 0; i < observers.length; i++)
            {
                tmp[i] = observers [i];
            }

            tmp[observers.length] = new WeakReference (observer);
            observers = tmp;
        }
    }


    /**
     *	Make sure that all weak references with cleared targets are removed from
     *	the reference list.
     */
    private void purgeCleared ()
    {
        // Callers hold lock. The array is replaced only when at least one entry was dropped.
        Vector newObservers = new Vector (observers.length);

        for (int i = 0; i < observers.length; i++)
        {
            if (observers [i].get () != null)
            {
                newObservers.addElement (observers [i]);
            }
        }

        if (newObservers.size () != observers.length)
        {
            WeakReference [] tmp = new WeakReference [newObservers.size ()];
            newObservers.copyInto (tmp);
            observers = tmp;
        }
    }


    /**
     *	Detach an Observer.
     *
     *  @param observer The Observer to detach.
     */
    public void removeObserver(final Observable observer)
    {
        if (observer == null)
        {
            throw new NullPointerException (getClass ().getName () + ".detach");
        }

        synchronized (lock)
        {
            int sz = observers.length;
            int offset = 0;
            Object obs;

            for (offset = 0; offset < sz; offset++)
            {
                obs = observers[offset].get ();

                if (observer.equals (obs))
                {
                    break;
                }
            }

            // offset == sz means no match, and nothing changes.
            if (offset < sz)
            {
                // The reference itself is kept, not its index, because purging may shift
                // positions. It matched a live observer, so purging keeps it and the new array is
                // exactly one shorter.
                WeakReference found = observers [offset];
                purgeCleared ();
                WeakReference [] newList = new WeakReference [observers.length - 1];
                int target = 0;

                for (int source = 0; source < observers.length; source++)
                {
                    if (observers [source] != found)
                    {
                        newList [target] = observers [source];
                        target++;
                    }
                }

                observers = newList;
            }
        }
    }


    /**
     *	Notify Observers that we have changed.
     */
    public void notifyObservers()
    {
        dispatch (null);
    }

    /**
     * Runs without lock. A null argument calls update on each live entry; otherwise the argument
     * is passed to addObserver.
     */
    protected void dispatch (Observer observer)
    {
        // Copy the reference as the array may be replaced while the
        // observers are being notified.

        WeakReference [] s = observers;
        int sz = s.length;

        for (int i =  0; i < sz; i++)
        {
            Observable o = (Observable)s[i].get ();

            // Cleared entries are skipped here, not removed.
            if (o != null)
            {
                try
                {
                    if (observer == null)
                    {
                        o.update ();
                    }
                    else
                    {
                        o.addObserver (observer);
                    }
                }
                catch (Throwable e)
                {
                    // A failing entry is logged and the loop continues with the rest.
                    Log2.error ("Error notifying Observer " + o + " of update to Observable " + getClass ().getName () + ".", e);
                }
            }
        }
    }
}
