package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

/** The view contract of the "choose a passphrase lock" screen (SelectPassphraseLockPresenter binds it). */
public interface SelectPassphraseLockView extends ObservableState {

    void setNextCommand(ParameterizedCommand command);

    void setSaveCommand(ExecutableCommand command);

    void setSwitchToPictureLockCommand(ParameterizedCommand command);

    void setBackCommand(ExecutableCommand command);
}
