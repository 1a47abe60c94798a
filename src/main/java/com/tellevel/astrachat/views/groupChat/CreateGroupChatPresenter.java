/*
 * Keeps a group-creation model and six commands that arrive through setters, and hands them all to
 * the activity when the view attaches. registerObserver accepts only a GroupCreationRequest,
 * stores it and passes this presenter back through the model's onChanged. onViewAttached later
 * copies the stored model and every command onto the activity. So registerObserver and the setters
 * must run before attachment, or the activity receives null for whatever is still unset.
 * getViewClass names the activity type that onViewAttached casts the view to.
 */
package com.tellevel.astrachat.views.groupChat;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import app.groupchat.GroupCreationRequest;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class CreateGroupChatPresenter extends BaseViewPresenter implements CreateGroupChatView {

    /**
     * Package-private and null until registerObserver succeeds; onViewAttached passes it on as is.
     */
    GroupCreationRequest model;

    private ParameterizedCommand groupChatNameCommand;
    private ParameterizedCommand conferenceServerCommand;
    private ExecutableCommand createNewGroupCommand;
    private ExecutableCommand backCommand;
    private ParameterizedCommand participantCommand;
    private ExecutableCommand selectCommand;

    @Override
    protected void onViewAttached() {
        // The cast depends on the view being the class returned by getViewClass; any other
        // ViewContract raises ClassCastException here.
        CreateGroupChatViewActivity activity = (CreateGroupChatViewActivity) view;
        activity.setModel(model);
        activity.setSetGroupChatNameCommand(groupChatNameCommand);
        activity.setSetConferenceServerCommand(conferenceServerCommand);
        activity.setSetParticipantCommand(participantCommand);
        activity.setCreateNewGroupCommand(createNewGroupCommand);
        activity.setBackCommand(backCommand);
        activity.setSelectCommand(selectCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return CreateGroupChatViewActivity.class;
    }

    @Override
    public void registerObserver(Observer observer) {
        // A null observer also fails the instanceof test, so it raises IllegalArgumentException
        // and leaves the stored model unchanged.
        if (!(observer instanceof GroupCreationRequest)) {
            throw new IllegalArgumentException("wrong type of model in" + getClass().getName());
        }
        this.model = (GroupCreationRequest) observer;
        // The model is stored before onChanged is called, so the presenter already holds it during
        // that call.
        model.onChanged(this);
    }

    @Override
    public void setGroupChatNameCommand(ParameterizedCommand command) {
        this.groupChatNameCommand = command;
    }

    @Override
    public void setCreateNewGroupCommand(ExecutableCommand executableCommand) {
        this.createNewGroupCommand = executableCommand;
    }

    @Override
    public void setBackCommand(ExecutableCommand executableCommand) {
        this.backCommand = executableCommand;
    }

    @Override
    public void setConferenceServerCommand(ParameterizedCommand command) {
        this.conferenceServerCommand = command;
    }

    @Override
    public void setParticipantCommand(ParameterizedCommand command) {
        this.participantCommand = command;
    }

    @Override
    public void setSelectCommand(ExecutableCommand executableCommand) {
        this.selectCommand = executableCommand;
    }
}
