package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

/**
 * Unlocking with the picture lock.
 */
public interface OpenPictureLockView extends ObservableState {
    void setBackCommand(ExecutableCommand command);

    void setNextCommand(ParameterizedCommand command);
}
