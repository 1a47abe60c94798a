package com.tellevel.astrachat.views.contact;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * Adding a contact by phone number (AddContactViewActivity; model unnamed.PhoneVerificationModel).
 */
public interface AddPhoneContactView extends ObservableState {
    void setAddCommand(ExecutableCommand command);

    void setBackCommand(ExecutableCommand command);

    void setDoneCommand(ExecutableCommand command);
}
