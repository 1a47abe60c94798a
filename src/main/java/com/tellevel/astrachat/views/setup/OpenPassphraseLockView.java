package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

/** The view contract of the passphrase unlock screen (OpenPassphraseLockPresenter binds it). */
public interface OpenPassphraseLockView extends ObservableState {
    void setBackCommand(ExecutableCommand command);

    void setNextCommand(ParameterizedCommand command);

    void setSwitchToPictureLockCommand(ParameterizedCommand command);
}
