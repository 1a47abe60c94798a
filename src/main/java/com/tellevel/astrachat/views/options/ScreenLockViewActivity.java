package com.tellevel.astrachat.views.options;


import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;

import unnamed.ExecutableCommand;

/**
 * Choosing the screen lock: one button per lock; a lock that cannot be chosen (no fingerprint) is disabled.
 */
public class ScreenLockViewActivity extends ViewActivityBase {

    private ExecutableCommand backCommand;
    private ExecutableCommand passphraseLockCommand;
    private ExecutableCommand pictureLockCommand;
    private ExecutableCommand fingerprintCommand;
    private ExecutableCommand noLockCommand;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.screen_lock_options;
    }

    @Override
    protected void updateViewFromModel() {
        bind(AppResources.Ids.lock_passphrase, passphraseLockCommand);
        bind(AppResources.Ids.lock_picture, pictureLockCommand);
        bind(AppResources.Ids.lock_fingerprint, fingerprintCommand);
        bind(AppResources.Ids.lock_none, noLockCommand);
    }

    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    public void setPassphraseLockCommand(ExecutableCommand command) {
        this.passphraseLockCommand = command;
    }

    public void setPictureLockCommand(ExecutableCommand command) {
        this.pictureLockCommand = command;
    }

    public void setFingerprintCommand(ExecutableCommand command) {
        this.fingerprintCommand = command;
    }

    public void setNoLockCommand(ExecutableCommand command) {
        this.noLockCommand = command;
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
