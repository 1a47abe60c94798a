package com.tellevel.astrachat.views.options;

import unnamed.ExecutableCommand;
import unnamed.ObservableState;

/**
 * The settings view (preferences index).
 */
public interface SettingsView extends ObservableState {
    void setInviteFriendCommand(ExecutableCommand command);

    void setNotificationSettingCommand(ExecutableCommand command);

    void setSaveCommand(ExecutableCommand command);

    void setResetCommand(ExecutableCommand command);

    void setChatSupportCommand(ExecutableCommand command);

    void setBackCommand(ExecutableCommand command);

    void setSecurityOptionCommand(ExecutableCommand command);

    void setEditAccountCommand(ExecutableCommand command);

    void setSetImagePathCommand(ExecutableCommand command);
}
