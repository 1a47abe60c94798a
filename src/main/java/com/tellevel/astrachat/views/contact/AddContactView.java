/*
 * Declares a view contract that is observable state and receives add and back commands.
 */
package com.tellevel.astrachat.views.contact;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

public interface AddContactView extends ObservableState {
    void setAddCommand(ExecutableCommand addCommand);
    void setBackCommand(ExecutableCommand backCommand);
}
