/*
 * Starts a data wipe task with a delay and callback, then reads whether it wiped.
 */
package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCallback;

public class WipeDataStarter
{
	private AsyncTask2 task;
	
	public AsyncTask2 start(long delay, TaskCallback callback)
	{
		task = new WipeDataTask();
		task.setCallback(callback);
		task.start(delay);
		return task;
	}
	
	/**
	 * Valid only after start; unboxes the Boolean result of the most recently started task.
	 */
	public boolean isWiped() throws Throwable
	{
		return (Boolean) task.getResult();
	}
}
