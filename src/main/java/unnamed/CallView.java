/*
 * Contract for a call screen presenter that receives each user action, such as accepting, muting
 * or switching the speaker, as an ExecutableCommand, on top of the observable state it inherits.
 */
package unnamed;

public interface CallView extends ObservableState {


    void setAcceptCallCommand(ExecutableCommand command);

    void setRejectCallCommand(ExecutableCommand command);

    void setEndCallCommand(ExecutableCommand command);

    void setMuteCommand(ExecutableCommand command);

    void setUnMutedCommand(ExecutableCommand command);

    void setSpeakerCommand(ExecutableCommand command);

    void setDisableSpeakerCommand(ExecutableCommand command);

    void setTerminateCommand(ExecutableCommand command);

    void setCallCommand(ExecutableCommand command);
}
