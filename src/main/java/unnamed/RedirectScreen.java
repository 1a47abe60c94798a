package unnamed;

import app.account.TimedLogout;

import com.tellevel.astrachat.views.reset.ResetActivityBinderContract;

/**
 * The wipe screen: wipes the app's data, then ends the process.
 */
public class RedirectScreen extends ViewPresenter {
    private RequestState logoutRoute;

    public RedirectScreen(RequestState logoutRoute) {
        this.logoutRoute = logoutRoute;
    }

    @Override
    protected Observer createViewModel() {
        return new TimedLogout(logoutRoute);
    }

    @Override
    protected Class getViewClass() {
        return ResetActivityBinderContract.class;
    }

    @Override
    protected void configureView() {
        final TimedLogout model = (TimedLogout) viewModel;
        ((ResetActivityBinderContract) view).setWipeCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                model.startLogout();
            }

            @Override
            public boolean canExecute() {
                return model.getState() != TimedLogout.STATE_IN_PROGRESS;
            }
        });
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
    }
}
