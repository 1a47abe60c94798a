/*
 * Presents the contact-selection screen: stores a ParticipantSelection model and three commands
 * (back, add selected contacts, unblock a contact), then pushes them onto the activity when the
 * view attaches. registerObserver must run first, since onViewAttached passes the stored model as
 * is. Any other model type is rejected with IllegalArgumentException.
 */
package com.tellevel.astrachat.views.groupChat;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import app.groupchat.ParticipantSelection;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class SelectContactPresenter extends BaseViewPresenter implements SelectContactView {

    ParticipantSelection model;
    private ExecutableCommand backCommand;
    private ExecutableCommand addSelectedContactCommand;
    private ParameterizedCommand unblockContactCommand;

    @Override
    protected void onViewAttached() {
        // Requires view to be a SelectContactViewActivity, the type getViewClass returns, or the
        // cast fails.
        SelectContactViewActivity activity = (SelectContactViewActivity) this.view;
        activity.setModel(model);
        activity.setBackCommand(backCommand);
        activity.setAddSelectedContactCommand(addSelectedContactCommand);
        activity.setUnblockContactCommand(unblockContactCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SelectContactViewActivity.class;
    }

    @Override
    public void registerObserver(Observer observer) {
        // A null or non-ParticipantSelection observer is rejected here before the stored model
        // changes.
        if (!(observer instanceof ParticipantSelection)) {
            throw new IllegalArgumentException("wrong type of model in" + getClass().getName());
        }
        this.model = (ParticipantSelection) observer;
        model.onChanged(this);
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setAddSelectedContactCommand(ExecutableCommand executableCommand) {
        this.addSelectedContactCommand = executableCommand;
    }

    @Override
    public void setUnblockContactCommand(ParameterizedCommand command) {
        this.unblockContactCommand = command;
    }
}
