/*
 * Maps the outcome of the SMS subscription task to a state on the verification model when the task
 * completes.
 */
package unnamed;

import tasks.TaskCallback;
import tasks.TaskCancelledException;

class SubscriptionCallback
	implements TaskCallback
	{
		final PhoneVerificationModel stateMachine;
		final SmsTaskBase registrar;
		
		SubscriptionCallback(PhoneVerificationModel stateMachine, SmsTaskBase registrar)
		{
			this.stateMachine = stateMachine;
			this.registrar = registrar;
		}

		@Override
		public void onComplete()
		{
			// A successful getResult gives state 7, cancellation gives 4, and any other Throwable
			// gives 5.
			try
			{
				registrar.getResult();
				stateMachine.setState(7);
			}
			catch (TaskCancelledException ex)
			{
				stateMachine.setState(4);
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
