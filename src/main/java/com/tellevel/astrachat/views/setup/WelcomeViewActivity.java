package com.tellevel.astrachat.views.setup;


import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;

import unnamed.ExecutableCommand;

/**
 * The first screen of a new install: set up an account, read the privacy policy or the terms, or leave.
 */
public class WelcomeViewActivity extends ViewActivityBase {
    private ExecutableCommand diagnosticSetupCommand;
    private ExecutableCommand privacyPolicyCommand;
    private ExecutableCommand openChatCommand;
    private ExecutableCommand disconnectCommand;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.welcome_view;
    }

    @Override
    protected void updateViewFromModel() {
        bind(AppResources.Ids.welcome_setup, diagnosticSetupCommand);
        bind(AppResources.Ids.welcome_privacy_policy, privacyPolicyCommand);
        bind(AppResources.Ids.welcome_terms, openChatCommand);
        bind(AppResources.Ids.welcome_exit, disconnectCommand);
    }

    public void setDiagnosticSetupCommand(ExecutableCommand command) {
        this.diagnosticSetupCommand = command;
    }

    public void setPrivacyPolicyCommand(ExecutableCommand command) {
        this.privacyPolicyCommand = command;
    }

    public void setOpenChatCommand(ExecutableCommand command) {
        this.openChatCommand = command;
    }

    public void setDisconnectCommand(ExecutableCommand command) {
        this.disconnectCommand = command;
    }
}
