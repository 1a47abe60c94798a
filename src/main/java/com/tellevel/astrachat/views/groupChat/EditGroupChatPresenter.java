/*
 * Holds an existing ChatSession as its model, plus eleven commands for renaming the group, picking
 * and adding participants, acting on a contact and going back, and passes them to the edit
 * activity once it attaches. Each setter only stores its command. registerObserver rejects any
 * model that is not a ChatSession and calls onChanged on the accepted one with this presenter.
 * onViewAttached reads every stored field, so any command set after attachment never reaches the
 * activity from this method.
 */
package com.tellevel.astrachat.views.groupChat;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import app.groupchat.ChatSession;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class EditGroupChatPresenter extends BaseViewPresenter implements EditGroupChatView {

    /**
     * Null until registerObserver accepts a ChatSession; nothing here checks it before it is
     * handed to the activity.
     */
    private ChatSession model;
    private ExecutableCommand backCommand;
    private ExecutableCommand changeGroupChatNameCommand;
    private ExecutableCommand enableEditGroupChatNameCommand;
    private ParameterizedCommand editGroupChatNameCommand;
    private ExecutableCommand selectContactCommand;
    private ExecutableCommand addNewGroupChatParticipantCommand;
    /**
     * Set through setInviteOtherClient and passed on under that same setter name.
     */
    private ParameterizedCommand inviteOtherClient;
    private ParameterizedCommand chatContactCommand;
    private ParameterizedCommand callContactCommand;
    private ParameterizedCommand unblockContactCommand;
    private ParameterizedCommand grantAdminCommand;

    @Override
    public void registerObserver(Observer observer) {
        // Rejects null and every non-ChatSession observer with IllegalArgumentException before
        // anything is stored.
        if (!(observer instanceof ChatSession)) {
            throw new IllegalArgumentException("wrong type of model in" + getClass().getName());
        }
        this.model = (ChatSession) observer;
        model.onChanged(this);
    }

    @Override
    protected void onViewAttached() {
        // Relies on view being an EditGroupChatActivity, matching getViewClass; a different view
        // type fails with ClassCastException.
        EditGroupChatActivity activity = (EditGroupChatActivity) this.view;
        // Model first, then the commands, in the order shown; the activity receives null for
        // anything not yet set.
        activity.setModel(model);
        activity.setChangeGroupChatNameCommand(changeGroupChatNameCommand);
        activity.setEditGroupChatNameCommand(editGroupChatNameCommand);
        activity.setEnableEditGroupChatNameCommand(enableEditGroupChatNameCommand);
        activity.setSelectContactCommand(selectContactCommand);
        activity.setAddNewGroupChatParticipantCommand(addNewGroupChatParticipantCommand);
        activity.setBackCommand(backCommand);
        activity.setInviteOtherClient(inviteOtherClient);
        activity.setChatContactCommand(chatContactCommand);
        activity.setCallContactCommand(callContactCommand);
        activity.setUnblockContactCommand(unblockContactCommand);
        activity.setGrantAdminCommand(grantAdminCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return EditGroupChatActivity.class;
    }

    @Override
    public void setEditGroupChatNameCommand(ParameterizedCommand command) {
        this.editGroupChatNameCommand = command;
    }

    @Override
    public void setChangeGroupChatNameCommand(ExecutableCommand command) {
        this.changeGroupChatNameCommand = command;
    }

    @Override
    public void setEnableEditGroupChatNameCommand(ExecutableCommand command) {
        this.enableEditGroupChatNameCommand = command;
    }

    @Override
    public void setSelectContactCommand(ExecutableCommand command) {
        this.selectContactCommand = command;
    }

    @Override
    public void setAddNewGroupChatParticipantCommand(ExecutableCommand command) {
        this.addNewGroupChatParticipantCommand = command;
    }

    @Override
    public void setBackCommand(ExecutableCommand command) {
        this.backCommand = command;
    }

    @Override
    public void setInviteOtherClient(ParameterizedCommand command) {
        this.inviteOtherClient = command;
    }

    @Override
    public void setChatContactCommand(ParameterizedCommand command) {
        this.chatContactCommand = command;
    }

    @Override
    public void setCallContactCommand(ParameterizedCommand command) {
        this.callContactCommand = command;
    }

    @Override
    public void setUnblockContactCommand(ParameterizedCommand command) {
        this.unblockContactCommand = command;
    }

    @Override
    public void setGrantAdminCommand(ParameterizedCommand command) {
        this.grantAdminCommand = command;
    }
}
