package com.tellevel.astrachat.views.options;

import app.account.PrivacySettings;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;

/**
 * Binds OptionsPresenter's notification settings to NotificationSettingsViewActivity.
 */
public class NotificationSettingsPresenter extends BaseViewPresenter implements NotificationSettingsView {

    private PrivacySettings model;
    private ExecutableCommand backCommand;

    @Override
    public void registerObserver(Observer observer) {
        if (!(observer instanceof PrivacySettings)) {
            throw new IllegalArgumentException("Model was of wrong type: " + observer.getClass().getName());
        }
        model = (PrivacySettings) observer;
        model.onChanged(this);
    }

    @Override
    protected void onViewAttached() {
        NotificationSettingsViewActivity view = (NotificationSettingsViewActivity) this.view;
        view.setModel(model);
        view.setBackCommand(backCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return NotificationSettingsViewActivity.class;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }
}
