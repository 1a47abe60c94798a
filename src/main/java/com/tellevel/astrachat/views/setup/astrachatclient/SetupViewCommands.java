/*
 * Setters through which a presenter receives the setup screen's commands, on top of the
 * ObservableState contract; AstraChatSetupView implements it and forwards each command to its
 * activity.
 */
package com.tellevel.astrachat.views.setup.astrachatclient;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface SetupViewCommands extends ObservableState {

    void setStartArchiveDateCommand(ParameterizedCommand startArchiveDateCommand);

    void setLoginCommand(ExecutableCommand loginCommand);

    void setSaveCommand(ExecutableCommand saveCommand);

    void setBackCommand(ExecutableCommand backCommand);

    void setAcceptCertificateCommand(ExecutableCommand acceptCertificateCommand);
}
