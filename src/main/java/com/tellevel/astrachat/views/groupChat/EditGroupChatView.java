/*
 * Setter-only contract, extending ObservableState, for the group-edit screen. Four commands here
 * are executable: name change, enabling name editing, contact selection and adding a participant,
 * plus back. The rest take a parameter: name editing, invitations, and chatting with, calling,
 * unblocking or granting admin to a contact.
 */
package com.tellevel.astrachat.views.groupChat;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface EditGroupChatView extends ObservableState {
    void setEditGroupChatNameCommand(ParameterizedCommand command);

    void setChangeGroupChatNameCommand(ExecutableCommand command);

    void setInviteOtherClient(ParameterizedCommand command);

    void setEnableEditGroupChatNameCommand(ExecutableCommand command);

    void setChatContactCommand(ParameterizedCommand command);

    void setSelectContactCommand(ExecutableCommand command);

    void setCallContactCommand(ParameterizedCommand command);

    void setAddNewGroupChatParticipantCommand(ExecutableCommand command);

    void setUnblockContactCommand(ParameterizedCommand command);

    void setBackCommand(ExecutableCommand command);

    void setGrantAdminCommand(ParameterizedCommand command);
}
