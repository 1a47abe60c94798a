package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * For screens whose save and back actions are supplied as commands.
 */
public interface CommandSetter extends ObservableState {

    /**
     * Sets the command to execute when save is clicked
     */
    void setSaveCommand(ExecutableCommand command);

    /**
     * Sets the command to execute when back is clicked
     */
    void setBackCommand(ExecutableCommand command);

}
