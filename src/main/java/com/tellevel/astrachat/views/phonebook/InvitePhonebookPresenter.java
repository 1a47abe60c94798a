/*
 * Connects an InvitationSession model and two commands to the invite phonebook activity.
 * registerObserver must receive the model, and handleOutbound and handleInbound store the back and
 * send-invitation commands. onViewAttached copies them into the activity, so they must be set
 * before attachment to reach it.
 */
package com.tellevel.astrachat.views.phonebook;

import app.contacts.InvitationSession;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import events.SessionListener;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class InvitePhonebookPresenter extends BaseViewPresenter implements SessionListener {

    private InvitationSession model;
    private ParameterizedCommand sendInvitationCommand;
    private ExecutableCommand backCommand;

    @Override
    public void registerObserver(Observer observer) {
        // Any other observer type is rejected with IllegalArgumentException before this presenter
        // registers through onChanged.
        if (!(observer instanceof InvitationSession)) {
            throw new IllegalArgumentException("model is of wrong type");
        }
        this.model = (InvitationSession) observer;
        observer.onChanged(this);
    }


    @Override
    protected void onViewAttached() {
        InvitePhonebookActivity invitePhonebookActivity = (InvitePhonebookActivity) view;
        invitePhonebookActivity.setModel(model);
        invitePhonebookActivity.setSendInvitationCommand(sendInvitationCommand);
        invitePhonebookActivity.setBackCommand(backCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return InvitePhonebookActivity.class;
    }

    /**
     * The outbound command is back, and the inbound command sends the invitation.
     */
    @Override
    public void handleOutbound(ExecutableCommand exec) {
        backCommand = exec;
    }

    @Override
    public void handleInbound(ParameterizedCommand exec) {
        sendInvitationCommand = exec;
    }
}
