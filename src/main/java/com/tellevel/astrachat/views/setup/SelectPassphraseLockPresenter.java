/*
 * Presenter for the passphrase-lock setup screen. The setters and registerObserver only store
 * commands and the model in fields, and onViewAttached copies them all onto the
 * SelectPassphraseLockViewActivity. A value stored after attach reaches the view only if
 * onViewAttached runs again.
 */
package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;
import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;
import unnamed.UsernameRoute;

public class SelectPassphraseLockPresenter extends BaseViewPresenter implements SelectPassphraseLockView {

    private ExecutableCommand backCommand;
    private ParameterizedCommand passphraseCommand;
    private ExecutableCommand savePassphraseLockCommand;
    private ParameterizedCommand confirmPassphraseLockCommand;
    private UsernameRoute model;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SelectPassphraseLockViewActivity.class;
    }

    @Override
    public void setNextCommand(ParameterizedCommand command) {
        // The next command is handed to the view as its set-passphrase command.
        this.passphraseCommand = command;
    }

    @Override
    public void setSaveCommand(ExecutableCommand command) {
        this.savePassphraseLockCommand = command;
    }

    @Override
    public void setSwitchToPictureLockCommand(ParameterizedCommand command) {
        this.confirmPassphraseLockCommand = command;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void registerObserver(Observer newModel) {
        // Only a UsernameRoute is kept, and null also fails the instanceof test and throws. The
        // model is told of this presenter at once through onChanged.
        if (newModel instanceof UsernameRoute) {
            this.model = (UsernameRoute) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        // The cast relies on the attached view being the class returned by getViewClass. Commands
        // that were never set are passed on as null.
        SelectPassphraseLockViewActivity select = (SelectPassphraseLockViewActivity) view;
        select.setBackCommand(backCommand);
        select.setSetPassphraseCommand(passphraseCommand);
        select.setSavePassphraseLockCommand(savePassphraseLockCommand);
        select.setSetConfirmPassphraseLockCommand(confirmPassphraseLockCommand);
        select.setModel(model);
    }
}
