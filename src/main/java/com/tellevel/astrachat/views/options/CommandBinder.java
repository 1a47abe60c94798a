package com.tellevel.astrachat.views.options;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

/**
 * The security settings view: its two actions and two option setters.
 */
public interface CommandBinder extends ObservableState {
    void setSecondaryCommand(ExecutableCommand command);

    void setSecondaryListener(ExecutableCommand command);

    void setPrimaryCommand(ParameterizedCommand command);

    void setPrimaryListener(ParameterizedCommand command);
}
