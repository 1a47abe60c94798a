package com.tellevel.astrachat.views.setup;

import com.tellevel.astrachat.views.BaseViewPresenter;

import unnamed.ExecutableCommand;
import unnamed.Item;
import unnamed.Observer;

/**
 * Binds the edit-profile model and commands to EditProfileViewActivity.
 */
public abstract class EditProfilePresenter extends BaseViewPresenter implements CommandSetter {

    private Item model;
    private ExecutableCommand saveCommand;
    private ExecutableCommand backCommand;

    @Override
    public void registerObserver(Observer model) {
        if (model == null) {
            throw new NullPointerException("model null in EditProfilePresenter.registerObserver");
        }

        if (!(model instanceof Item)) {
            throw new IllegalArgumentException();
        }

        this.model = (Item) model;
        this.model.onChanged(this);
    }

    @Override
    public Object getState() {
        return model;
    }

    @Override
    public void setValue(Object value) {
        registerObserver((Observer) value);
    }

    @Override
    protected void onViewAttached() {
        EditProfileViewActivity activity = (EditProfileViewActivity) view;
        activity.setModel(model);
        activity.setSaveCommand(saveCommand);
        activity.setBackCommand(backCommand);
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
