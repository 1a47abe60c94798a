/*
 * Callback interface that extends ObservableState. It has eighteen numbered onEvent methods that
 * take a ParameterizedCommand, seven onAltEvent methods that take an ExecutableCommand, and
 * onIndexChanged, which takes an int index. None has a default body, so an implementer must
 * provide all twenty-six, along with whatever ObservableState declares.
 */
package com.tellevel.astrachat.views.roster;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface RosterEventListener extends ObservableState {
    void onEvent(ParameterizedCommand action);
    void onAltEvent(ExecutableCommand commandSwitch);
    void onEvent2(ParameterizedCommand action);
    void onAltEvent2(ExecutableCommand commandSwitch);
    void onEvent3(ParameterizedCommand action);
    void onAltEvent3(ExecutableCommand commandSwitch);
    void onEvent4(ParameterizedCommand action);
    void onAltEvent4(ExecutableCommand commandSwitch);
    void onEvent5(ParameterizedCommand action);
    void onAltEvent5(ExecutableCommand commandSwitch);
    void onEvent6(ParameterizedCommand action);
    void onAltEvent6(ExecutableCommand commandSwitch);
    void onEvent7(ParameterizedCommand action);
    void onAltEvent7(ExecutableCommand commandSwitch);
    /**
     * From onEvent8 on, the numbered events have no onAltEvent counterpart.
     */
    void onEvent8(ParameterizedCommand action);
    void onEvent9(ParameterizedCommand action);
    void onEvent10(ParameterizedCommand action);
    void onEvent11(ParameterizedCommand action);
    void onEvent12(ParameterizedCommand action);
    void onEvent13(ParameterizedCommand action);
    void onEvent14(ParameterizedCommand action);
    void onEvent15(ParameterizedCommand action);
    void onEvent16(ParameterizedCommand action);
    void onEvent17(ParameterizedCommand action);
    void onEvent18(ParameterizedCommand action);
    void onIndexChanged(int index);
}
