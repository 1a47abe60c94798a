package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ChatStateModel;
import unnamed.ExecutableCommand;
import unnamed.Observer;

/**
 * Binds SetupScreen (the screen lock disabled after too many failed attempts) to DisabledScreenLockViewActivity.
 */
public class DisabledScreenLockBinder extends BaseViewPresenter implements DisabledScreenLockView {
    private ChatStateModel model;
    private ExecutableCommand backCommand;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return DisabledScreenLockViewActivity.class;
    }

    @Override
    public void registerObserver(Observer newModel) {
        if (newModel instanceof ChatStateModel) {
            this.model = (ChatStateModel) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        DisabledScreenLockViewActivity disabled = (DisabledScreenLockViewActivity) view;
        disabled.setModel(model);
        disabled.setBackCommand(backCommand);
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }
}
