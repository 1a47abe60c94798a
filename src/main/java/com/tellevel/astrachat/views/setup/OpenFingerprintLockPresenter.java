package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.SecureValueHolder;

/**
 * Binds SetupController (unlocking with a fingerprint) to OpenFingerprintLockViewActivity: save = the finger recognised.
 */
public class OpenFingerprintLockPresenter extends BaseViewPresenter implements OpenFingerprintLockView {
    private SecureValueHolder model;
    private ExecutableCommand saveCommand;
    private ExecutableCommand backCommand;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return OpenFingerprintLockViewActivity.class;
    }

    @Override
    public void registerObserver(Observer newModel) {
        if (newModel instanceof SecureValueHolder) {
            this.model = (SecureValueHolder) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        OpenFingerprintLockViewActivity open = (OpenFingerprintLockViewActivity) view;
        open.setModel(model);
        open.setNextCommand(saveCommand);
        open.setBackCommand(backCommand);
    }

    @Override
    public void setSaveCommand(ExecutableCommand command) {
        this.saveCommand = command;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }
}
