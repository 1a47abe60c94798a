/*
 * Collects the roster screen's commands and its selected page index as RosterEventListener
 * callbacks publish them, then hands them all to RosterViewActivity when a view attaches.
 * registerObserver accepts only a ChatPresenter, keeps it as the model and calls its onChanged
 * with this binder. Every event handler only stores its argument. A command that arrives after
 * attachment therefore reaches the view only at the next onViewAttached call.
 */
package com.tellevel.astrachat.views.roster;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import presenter.ChatPresenter;

import unnamed.ParameterizedCommand;
import unnamed.ExecutableCommand;
import unnamed.Observer;

public class RosterBinder extends BaseViewPresenter implements RosterEventListener
{
    /**
     * Each command field stays null until its matching listener callback fires, and onViewAttached
     * passes whatever is stored, null included.
     */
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
    /**
     * Last index reported by onIndexChanged; it is zero until a report arrives and is passed to
     * the view on attach.
     */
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

    /**
     * Set by registerObserver and handed to the view in onViewAttached, so registration has to
     * happen first or the view receives null.
     */
    private ChatPresenter model;

    @Override
    public void registerObserver(Observer observer)
    {
        // Any other Observer type is rejected before the field is touched, so a failed
        // registration leaves the previous model in place.
        if (!(observer instanceof ChatPresenter))
        {
            throw new IllegalArgumentException("wrong type of model in " + getClass().getName());
        }

        model = (ChatPresenter)observer;
        model.onChanged(this);
    }

    @Override
    protected void onViewAttached()
    {
        // The cast requires the attached view to be the class returned by getViewClass; any other
        // view type throws ClassCastException here.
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
        // Passes the page index last reported through onIndexChanged.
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
        // Must agree with the cast in onViewAttached.
        return RosterViewActivity.class;
    }

    /**
     * The pairing of numbered handlers to commands is set only by the field each one assigns. For
     * example, onEvent3 fills addContactCommand, while onAltEvent3 fills attachRepositoryCommand.
     */
    @Override
    public void onEvent(ParameterizedCommand command)
    {
        openChatCommand = command;
    }

    @Override
    public void onEvent2(ParameterizedCommand command)
    {
        deleteChatCommand = command;
    }

    @Override
    public void onEvent7(ParameterizedCommand command)
    {
        acceptSubscriptionCommand = command;
    }

    @Override
    public void onEvent8(ParameterizedCommand command)
    {
        updateContactCommand = command;
    }

    @Override
    public void onEvent5(ParameterizedCommand command)
    {
        editProfileCommand = command;
    }

    @Override
    public void onEvent6(ParameterizedCommand command)
    {
        purchaseSubscriptionCommand = command;
    }

    @Override
    public void onEvent4(ParameterizedCommand command)
    {
        deleteContactCommand = command;
    }

    @Override
    public void onEvent9(ParameterizedCommand command)
    {
        cancelSubscriptionCommand = command;
    }

    @Override
    public void onEvent3(ParameterizedCommand command)
    {
        addContactCommand = command;
    }

    @Override
    public void onEvent10(ParameterizedCommand command)
    {
        blockContactCommand = command;
    }

    @Override
    public void onEvent11(ParameterizedCommand command)
    {
        rejectSubscriptionCommand = command;
    }

    @Override
    public void onEvent12(ParameterizedCommand command)
    {
        markReadCommand = command;
    }

    @Override
    public void onEvent13(ParameterizedCommand command)
    {
        callCommand = command;
    }

    @Override
    public void onEvent14(ParameterizedCommand command)
    {
        editGroupchatCommand = command;
    }

    @Override
    public void onEvent15(ParameterizedCommand command)
    {
        deleteGroupchatCommand = command;
    }

    @Override
    public void onEvent16(ParameterizedCommand command)
    {
        exitGroupchatCommand = command;
    }

    @Override
    public void onEvent17(ParameterizedCommand command)
    {
        retryCreateGroupChatCommand = command;
    }

    @Override
    public void onEvent18(ParameterizedCommand command)
    {
        rejoinGroupChatCommand = command;
    }

    /**
     * onAltEvent handlers receive an ExecutableCommand rather than a ParameterizedCommand, and
     * they fill only the ExecutableCommand fields.
     */
    @Override
    public void onAltEvent(ExecutableCommand command)
    {
        newChatCommand = command;
    }

    @Override
    public void onAltEvent2(ExecutableCommand command)
    {
        settingsCommand = command;
    }

    @Override
    public void onAltEvent5(ExecutableCommand command)
    {
        refreshPhonebookCommand = command;
    }

    @Override
    public void onAltEvent4(ExecutableCommand command)
    {
        invitePhonebookCommand = command;
    }

    @Override
    public void onAltEvent3(ExecutableCommand command)
    {
        attachRepositoryCommand = command;
    }

    @Override
    public void onAltEvent6(ExecutableCommand command)
    {
        markReadAllCommand = command;
    }

    @Override
    public void onAltEvent7(ExecutableCommand command)
    {
        newRoomConfigurationCommand = command;
    }

    /**
     * Only records the index; the view sees it at the next onViewAttached.
     */
    @Override
    public void onIndexChanged(int index)
    {
        currentPageIndex = index;
    }

}
