package com.tellevel.astrachat.views.options;

import app.flow.AccountFlow;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;

/**
 * Binds OptionsScreen's settings commands to SettingsViewActivity.
 */
public class SettingsPresenter extends BaseViewPresenter implements SettingsView {

    private AccountFlow model;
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
    public void registerObserver(Observer observer) {
        if (!(observer instanceof AccountFlow)) {
            throw new IllegalArgumentException("Model was of wrong type: " + observer.getClass().getName());
        }
        model = (AccountFlow) observer;
        model.onChanged(this);
    }

    @Override
    protected void onViewAttached() {
        SettingsViewActivity view = (SettingsViewActivity) this.view;
        view.setInviteFriendCommand(inviteFriendCommand);
        view.setNotificationSettingCommand(notificationSettingCommand);
        view.setSaveCommand(saveCommand);
        view.setResetCommand(resetCommand);
        view.setChatSupportCommand(chatSupportCommand);
        view.setBackCommand(backCommand);
        view.setSecurityOptionCommand(securityOptionCommand);
        view.setEditAccountCommand(editAccountCommand);
        view.setSetImagePathCommand(setImagePathCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SettingsViewActivity.class;
    }

    @Override
    public void setInviteFriendCommand(ExecutableCommand command) {
        this.inviteFriendCommand = command;
    }

    @Override
    public void setNotificationSettingCommand(ExecutableCommand command) {
        this.notificationSettingCommand = command;
    }

    @Override
    public void setSaveCommand(ExecutableCommand command) {
        this.saveCommand = command;
    }

    @Override
    public void setResetCommand(ExecutableCommand command) {
        this.resetCommand = command;
    }

    @Override
    public void setChatSupportCommand(ExecutableCommand command) {
        this.chatSupportCommand = command;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setSecurityOptionCommand(ExecutableCommand command) {
        this.securityOptionCommand = command;
    }

    @Override
    public void setEditAccountCommand(ExecutableCommand command) {
        this.editAccountCommand = command;
    }

    @Override
    public void setSetImagePathCommand(ExecutableCommand command) {
        this.setImagePathCommand = command;
    }
}
