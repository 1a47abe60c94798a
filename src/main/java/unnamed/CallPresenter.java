/*
 * Collects the call controller and the call screen's commands through registerObserver and the
 * CallView setters. It hands all of them to CallViewActivity once the view is attached. Fields are
 * copied only at attach time, so the controller and every command must be supplied before
 * attachment for the activity to get them. A command that is still unset is passed on as null.
 */
package unnamed;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;
import com.tellevel.astrachat.views.chat.CallViewActivity;

public class CallPresenter extends BaseViewPresenter implements CallView {
    /**
     * Set only by registerObserver; a later registration replaces it.
     */
    private CallController model;
    private ExecutableCommand acceptCallCommand;
    private ExecutableCommand rejectCallCommand;
    private ExecutableCommand endCallCommand;
    private ExecutableCommand muteCommand;
    private ExecutableCommand unMutedCommand;
    private ExecutableCommand speakerCommand;
    private ExecutableCommand disableSpeakerCommand;
    private ExecutableCommand terminateCommand;
    private ExecutableCommand callCommand;

    @Override
    protected void onViewAttached() {
        CallViewActivity activity = (CallViewActivity) view;
        activity.setModel(model);
        activity.setCallCommand(callCommand);
        activity.setAcceptCallCommand(acceptCallCommand);
        activity.setRejectCallCommand(rejectCallCommand);
        activity.setEndCallCommand(endCallCommand);
        activity.setMuteCommand(muteCommand);
        activity.setUnMutedCommand(unMutedCommand);
        activity.setSpeakerCommand(speakerCommand);
        activity.setDisableSpeakerCommand(disableSpeakerCommand);
        activity.setTerminateCommand(terminateCommand);
    }

    /**
     * Names CallViewActivity as the view class, which onViewAttached relies on when it casts the
     * attached view.
     */
    @Override
    public Class<? extends ViewContract> getViewClass() {
        return CallViewActivity.class;
    }

    /**
     * Accepts only a CallController. The controller is notified with this presenter through
     * onChanged before it is stored as the model; any other observer raises
     * IllegalArgumentException.
     */
    @Override
    public void registerObserver(Observer observer) {
        if(observer instanceof CallController){
            observer.onChanged(this);
            model = (CallController) observer;
        }else {
            throw new IllegalArgumentException("Expected an instance of CallViewModel.");
        }
    }

    @Override
    public void setCallCommand(ExecutableCommand command) {
        this.callCommand = command;
    }

    @Override
    public void setAcceptCallCommand(ExecutableCommand command) {
        this.acceptCallCommand = command;
    }


    @Override
    public void setRejectCallCommand(ExecutableCommand command) {
        this.rejectCallCommand = command;
    }

    @Override
    public void setEndCallCommand(ExecutableCommand command) {
        this.endCallCommand = command;
    }

    @Override
    public void setMuteCommand(ExecutableCommand command) {
        this.muteCommand = command;
    }

    @Override
    public void setUnMutedCommand(ExecutableCommand command) {
        this.unMutedCommand = command;
    }

    @Override
    public void setSpeakerCommand(ExecutableCommand command) {
        this.speakerCommand = command;
    }

    @Override
    public void setDisableSpeakerCommand(ExecutableCommand command) {
        this.disableSpeakerCommand = command;
    }

    @Override
    public void setTerminateCommand(ExecutableCommand command) {
        this.terminateCommand = command;
    }
}
