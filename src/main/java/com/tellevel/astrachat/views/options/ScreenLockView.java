package com.tellevel.astrachat.views.options;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * Choosing the screen lock: passphrase, picture, fingerprint or none.
 */
public interface ScreenLockView extends ObservableState {
    void setBackCommand(ExecutableCommand command);

    void setPassphraseLockCommand(ExecutableCommand command);

    void setPictureLockCommand(ExecutableCommand command);

    void setFingerprintCommand(ExecutableCommand command);

    void setNoLockCommand(ExecutableCommand command);
}
