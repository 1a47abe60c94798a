package com.tellevel.astrachat.views.options;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * Notification settings (the model is app.account.PrivacySettings: notify, vibrate, sound, ringtone).
 */
public interface NotificationSettingsView extends ObservableState {
    void setBackCommand(ExecutableCommand command);
}
