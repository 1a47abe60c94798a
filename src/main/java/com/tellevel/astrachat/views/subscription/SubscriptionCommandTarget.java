/*
 * Lets a subscription view receive the country-code selection command and the cancel command,
 * alongside its observable state.
 */
package com.tellevel.astrachat.views.subscription;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;
import unnamed.ParameterizedCommand;

public interface SubscriptionCommandTarget extends ObservableState {


    void setSelectCountryCodeCommand(ParameterizedCommand selectCountryCodeCommand);
    void setCancelCommand(ExecutableCommand cancelCommand);
}
