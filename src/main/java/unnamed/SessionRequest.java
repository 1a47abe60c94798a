/*
 * Purchase service that starts a PackagePurchaseSmsTask for a mobile number and package, and lets
 * runPurchase block until the task's result is ready.
 */
package unnamed;

public class SessionRequest implements PurchaseService {
    private tasks.AsyncTask2 task;

    @Override
    public tasks.AsyncTask2 createPurchaseTask(String mobile, ManggaPackage pack, long currentTime, tasks.TaskCallback listener) {
        task = new PackagePurchaseSmsTask(mobile, pack);
        task.setCallback(listener);
        task.start(currentTime);
        return task;
    }

    @Override
    public void runPurchase() throws tasks.TaskFailedException, tasks.TaskCancelledException, tasks.TaskInterruptedException {
        // The result is discarded, and only the failure, cancellation or interruption exceptions
        // reach the caller; createPurchaseTask must run first.
        task.getResult();
    }
}
