/*
 * Presenter for the picture-lock setup screen, holding six commands and a SaveRouteState model
 * until the view attaches. registerObserver stores the model and calls its onChanged with this
 * presenter. onViewAttached then hands every stored command and the model to the
 * SelectPictureLockViewActivity. The setters only update fields, so a value set after attach
 * reaches the view only if onViewAttached runs again.
 */
package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;
import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;
import unnamed.SaveRouteState;

public class SelectPictureLockPresenter extends BaseViewPresenter implements SelectPictureLockView {

    private SaveRouteState model;
    private ExecutableCommand saveCommand;
    private ExecutableCommand backCommand;
    private ExecutableCommand resetPictureLockCommand;
    private ParameterizedCommand pictureLockCommand;
    private ParameterizedCommand confirmPictureLockCommand;
    private ParameterizedCommand imagePathCommand;

    @Override
    public void registerObserver(Observer newModel) {
        // Any other observer type, including null, is rejected with IllegalArgumentException
        // rather than ignored.
        if (newModel instanceof SaveRouteState) {
            this.model = (SaveRouteState) newModel;
            newModel.onChanged(this);
        } else {
            throw new IllegalArgumentException("model is of wrong type");
        }
    }

    @Override
    protected void onViewAttached() {
        // The local name shadows the inherited view field. The cast assumes the attached view
        // matches getViewClass.
        SelectPictureLockViewActivity view  = (SelectPictureLockViewActivity) this.view;
        view.setSaveCommand(saveCommand);
        view.setBackCommand(backCommand);
        view.setResetPictureLockCommand(resetPictureLockCommand);
        view.setSetPictureLockCommand(pictureLockCommand);
        view.setConfirmPictureLockCommand(confirmPictureLockCommand);
        view.setSetImagePathCommand(imagePathCommand);
        view.setModel(model);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SelectPictureLockViewActivity.class;
    }

    @Override
    public void setSaveCommand(ExecutableCommand command) {
        this.saveCommand = command;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setResetPictureLockCommand(ExecutableCommand command) {
        this.resetPictureLockCommand = command;
    }

    @Override
    public void setPictureLockCommand(ParameterizedCommand command) {
        // The view receives this command through setSetPictureLockCommand.
        this.pictureLockCommand = command;
    }

    @Override
    public void setConfirmPictureLockCommand(ParameterizedCommand command) {
        this.confirmPictureLockCommand = command;
    }

    @Override
    public void setSetImagePathCommand(ParameterizedCommand command) {
        this.imagePathCommand = command;
    }
}
