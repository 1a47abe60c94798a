package unnamed;

public interface ChatViewListener2 extends ObservableState {

    void setChatViewListener(ChatViewListener listener);

    void setSendCommand(ParameterizedCommand parameterizedCommand);

    void setCloseCommand(ExecutableCommand executableCommand);

    void setAttachCommand(ParameterizedCommand parameterizedCommand);

    void setCancelCommand(ExecutableCommand executableCommand);

    void setSearchCommand(ParameterizedCommand parameterizedCommand);

    void setDeleteCommand(ExecutableCommand _deleteCommand);

    void setForwardCommand(ParameterizedCommand _forwardCommand);

    void setConfirmCommand(ExecutableCommand _confirmCommand);

    void setEditCommand(ParameterizedCommand _editCommand);

    void setDismissCommand(ExecutableCommand _dismissCommand);

    void setRefreshCommand(ParameterizedCommand _refreshCommand);

    void setRetryCommand(ExecutableCommand _retryCommand);

    void setMuteCommand(ParameterizedCommand _muteCommand);

    void setUnmuteCommand(ExecutableCommand _unmuteCommand);

    void setPinCommand(ParameterizedCommand _pinCommand);

    void setUnpinCommand(ExecutableCommand _unpinCommand);

    void setShareCommand(ParameterizedCommand _shareCommand);

    void setCopyCommand(ExecutableCommand _copyCommand);

    void setReplyCommand(ParameterizedCommand _responseCommand);

    void setMarkReadCommand(ParameterizedCommand _markReadCommand);

    void setAttachFileCommand(ParameterizedCommand _attachFileCommand);

    void setRecordCommand(ParameterizedCommand _recordCommand);

    void setPlayCommand(ParameterizedCommand _playCommand);

    void setStopCommand(ParameterizedCommand _stopCommand);

    void setSelectAllCommand(ParameterizedCommand _selectAllCommand);

    void setOpenCommand(ParameterizedCommand _openCommand);

    void setVoiceCommand(ParameterizedCommand _voiceReadCommand);

    void setPictureCommand(ParameterizedCommand pictureCommand);
}
