package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.LockRoute;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class OpenPassphraseLockPresenter extends BaseViewPresenter implements OpenPassphraseLockView {
    private ExecutableCommand backCommand;
    private ParameterizedCommand nextCommand;
    private ParameterizedCommand switchToPictureLockCommand;
    private LockRoute model;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return OpenPassphraseLockViewActivity.class;
    }

    @Override
    public void registerObserver(Observer newModel) {
        if (newModel instanceof LockRoute) {
            this.model = (LockRoute) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        OpenPassphraseLockViewActivity open = (OpenPassphraseLockViewActivity) view;
        open.setModel(model);
        open.setBackCommand(backCommand);
        open.setNextCommand(nextCommand);
        open.setSwithToPictureLockCommand(switchToPictureLockCommand);
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setNextCommand(ParameterizedCommand command) {
        this.nextCommand = command;
    }

    @Override
    public void setSwitchToPictureLockCommand(ParameterizedCommand command) {
        this.switchToPictureLockCommand = command;
    }
}
