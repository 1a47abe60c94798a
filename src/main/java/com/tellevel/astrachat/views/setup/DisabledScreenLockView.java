package com.tellevel.astrachat.views.setup;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * The "screen lock disabled" notice.
 */
public interface DisabledScreenLockView extends ObservableState {
    void setBackCommand(ExecutableCommand command);
}
