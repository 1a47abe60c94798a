/*
 * Presenter for the update-contact screen. It stores a ContactRoutes model and four commands, then
 * pushes them into an UpdateContactViewActivity when the view attaches. The CommandState callbacks
 * map onto fixed slots: executeCommand sets back, refreshCommand sets save, addCommand sets delete
 * and removeCommand sets block.
 */
package com.tellevel.astrachat.views.contact;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.CommandState;
import unnamed.ContactRoutes;
import unnamed.ExecutableCommand;
import unnamed.Observer;

public class AndroidUpdateContactView extends BaseViewPresenter implements CommandState {
    private ContactRoutes model;
    private ExecutableCommand backCommand;
    private ExecutableCommand saveCommand;
    private ExecutableCommand deleteContactCommand;
    private ExecutableCommand blockContactCommand;

    @Override
    public void registerObserver(Observer model) {
        if (!(model instanceof ContactRoutes)) {
            throw new IllegalArgumentException("AndroidUpdateContactView.bind");
        } else {
            // onChanged runs before the field is assigned, so anything reached from that call
            // still sees the previous value of this.model.
            model.onChanged(this);
            this.model = (ContactRoutes)model;
        }
    }

    @Override
    public void executeCommand(ExecutableCommand command) {
        // This only stores the command as the back command; nothing is executed here.
        this.backCommand = command;
    }

    @Override
    public void refreshCommand(ExecutableCommand command) {
        this.saveCommand = command;
    }

    @Override
    protected void onViewAttached() {
        // The cast relies on the attached view being the UpdateContactViewActivity class named by
        // getViewClass.
        UpdateContactViewActivity view = (UpdateContactViewActivity)this.view;
        view.setModel(this.model);
        view.setBackCommand(this.backCommand);
        view.setSaveCommand(this.saveCommand);
        view.setDeleteContactCommand(this.deleteContactCommand);
        view.setBlockContactCommand(this.blockContactCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return UpdateContactViewActivity.class;
    }

    @Override
    public void addCommand(ExecutableCommand command) {
        // Stored as the delete command.
        this.deleteContactCommand = command;
    }

    @Override
    public void removeCommand(ExecutableCommand command) {
        // Stored as the block command.
        this.blockContactCommand = command;
    }
}
