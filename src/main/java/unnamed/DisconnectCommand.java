/*
 * Command that is always executable and, when run, resets the context held by its owning
 * TransferListFragment.
 */
package unnamed;

class DisconnectCommand extends ExecutableCommand {
    final TransferListFragment owner;

    DisconnectCommand(TransferListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        owner.context.reset();
    }

    @Override
    public boolean canExecute() {
        return true;
    }
}
