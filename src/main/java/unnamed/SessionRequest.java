package unnamed;

public class SessionRequest implements PurchaseService {
    private tasks.SendResult task;

    @Override
    public tasks.SendResult createPurchaseTask(String mobile, ManggaPackage pack, long currentTime, tasks.Listener listener) {
        task = new PackagePurchaseSmsTask(mobile, pack);
        task.setListener(listener);
        task.setTime(currentTime);
        return task;
    }

    @Override
    public void runPurchase() throws tasks.TaskFailedException, tasks.TaskCancelledException, tasks.TaskInterruptedException {
        task.getResult();
    }
}
