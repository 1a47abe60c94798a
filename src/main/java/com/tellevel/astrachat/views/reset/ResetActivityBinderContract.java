/*
 * Lets a caller hand the reset presenter its wipe command on top of the ObservableState contract.
 */
package com.tellevel.astrachat.views.reset;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

public interface ResetActivityBinderContract extends ObservableState {
    void setWipeCommand(ExecutableCommand wipeCommand);
}
