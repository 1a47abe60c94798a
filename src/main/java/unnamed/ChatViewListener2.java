/*
 * Declares the setters a chat view exposes so a presenter can install its listener and the command
 * behind each user action, on top of the ObservableState contract. ExecutableCommand setters take
 * actions that need no input, and ParameterizedCommand setters take actions that receive a value
 * when run.
 */
package unnamed;

public interface ChatViewListener2 extends ObservableState {

    /**
     * Installs the listener that receives this view's callbacks; the commands are installed
     * separately through the setters below.
     */
    void setListener(ChatViewListener listener);

    /**
     * A ParameterizedCommand receives its input as a ValueProvider in run and can refuse it
     * through canRun, as the group-creation controller's commands do.
     */
    void setSendCommand(ParameterizedCommand parameterizedCommand);

    /**
     * An ExecutableCommand exposes execute and canExecute, so the view can ask canExecute before
     * offering the action.
     */
    void setCloseCommand(ExecutableCommand executableCommand);

    void setAttachCommand(ParameterizedCommand parameterizedCommand);

    void setEndChatCommand(ExecutableCommand executableCommand);

    void setSearchCommand(ParameterizedCommand parameterizedCommand);

    void setDeleteContactCommand(ExecutableCommand _deleteCommand);

    void setVoiceMessageCommand(ParameterizedCommand _forwardCommand);

    void setBackCommand(ExecutableCommand _confirmCommand);

    void setChatWithParticipantCommand(ParameterizedCommand _editCommand);

    void setUpdateContactCommand(ExecutableCommand _dismissCommand);

    void setAcceptJingleFileTransferCommand(ParameterizedCommand _refreshCommand);

    void setRefreshCommand(ExecutableCommand _retryCommand);

    void setRejectJingleFileTransferCommand(ParameterizedCommand _muteCommand);

    void setExitGroupChatCommand(ExecutableCommand _unmuteCommand);

    void setCancelJingleFileTransferCommand(ParameterizedCommand _pinCommand);

    void setBlockContactCommand(ExecutableCommand _unpinCommand);

    void setShareCommand(ParameterizedCommand _shareCommand);

    void setInviteOthersCommand(ExecutableCommand _copyCommand);

    void setDownloadFileCommand(ParameterizedCommand _responseCommand);

    void setUploadFileCommand(ParameterizedCommand _markReadCommand);

    void setCancelHttpUploadCommand(ParameterizedCommand _attachFileCommand);

    void setSendFileWithJingleCommand(ParameterizedCommand _recordCommand);

    void setSendFileWithHttpCommand(ParameterizedCommand _playCommand);

    void setSendMediaWithHttpCommand(ParameterizedCommand _stopCommand);

    void setContactAndAccountCommand(ParameterizedCommand _selectAllCommand);

    void setBurnTimeCommand(ParameterizedCommand _openCommand);

    void setCallCommand(ParameterizedCommand _voiceReadCommand);

    void setMenuCommand(ParameterizedCommand pictureCommand);
}
