package unnamed;

class ConnectAction extends ExecutableCommand {
	final ContactPresenter presenter;

	ConnectAction(ContactPresenter presenter) {
		this.presenter = presenter;
	}

	public void execute() {
		presenter.context.attachRequestState(presenter.loadModel);
	}

	public boolean canExecute() {
		return true;
	}
}
