package com.tellevel.astrachat.views.roster;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import presenter.ChatPresenter;

import unnamed.ParameterizedCommand;
import unnamed.ExecutableCommand;
import unnamed.Observer;

public class RosterBinder extends BaseViewPresenter implements RosterEventListener
{
    private ExecutableCommand newChatCommand;
    private ParameterizedCommand openChatCommand;
    private ParameterizedCommand callCommand;
    private ParameterizedCommand deleteChatCommand;
    private ParameterizedCommand addContactCommand;
    private ParameterizedCommand deleteContactCommand;
    private ParameterizedCommand blockContactCommand;
    private ParameterizedCommand editProfileCommand;
    private ParameterizedCommand purchaseSubscriptionCommand;
    private ParameterizedCommand updateContactCommand;
    private ExecutableCommand settingsCommand;
    private int currentPageIndex;
    private ExecutableCommand refreshPhonebookCommand;
    private ExecutableCommand invitePhonebookCommand;
    private ParameterizedCommand acceptSubscriptionCommand;
    private ParameterizedCommand cancelSubscriptionCommand;
    private ParameterizedCommand rejectSubscriptionCommand;
    private ParameterizedCommand markReadCommand;
    private ExecutableCommand markReadAllCommand;
    private ExecutableCommand newRoomConfigurationCommand;
    private ParameterizedCommand editGroupchatCommand;
    private ParameterizedCommand deleteGroupchatCommand;
    private ParameterizedCommand exitGroupchatCommand;
    private ParameterizedCommand retryCreateGroupChatCommand;
    private ParameterizedCommand rejoinGroupChatCommand;
    private ExecutableCommand attachRepositoryCommand;

    private ChatPresenter model;

    @Override
    public void registerObserver(Observer observer)
    {
        if (!(observer instanceof ChatPresenter))
        {
            throw new IllegalArgumentException("wrong type of model in " + getClass().getName());
        }

        model = (ChatPresenter)observer;
        model.attachView(this);
    }

    @Override
    protected void onViewAttached()
    {
        RosterViewActivity roster = (RosterViewActivity)view;
        roster.setModel(model);

        roster.setAddContactCommand(addContactCommand);
        roster.setDeleteContactCommand(deleteContactCommand);
        roster.setBlockContactCommand(blockContactCommand);
        roster.setDeleteChatCommand(deleteChatCommand);
        roster.setEditProfileCommand(editProfileCommand);
        roster.setRefreshPhonebookCommand(refreshPhonebookCommand);
        roster.setNewChatCommand(newChatCommand);
        roster.setOpenChatCommand(openChatCommand);
        roster.setCallCommand(callCommand);
        roster.setPurchaseSubscriptionCommand(purchaseSubscriptionCommand);
        roster.setSettingsCommand(settingsCommand);
        roster.setUpdateContactCommand(updateContactCommand);
        roster.setCurrentPageIndex(currentPageIndex);
        roster.setInvitePhonebookCommand(invitePhonebookCommand);
        roster.setAcceptSubscriptionCommand(acceptSubscriptionCommand);
        roster.setCancelSubscriptionCommand(cancelSubscriptionCommand);
        roster.setRejectSubscriptionCommand(rejectSubscriptionCommand);
        roster.setMarkReadCommand(markReadCommand);
        roster.setMarkReadAllCommand(markReadAllCommand);
        roster.setNewRoomConfigurationCommand(newRoomConfigurationCommand);
        roster.setOpenChatCommand(openChatCommand);
        roster.setEditGroupchatCommand(editGroupchatCommand);
        roster.setDeleteChatCommand(deleteChatCommand);
        roster.setDeleteGroupchatCommand(deleteGroupchatCommand);
        roster.setExitGroupchatCommand(exitGroupchatCommand);
        roster.setRetryCreateGroupChatCommand(retryCreateGroupChatCommand);
        roster.setRejoinGroupChatCommand(rejoinGroupChatCommand);
        roster.setAttachRepositoryCommand(attachRepositoryCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass()
    {
        return RosterViewActivity.class;
    }

    @Override
    public void setOpenChatCommand(ParameterizedCommand command)
    {
        openChatCommand = command;
    }

    @Override
    public void setDeleteChatCommand(ParameterizedCommand command)
    {
        deleteChatCommand = command;
    }

    @Override
    public void setAddContactCommand(ParameterizedCommand command)
    {
        addContactCommand = command;
    }

    @Override
    public void setUpdateContactCommand(ParameterizedCommand command)
    {
        updateContactCommand = command;
    }

    @Override
    public void setEditProfileCommand(ParameterizedCommand command)
    {
        editProfileCommand = command;
    }

    @Override
    public void setPurchaseSubscriptionCommand(ParameterizedCommand command)
    {
        purchaseSubscriptionCommand = command;
    }

    @Override
    public void setDeleteContactCommand(ParameterizedCommand command)
    {
        deleteContactCommand = command;
    }

    @Override
    public void setBlockContactCommand(ParameterizedCommand command)
    {
        blockContactCommand = command;
    }

    @Override
    public void setAcceptSubscriptionCommand(ParameterizedCommand command)
    {
        acceptSubscriptionCommand = command;
    }

    @Override
    public void setCancelSubscriptionCommand(ParameterizedCommand command)
    {
        cancelSubscriptionCommand = command;
    }

    @Override
    public void setRejectSubscriptionCommand(ParameterizedCommand command)
    {
        rejectSubscriptionCommand = command;
    }

    @Override
    public void setMarkReadCommand(ParameterizedCommand command)
    {
        markReadCommand = command;
    }

    @Override
    public void setCallCommand(ParameterizedCommand command)
    {
        callCommand = command;
    }

    @Override
    public void setEditGroupchatCommand(ParameterizedCommand command)
    {
        editGroupchatCommand = command;
    }

    @Override
    public void setDeleteGroupchatCommand(ParameterizedCommand command)
    {
        deleteGroupchatCommand = command;
    }

    @Override
    public void setExitGroupchatCommand(ParameterizedCommand command)
    {
        exitGroupchatCommand = command;
    }

    @Override
    public void setRetryCreateGroupChatCommand(ParameterizedCommand command)
    {
        retryCreateGroupChatCommand = command;
    }

    @Override
    public void setRejoinGroupChatCommand(ParameterizedCommand command)
    {
        rejoinGroupChatCommand = command;
    }

    @Override
    public void setNewChatCommand(ExecutableCommand command)
    {
        newChatCommand = command;
    }

    @Override
    public void setSettingsCommand(ExecutableCommand command)
    {
        settingsCommand = command;
    }

    @Override
    public void setRefreshPhonebookCommand(ExecutableCommand command)
    {
        refreshPhonebookCommand = command;
    }

    @Override
    public void setInvitePhonebookCommand(ExecutableCommand command)
    {
        invitePhonebookCommand = command;
    }

    @Override
    public void setAttachRepositoryCommand(ExecutableCommand command)
    {
        attachRepositoryCommand = command;
    }

    @Override
    public void setMarkReadAllCommand(ExecutableCommand command)
    {
        markReadAllCommand = command;
    }

    @Override
    public void setNewRoomConfigurationCommand(ExecutableCommand command)
    {
        newRoomConfigurationCommand = command;
    }

    @Override
    public void onIndexChanged(int index)
    {
        currentPageIndex = index;
    }

}
