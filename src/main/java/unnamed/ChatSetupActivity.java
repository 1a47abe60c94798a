/*
 * Presents an OpenPictureLockView whose view model is a PictureUnlockState built from three
 * request states supplied through the setters. The next command accepts only an ArrayList of
 * points that the sequence matches, then navigates to whatever state sequence.next() returns. The
 * back command navigates to the sequence's first route when it has a lock route. Both commands
 * navigate through context.attachRequestState, and the lifecycle hooks do nothing.
 */
package unnamed;

import java.util.ArrayList;

import com.tellevel.astrachat.views.setup.OpenPictureLockView;

public class ChatSetupActivity extends ViewPresenter {
    private RequestState first;
    private RequestState second;
    private RequestState third;

    @Override
    protected Observer createViewModel() {
        // The routes are read once here, so setFirst, setSecond and setThird must run before the
        // view model is created; later calls change only this presenter's fields, not the
        // sequence.
        PictureUnlockState sequence = new PictureUnlockState();
        sequence.setLockRoute(this.first);
        sequence.setNextRoute(this.second);
        sequence.setFailRoute(this.third);
        return sequence;
    }

    @Override
    protected Class getViewClass() {
        return OpenPictureLockView.class;
    }

    @Override
    protected void configureView() {
        // Relies on the view model being a RouteSequence and the view being an
        // OpenPictureLockView; otherwise these casts throw ClassCastException.
        RouteSequence sequence = (RouteSequence) this.viewModel;
        final OpenPictureLockView lockView = (OpenPictureLockView) this.view;
        this.bindNextHandler(lockView, sequence);
        this.bindSendAction(lockView, sequence);
    }

    private void bindSendAction(final OpenPictureLockView lockView, final RouteSequence sequence) {
        lockView.setBackCommand(new ExecutableCommand() {
            @Override
            public boolean canExecute() {
                return sequence.hasLockRoute();
            }

            @Override
            public void execute() {
                // execute re-checks canExecute, so a direct call when there is no lock route does
                // nothing.
                if (!this.canExecute()) {
                    return;
                }

                ChatSetupActivity.this.context.attachRequestState(sequence.getFirstRoute());
            }
        });
    }

    private void bindNextHandler(final OpenPictureLockView lockView, final RouteSequence sequence) {
        lockView.setNextCommand(new ParameterizedCommand() {
            @Override
            public boolean canRun(ValueProvider valueProvider) {
                // A value that is not an ArrayList disables the command instead of throwing.
                if (!(valueProvider.getValue() instanceof ArrayList)) {
                    return false;
                }

                ArrayList list = (ArrayList) valueProvider.getValue();
                return sequence.matchPoints(list);
            }

            @Override
            public void run(ValueProvider valueProvider) {
                if (!this.canRun(valueProvider)) {
                    return;
                }

                // Reached only after the points matched; the presenter moves to the state next()
                // returns.
                ChatSetupActivity.this.context.attachRequestState(sequence.next());
            }
        });
    }

    public void setSecond(RequestState second) {
        this.second = second;
    }

    public void setThird(RequestState third) {
        this.third = third;
    }

    public void setFirst(RequestState first) {
        this.first = first;
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }
}
