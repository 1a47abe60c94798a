/*
 * Runnable that removes one listener from an AccountStatusTracker when run, so the removal can be
 * handed to another thread or queue.
 */
package unnamed;

class RemoveTask
  implements Runnable
{
  final AccountStatusTracker target;
  final AccountStatusListener account;

  RemoveTask(AccountStatusTracker paramAccountStatusTracker, AccountStatusListener paramAccount)
  {
    this.target = paramAccountStatusTracker;
    this.account = paramAccount;
  }

  public void run()
  {
    this.target.removeListener(this.account);
  }
}
