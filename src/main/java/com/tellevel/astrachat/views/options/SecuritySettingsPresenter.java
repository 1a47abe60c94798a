/*
 * Connects an AccountSettings model and four commands to the security settings screen.
 * registerObserver must receive the model, and the setters store the commands. onViewAttached then
 * copies all of them into the view, so anything stored after attachment reaches the view only on a
 * later attachment.
 */
package com.tellevel.astrachat.views.options;

import app.account.AccountSettings;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class SecuritySettingsPresenter extends BaseViewPresenter implements CommandBinder {

    private AccountSettings model;

    private ExecutableCommand backCommand;
    private ExecutableCommand chooseScreenLockCommand;
    private ParameterizedCommand burnTimerCommand;
    private ParameterizedCommand timeoutCommand;

    /**
     * Rejects any observer that is not an AccountSettings with IllegalArgumentException, then
     * registers this presenter with the model through onChanged.
     */
    @Override
    public void registerObserver(Observer observer) {
        if (!(observer instanceof AccountSettings)) {
            throw new IllegalArgumentException("Model was of wrong type: " + observer.getClass().getName());
        }
        model = (AccountSettings) observer;
        model.onChanged(this);
    }

    @Override
    protected void onViewAttached() {
        // The cast assumes the attached view is the activity class returned by getViewClass.
        SecuritySettingsViewActivity securitySettingsViewActivity = (SecuritySettingsViewActivity)view;
        securitySettingsViewActivity.setModel(model);
        securitySettingsViewActivity.setBackCommand(backCommand);
        securitySettingsViewActivity.setChooseScreenLockCommand(chooseScreenLockCommand);
        securitySettingsViewActivity.setSetBurnTimerCommand(burnTimerCommand);
        securitySettingsViewActivity.setSetTimeoutCommand(timeoutCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SecuritySettingsViewActivity.class;
    }

    /**
     * The generic binder slots map to this screen's actions: the secondary command is back, the
     * secondary listener opens the screen-lock choice, the primary command sets the burn timer and
     * the primary listener sets the timeout.
     */
    @Override
    public void setSecondaryCommand(ExecutableCommand exec) {
        this.backCommand = exec;
    }

    @Override
    public void setSecondaryListener(ExecutableCommand exec) {
        this.chooseScreenLockCommand = exec;
    }

    @Override
    public void setPrimaryCommand(ParameterizedCommand exec) {
        this.burnTimerCommand = exec;
    }

    /**
     * This screen uses neither a value nor a state: setValue ignores its argument and getState
     * returns null.
     */
    @Override
    public void setValue(Object o) {

    }

    @Override
    public void setPrimaryListener(ParameterizedCommand exec) {
        this.timeoutCommand = exec;
    }

    @Override
    public Object getState() {
        return null;
    }
}
