package unnamed;

class OpenChatCommand extends ExecutableCommand {
    final TransferListFragment presenter;

    OpenChatCommand(TransferListFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void execute() {
        RequestState tos = new RequestState(Routes.routeSetup, RouteIds.viewTosRoute, null);
        this.presenter.context.attachRequestState(tos);
    }

    @Override
    public boolean canExecute() {
        return ((CallAudioState) this.presenter.viewModel).getSpeakerOn();
    }
}
