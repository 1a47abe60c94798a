/*
 * Presenter for the disabled screen-lock setup view. It copies a pending route into a
 * ChatStateModel and wires the view's back command to attach that route to the context.
 * setPendingRoute must be called before the view model is created, since createViewModel reads the
 * field then. The lifecycle hooks do nothing.
 */
package unnamed;

import com.tellevel.astrachat.views.setup.DisabledScreenLockView;

public class SetupScreen extends ViewPresenter {
    private RequestState pendingRoute;

    public void setPendingRoute(RequestState route) {
        this.pendingRoute = route;
    }

    @Override
    protected Observer createViewModel() {
        ChatStateModel model = new ChatStateModel();
        // Reads pendingRoute when the model is built; a later setPendingRoute does not reach this
        // model.
        model.setChat(pendingRoute);
        return model;
    }

    @Override
    protected Class getViewClass() {
        return DisabledScreenLockView.class;
    }

    @Override
    protected void configureView() {

        ChatStateModel model = (ChatStateModel) viewModel;
        bindRoute((DisabledScreenLockView) view, model);

    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onPause() {

    }

    private void bindRoute(final DisabledScreenLockView view, final ChatStateModel model) {
        view.setBackCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // Guarded by canExecute, so the back command does nothing unless
                // model.getFirstRoute() is true.
                if (!canExecute())
                    return;

                context.attachRequestState(model.getChat());
            }

            @Override
            public boolean canExecute() {
                return model.getFirstRoute();
            }
        });
    }
}
