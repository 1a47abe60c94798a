/*
 * Contract for a view that takes a send-invitation command and a back command, on top of
 * ObservableState.
 */
package com.tellevel.astrachat.views.contact;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

public interface SendMessageView extends ObservableState {
    void setSendInvitationCommand(ExecutableCommand sendInvitationCommand);

    void setBackCommand(ExecutableCommand backCommand);
}
