/*
 * Base class giving subclasses a slot for their current asynchronous task.
 */
package unnamed;

public abstract class TaskHolder
{
    protected tasks.AsyncTask2 currentTask;
}
