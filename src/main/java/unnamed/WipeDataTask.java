/*
 * Background task that asks the ApplicationHost to wipe data and exposes whether it did as its
 * result.
 */
package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class WipeDataTask extends AsyncTask2
{
	private boolean wiped;
	
	@Override
	protected void run() throws Throwable
	{
		// A task already cancelled skips the wipe and leaves wiped false.
		if (cancelled)
			return;

		ApplicationHost host = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
		wiped = host.wipeData();
	}

	@Override
	public Object getResult()
		throws TaskFailedException, TaskCancelledException, TaskInterruptedException
	{
		checkResult();
		return wiped;
	}
}
