package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.CallAudioState;
import unnamed.ChatEventListener;
import unnamed.ExecutableCommand;
import unnamed.Observer;

public class WelcomePresenter extends BaseViewPresenter implements ChatEventListener {

    private CallAudioState model;
    private ExecutableCommand diagnosticSetupCommand;
    private ExecutableCommand privacyPolicyCommand;
    private ExecutableCommand openChatCommand;
    private ExecutableCommand disconnectCommand;

    @Override
    protected void onViewAttached() {
        WelcomeViewActivity activity = (WelcomeViewActivity) view;
        activity.setDiagnosticSetupCommand(diagnosticSetupCommand);
        activity.setPrivacyPolicyCommand(privacyPolicyCommand);
        activity.setOpenChatCommand(openChatCommand);
        activity.setDisconnectCommand(disconnectCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return WelcomeViewActivity.class;
    }

    @Override
    public void registerObserver(Observer observer) {
        if (!(observer instanceof CallAudioState)) {
            throw new IllegalArgumentException("wrong type of model in" + getClass().getName());
        }
        this.model = (CallAudioState) observer;
    }

    @Override
    public void setDiagnosticSetupCommand(ExecutableCommand command) {
        this.diagnosticSetupCommand = command;
    }

    @Override
    public void setPrivacyPolicyCommand(ExecutableCommand command) {
        this.privacyPolicyCommand = command;
    }

    @Override
    public void setOpenChatCommand(ExecutableCommand command) {
        this.openChatCommand = command;
    }

    @Override
    public void setDisconnectCommand(ExecutableCommand command) {
        this.disconnectCommand = command;
    }
}
