/*
 * Command that sends the owner fragment's context to the privacy policy setup route. It may run
 * only while the fragment's view model, cast to CallAudioState, reports the speaker as on.
 */
package unnamed;

class PrivacyPolicyTask extends ExecutableCommand {
    final TransferListFragment owner;

    PrivacyPolicyTask(TransferListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        this.owner.context.attachRequestState(new RequestState(Routes.routeSetup, RouteIds.viewPrivacyPolicyRoute, null));
    }

    @Override
    public boolean canExecute() {
        return ((CallAudioState) this.owner.viewModel).getSpeakerOn();
    }
}
