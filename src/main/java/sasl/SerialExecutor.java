/*
 * Runs submitted tasks one at a time on its own thread in queue order, and executeFirst puts a
 * task at the front. The tasks list is both the queue and the monitor that wakes the worker.
 */
package sasl;

import java.util.LinkedList;

import unnamed.Log2;

public class SerialExecutor extends Thread
{
	boolean stopped = false;
	final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	
	@Override
	public void run()
	{
		try
		{
			while(!stopped)
			{
				Runnable task;
				
				synchronized(tasks)
				{
					task = tasks.poll();
					if(task == null)
					{
						// Waits for a notify from execute, executeFirst or shutdown, and the loop
						// then checks stopped again.
						tasks.wait();
						continue;
					}
				}

				try { task.run(); }
				catch (Exception ex)
				{
					// A failing task is logged so that later tasks still run.
					Log2.error("Runnable threw exception in executor", ex);
				}
			}
		}
		catch(InterruptedException ex)
		{
			stopped = true;
		}
	}

	public void execute(Runnable task)
	{
		synchronized(tasks)
		{
			if(stopped) return;
			tasks.add(task);
			tasks.notify();
		}
	}

	public void executeFirst(Runnable task)
	{
		synchronized(tasks)
		{
			if(stopped) return;
			tasks.addFirst(task);
			tasks.notify();
		}
	}

	public void shutdown()
	{
		synchronized (tasks)
		{
			stopped = true;
			tasks.notify();
		}
	}
}
