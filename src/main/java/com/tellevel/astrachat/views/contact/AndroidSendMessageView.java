/*
 * Presenter that holds a contact-selection model and the send-invitation and back commands, and
 * hands all three to a SendMessageActivity in onViewAttached. The setters only store values, so
 * the activity gets whatever was set when the view attaches.
 */
package com.tellevel.astrachat.views.contact;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ContactSelectionModel;
import unnamed.ExecutableCommand;
import unnamed.Observer;

public class AndroidSendMessageView extends BaseViewPresenter implements SendMessageView {
    private ContactSelectionModel model;
    private ExecutableCommand sendInvitationCommand;
    private ExecutableCommand backCommand;

    @Override
    public void registerObserver(Observer model) {
        // Any observer other than a ContactSelectionModel throws IllegalArgumentException.
        // Otherwise the model is stored and then notified with this presenter.
        if (!(model instanceof ContactSelectionModel)) {
            throw new IllegalArgumentException("model is of wrong type");
        } else {
            this.model = (ContactSelectionModel)model;
            model.onChanged(this);
        }
    }

    @Override
    protected void onViewAttached() {
        // The cast relies on the attached view being the class that getViewClass returns.
        SendMessageActivity activity = (SendMessageActivity)this.view;
        activity.setModel(this.model);
        activity.setBackCommand(this.backCommand);
        activity.setSendInvitationCommand(this.sendInvitationCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return SendMessageActivity.class;
    }

    @Override
    public void setSendInvitationCommand(ExecutableCommand sendInvitationCommand) {
        this.sendInvitationCommand = sendInvitationCommand;
    }

    @Override
    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }
}
