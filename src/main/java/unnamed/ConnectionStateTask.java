/*
 * Command that starts the presenter's account model, and may run only while that model reports
 * state 0.
 */
package unnamed;

class ConnectionStateTask extends ExecutableCommand {
    final ContactPresenter owner;

    ConnectionStateTask(ContactPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        ((AccountModel) owner.viewModel).start();
    }

    @Override
    public boolean canExecute() {
        // Casts viewModel to AccountModel, so a presenter holding any other model type throws
        // ClassCastException here.
        return ((AccountModel) owner.viewModel).getState() == 0;
    }
}
