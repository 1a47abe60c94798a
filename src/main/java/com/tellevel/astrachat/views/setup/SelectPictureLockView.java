package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

/**
 * Setting a picture lock: pick the picture, tap the points, confirm them and save.
 */
public interface SelectPictureLockView extends ObservableState {
    void setSaveCommand(ExecutableCommand command);

    void setBackCommand(ExecutableCommand command);

    void setResetPictureLockCommand(ExecutableCommand command);

    void setPictureLockCommand(ParameterizedCommand command);

    void setConfirmPictureLockCommand(ParameterizedCommand command);

    void setSetImagePathCommand(ParameterizedCommand command);
}
