/*
 * Setter-only contract, on top of ObservableState, through which a presenter receives the three
 * parameterized and three executable commands of the create-group screen.
 */
package com.tellevel.astrachat.views.groupChat;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface CreateGroupChatView extends ObservableState {
    void setGroupChatNameCommand(ParameterizedCommand command);

    void setCreateNewGroupCommand(ExecutableCommand executableCommand);

    void setConferenceServerCommand(ParameterizedCommand command);

    void setBackCommand(ExecutableCommand executableCommand);

    void setParticipantCommand(ParameterizedCommand command);

    void setSelectCommand(ExecutableCommand executableCommand);
}
