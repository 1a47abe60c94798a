package unnamed;

/**
 * Delete command of the setup step screen.
 *
 */
class DeleteCommand extends ExecutableCommand {

	final SetupStepScreen owner;

	/**
	 * Initializes a new DeleteCommand instance.
	 *
	 */
	DeleteCommand(SetupStepScreen owner) {
		this.owner = owner;
		
	}

	@Override
	public void execute() {
		// The owner's view model must be a ContactViewModel; a null route leaves the context
		// untouched.
		RequestState request = ((ContactViewModel)owner.viewModel).getRouteRemove();
		if (request != null) {
			owner.context.attachRequestState(request);
		}
	}

	@Override
	public boolean canExecute() {
		return ((ContactViewModel)owner.viewModel).isDeleteEnabled();
	}
}
