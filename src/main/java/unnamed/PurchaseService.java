/*
 * Purchase contract: creates a delayed purchase task for an msisdn and package with a callback,
 * and runs a purchase.
 */
package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public interface PurchaseService
{
	public AsyncTask2 createPurchaseTask(
		String msisdn, ManggaPackage manggaPackage, long delay,
		TaskCallback callback);

	public void runPurchase() throws
		TaskFailedException, TaskCancelledException, TaskInterruptedException;
}
