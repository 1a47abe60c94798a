/*
 * Turns the outcome of a server-name fetch into a state on the phone verification model once the
 * task completes.
 */
package unnamed;

import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskInterruptedException;

class GroupFetchCallback
	implements TaskCallback
{
	final PhoneVerificationModel stateMachine;
	final ServerClient source;
	
	GroupFetchCallback(PhoneVerificationModel stateMachine, ServerClient source)
	{
		this.stateMachine = stateMachine;
		this.source = source;
	}

	@Override
	public void onComplete()
	{
		// One or more server names gives state 10, none gives 4, cancellation gives 1,
		// interruption 9, and any other Throwable 5. For example, an empty array yields
		// setState(4).
		try
		{
			if (source.getServerNames().length > 0)
				stateMachine.setState(10);
			else
				stateMachine.setState(4);
		}
		catch (TaskCancelledException ex)
		{
			stateMachine.setState(1);
		}
		catch (TaskInterruptedException ex)
		{
			stateMachine.setState(9);
		}
		catch (Throwable ex)
		{
			stateMachine.setState(5);
		}
	}

	@Override
	public void onProgress(int errorCode, String message)
	{
	}
}
