/*
 * Setter-only contract, extending ObservableState, for the contact-selection screen's back,
 * add-selected and unblock commands.
 */
package com.tellevel.astrachat.views.groupChat;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface SelectContactView extends ObservableState {
    void setBackCommand(ExecutableCommand command);

    void setUnblockContactCommand(ParameterizedCommand command);

    void setAddSelectedContactCommand(ExecutableCommand executableCommand);
}
