package com.tellevel.astrachat.views.options;


import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;

import unnamed.ExecutableCommand;

/**
 * Settings: one button per command OptionsScreen sets; a button whose command cannot run is disabled.
 */
public class SettingsViewActivity extends ViewActivityBase {

    private ExecutableCommand inviteFriendCommand;
    private ExecutableCommand notificationSettingCommand;
    private ExecutableCommand saveCommand;
    private ExecutableCommand resetCommand;
    private ExecutableCommand chatSupportCommand;
    private ExecutableCommand backCommand;
    private ExecutableCommand securityOptionCommand;
    private ExecutableCommand editAccountCommand;
    private ExecutableCommand setImagePathCommand;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.settings;
    }

    @Override
    protected void updateViewFromModel() {
        // the setters keep SettingsView's names; each button shows what OptionsScreen's command opens
        bind(AppResources.Ids.settings_edit_account, setImagePathCommand); // setupXmppAccountRoute
        bind(AppResources.Ids.settings_security, editAccountCommand); // setup entry, then chatOptionsRoute
        bind(AppResources.Ids.settings_notification, notificationSettingCommand); // optionsRoute
        bind(AppResources.Ids.settings_invite, inviteFriendCommand); // invitePhonebookRoute
        bind(AppResources.Ids.settings_support, securityOptionCommand); // chat with AppConfig.supportJid
        bind(AppResources.Ids.settings_done, chatSupportCommand); // back to the roster
        bind(AppResources.Ids.settings_save, saveCommand);
        bind(AppResources.Ids.settings_reset, resetCommand);
    }

    public void setInviteFriendCommand(ExecutableCommand command) {
        this.inviteFriendCommand = command;
    }

    public void setNotificationSettingCommand(ExecutableCommand command) {
        this.notificationSettingCommand = command;
    }

    public void setSaveCommand(ExecutableCommand command) {
        this.saveCommand = command;
    }

    public void setResetCommand(ExecutableCommand command) {
        this.resetCommand = command;
    }

    public void setChatSupportCommand(ExecutableCommand command) {
        this.chatSupportCommand = command;
    }

    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    public void setSecurityOptionCommand(ExecutableCommand command) {
        this.securityOptionCommand = command;
    }

    public void setEditAccountCommand(ExecutableCommand command) {
        this.editAccountCommand = command;
    }

    public void setSetImagePathCommand(ExecutableCommand command) {
        this.setImagePathCommand = command;
    }

    @Override
    public void onBackPressed() {
        if (backCommand != null && backCommand.canExecute()) {
            backCommand.execute();
        } else {
            super.onBackPressed();
        }
    }
}
