package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;
import unnamed.PictureUnlockState;

public class OpenPictureLockPresenter extends BaseViewPresenter implements OpenPictureLockView {
    private ExecutableCommand backCommand;
    private ParameterizedCommand nextCommand;
    private PictureUnlockState model;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return OpenPictureLockViewActivity.class;
    }

    @Override
    public void registerObserver(Observer newModel) {
        if (newModel instanceof PictureUnlockState) {
            this.model = (PictureUnlockState) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        OpenPictureLockViewActivity open = (OpenPictureLockViewActivity) view;
        open.setModel(model);
        open.setBackCommand(backCommand);
        open.setNextCommand(nextCommand);
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setNextCommand(ParameterizedCommand command) {
        this.nextCommand = command;
    }
}
