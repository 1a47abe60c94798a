package unnamed;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.ViewContract;

public class ChatViewPresenter extends BaseViewPresenter implements ChatViewListener2 {
    private OneToOneChatViewModel model;

    private ParameterizedCommand sendCommand;

    private ExecutableCommand endChatCommand;

    private ExecutableCommand backCommand;

    private ParameterizedCommand setContactAndAccountCommand;

    private ExecutableCommand updateContactCommand;

    private ExecutableCommand deleteContactCommand;

    private ExecutableCommand blockContactCommand;

    private ParameterizedCommand setBurnTimeCommand;

    private ParameterizedCommand callCommand;

    private ExecutableCommand inviteOthersCommand;

    private ParameterizedCommand voiceMessageCommand;

    private ExecutableCommand exitGroupChatCommand;

    private ParameterizedCommand chatWithParticipantCommand;

    private ParameterizedCommand acceptJingleFileTransferCommand;

    private ParameterizedCommand rejectJingleFileTransferCommand;

    private ParameterizedCommand cancelJingleFileTransferCommand;

    private ParameterizedCommand downloadFileCommand;

    private ParameterizedCommand uploadFileCommand;

    private ParameterizedCommand cancelHttpUploadCommand;

    private ParameterizedCommand sendFileWithJingleCommand;

    private ParameterizedCommand sendFileWithHttpCommand;

    private ParameterizedCommand sendMediaWithHttpCommand;

    @Override
    public void registerObserver(Observer model) {
        if ((model instanceof OneToOneChatViewModel) == false) {
            throw new IllegalArgumentException("Expected an instance of OneToOneChatViewModel.");
        }

        model.onChanged(this);
        this.model = (OneToOneChatViewModel) model;
    }

    @Override
    public void setSendCommand(ParameterizedCommand command) {
        this.sendCommand = command;
    }

    @Override
    public void setEndChatCommand(ExecutableCommand command) {
        this.endChatCommand = command;
    }

    @Override
    public void setVoiceMessageCommand(ParameterizedCommand voiceMessageCommand) {
        this.voiceMessageCommand = voiceMessageCommand;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setChatWithParticipantCommand(ParameterizedCommand chatWithParticipantCommand) {
        this.chatWithParticipantCommand = chatWithParticipantCommand;
    }

    @Override
    public void setAcceptJingleFileTransferCommand(ParameterizedCommand acceptJingleFileTransferCommand) {
        this.acceptJingleFileTransferCommand = acceptJingleFileTransferCommand;
    }

    @Override
    public void setRejectJingleFileTransferCommand(ParameterizedCommand rejectJingleFileTransferCommand) {
        this.rejectJingleFileTransferCommand = rejectJingleFileTransferCommand;
    }

    @Override
    public void setCancelJingleFileTransferCommand(ParameterizedCommand cancelJingleFileTransferCommand) {
        this.cancelJingleFileTransferCommand = cancelJingleFileTransferCommand;
    }

    @Override
    public void setDownloadFileCommand(ParameterizedCommand downloadFileCommand) {
        this.downloadFileCommand = downloadFileCommand;
    }

    @Override
    public void setUploadFileCommand(ParameterizedCommand uploadFileCommand) {
        this.uploadFileCommand = uploadFileCommand;
    }

    @Override
    public void setCancelHttpUploadCommand(ParameterizedCommand cancelHttpUploadCommand) {
        this.cancelHttpUploadCommand = cancelHttpUploadCommand;
    }

    @Override
    public void setSendFileWithJingleCommand(ParameterizedCommand sendFileWithJingleCommand) {
        this.sendFileWithJingleCommand = sendFileWithJingleCommand;
    }

    @Override
    public void setSendFileWithHttpCommand(ParameterizedCommand sendFileWithHttpCommand) {
        this.sendFileWithHttpCommand = sendFileWithHttpCommand;
    }

    @Override
    public void setSendMediaWithHttpCommand(ParameterizedCommand sendMediaWithHttpCommand) {
        this.sendMediaWithHttpCommand = sendMediaWithHttpCommand;
    }

    @Override
    protected void onViewAttached() {
        ChatViewActivity view = (ChatViewActivity) this.view;

        // We have setters on the view...
        view.setModel(this.model);
        view.setSendCommand(this.sendCommand);
        view.setEndChatCommand(this.endChatCommand);
        view.setBackCommand(this.backCommand);
        view.setSetContactAndAccountCommand(this.setContactAndAccountCommand);
        view.setUpdateContactCommand(this.updateContactCommand);
        view.setDeleteContactCommand(this.deleteContactCommand);
        view.setBlockContactCommand(this.blockContactCommand);
        view.setSetBurnTimeCommand(this.setBurnTimeCommand);
        view.setCallCommand(this.callCommand);
        view.setInviteOthersCommand(this.inviteOthersCommand);
        view.setVoiceMessageCommand(this.voiceMessageCommand);
        view.setExitGroupChatCommand(this.exitGroupChatCommand);
        view.setChatWithParticipantCommand(this.chatWithParticipantCommand);
        view.setAcceptJingleFileTransferCommand(this.acceptJingleFileTransferCommand);
        view.setRejectingleFileTransferCommand(this.rejectJingleFileTransferCommand);
        view.setCancelJingleFileTransferCommand(this.cancelJingleFileTransferCommand);
        view.setDownloadFileCommand(this.downloadFileCommand);
        view.setUploadFileCommand(this.uploadFileCommand);
        view.setCancelHttpUploadCommand(this.cancelHttpUploadCommand);
        view.setSendFileWithJingleCommand(this.sendFileWithJingleCommand);
        view.setSendFileWithHttpCommand(this.sendFileWithHttpCommand);
        view.setSendMediaWithHttpCommand(this.sendMediaWithHttpCommand);
    }

    @Override
    public void setListener(ChatViewListener view) {

    }

    @Override
    public void setAttachCommand(ParameterizedCommand command) {

    }

    @Override
    public void setShareCommand(ParameterizedCommand command) {

    }

    @Override
    public void setCloseCommand(ExecutableCommand command) {

    }

    @Override
    public void setMenuCommand(ParameterizedCommand command) {

    }

    @Override
    public void setRefreshCommand(ExecutableCommand command) {

    }

    @Override
    public void setSearchCommand(ParameterizedCommand command) {

    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return ChatViewActivity.class;
    }

    @Override
    public void setContactAndAccountCommand(ParameterizedCommand setContactAndAccountCommand) {
        this.setContactAndAccountCommand = setContactAndAccountCommand;
    }

    @Override
    public void setUpdateContactCommand(ExecutableCommand updateContactCommand) {
        this.updateContactCommand = updateContactCommand;
    }

    @Override
    public void setExitGroupChatCommand(ExecutableCommand exitGroupChatCommand) {
        this.exitGroupChatCommand = exitGroupChatCommand;
    }

    @Override
    public void setDeleteContactCommand(ExecutableCommand deleteContactCommand) {
        this.deleteContactCommand = deleteContactCommand;
    }

    @Override
    public void setBlockContactCommand(ExecutableCommand blockContactCommand) {
        this.blockContactCommand = blockContactCommand;
    }

    @Override
    public void setBurnTimeCommand(ParameterizedCommand setBurnTimeCommand) {
        this.setBurnTimeCommand = setBurnTimeCommand;
    }

    @Override
    public void setCallCommand(ParameterizedCommand callCommand) {
        this.callCommand = callCommand;
    }

    @Override
    public void setInviteOthersCommand(ExecutableCommand inviteOthersCommand) {
        this.inviteOthersCommand = inviteOthersCommand;
    }
}
