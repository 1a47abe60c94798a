/*
 * Command that runs only while the presenter's account model is in state 0; it gives the refresh
 * model the account plus back and save routes, then attaches it as request state.
 */
package unnamed;

class CloseListener extends ExecutableCommand
{
  final ContactPresenter owner;

  CloseListener(ContactPresenter paramContactsPresenter)
  {
    this.owner = paramContactsPresenter;
  }

  public void execute()
  {
    this.owner.refreshModel.getOptions().put("account", this.owner.account).put("routeBack", this.owner.loadModel).put("routeSave", this.owner.saveModel);
    this.owner.context.attachRequestState(this.owner.refreshModel);
  }

  public boolean canExecute()
  {
    return ((AccountModel)this.owner.viewModel).getState() == 0;
  }
}
