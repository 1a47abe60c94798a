/*
 * Presenter whose view model is a CallAudioState, with the speaker on only when
 * AccountTypes.typeCount is 1. Its view is a ChatEventListener, into which it wires four commands,
 * each built with this presenter. Its lifecycle hooks do nothing.
 */
package unnamed;

public class TransferListFragment extends ViewPresenter {
    @Override
    protected Observer createViewModel() {
        CallAudioState m = new CallAudioState();
        m.setSpeakerOn(AccountTypes.typeCount == 1);
        return m;
    }

    @Override
    protected Class getViewClass() {
        return ChatEventListener.class;
    }

    @Override
    protected void configureView() {
        // The view is cast to the class named by getViewClass, so the two must stay in step.
        ChatEventListener v = (ChatEventListener) view;
        v.setDiagnosticSetupCommand(new DiagnosticSetupTask(this));
        v.setPrivacyPolicyCommand(new PrivacyPolicyTask(this));
        v.setOpenChatCommand(new OpenChatCommand(this));
        v.setDisconnectCommand(new DisconnectCommand(this));
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onResume() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onPause() {
    }
}
