/*
 * Command that may run at any time and sends the owner fragment's context to the diagnostic setup
 * route, with no arguments.
 */
package unnamed;

class DiagnosticSetupTask extends ExecutableCommand {
    final TransferListFragment owner;

    DiagnosticSetupTask(TransferListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        this.owner.context.attachRequestState(new RequestState(Routes.routeSetup, RouteIds.diagnosticSetupRoute, null));
    }

    @Override
    public boolean canExecute() {
        return true;
    }
}
