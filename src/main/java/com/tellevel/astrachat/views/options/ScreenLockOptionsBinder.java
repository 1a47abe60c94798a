package com.tellevel.astrachat.views.options;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;

/**
 * Binds ScreenLockOptionsPresenter's choices to ScreenLockViewActivity.
 */
public class ScreenLockOptionsBinder extends BaseViewPresenter implements ScreenLockView {

    private ExecutableCommand backCommand;
    private ExecutableCommand passphraseLockCommand;
    private ExecutableCommand pictureLockCommand;
    private ExecutableCommand fingerprintCommand;
    private ExecutableCommand noLockCommand;

    @Override
    public void registerObserver(Observer observer) {
        observer.onChanged(this);
    }

    @Override
    protected void onViewAttached() {
        ScreenLockViewActivity view = (ScreenLockViewActivity) this.view;
        view.setBackCommand(backCommand);
        view.setPassphraseLockCommand(passphraseLockCommand);
        view.setPictureLockCommand(pictureLockCommand);
        view.setFingerprintCommand(fingerprintCommand);
        view.setNoLockCommand(noLockCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return ScreenLockViewActivity.class;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setPassphraseLockCommand(ExecutableCommand command) {
        this.passphraseLockCommand = command;
    }

    @Override
    public void setPictureLockCommand(ExecutableCommand command) {
        this.pictureLockCommand = command;
    }

    @Override
    public void setFingerprintCommand(ExecutableCommand command) {
        this.fingerprintCommand = command;
    }

    @Override
    public void setNoLockCommand(ExecutableCommand command) {
        this.noLockCommand = command;
    }
}
