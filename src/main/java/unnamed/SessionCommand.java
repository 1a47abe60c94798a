/*
 * Attaches the request state from the owner's ContactViewModel.getRouteBack to the owner's host
 * context, and does nothing when that state is null; canExecute returns the model's isLoading
 * value.
 */
package unnamed;

class SessionCommand extends ExecutableCommand {
    final SetupStepScreen owner;

    SessionCommand(final SetupStepScreen holder) {
        owner = holder;
    }

    public void execute() {
        // The cast fails unless owner.viewModel is a ContactViewModel.
        RequestState navArgs = ((ContactViewModel) owner.viewModel).getRouteBack();
        if (navArgs != null) {
            owner.context.attachRequestState(navArgs);
        }
    }

    public boolean canExecute() {
        return ((ContactViewModel) owner.viewModel).isLoading();
    }
}
