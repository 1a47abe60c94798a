package app.mapping;

import com.tellevel.astrachat.views.options.CommandBinder;
import com.tellevel.astrachat.views.options.NotificationSettingsPresenter;
import com.tellevel.astrachat.views.options.NotificationSettingsView;
import com.tellevel.astrachat.views.options.ScreenLockOptionsBinder;
import com.tellevel.astrachat.views.options.ScreenLockView;
import com.tellevel.astrachat.views.options.SettingsPresenter;
import com.tellevel.astrachat.views.options.SecuritySettingsPresenter;
import com.tellevel.astrachat.views.options.SettingsView;
import com.tellevel.astrachat.views.contact.AddContactView;
import com.tellevel.astrachat.views.contact.AndroidAddContactView;
import com.tellevel.astrachat.views.contact.AndroidUpdateContactView;
import com.tellevel.astrachat.views.reset.ResetActivityBinder;
import com.tellevel.astrachat.views.reset.ResetActivityBinderContract;
import com.tellevel.astrachat.views.roster.RosterEventListener;
import com.tellevel.astrachat.views.roster.RosterRoute;
import com.tellevel.astrachat.views.setup.CommandSetter;
import com.tellevel.astrachat.views.setup.DisabledScreenLockBinder;
import com.tellevel.astrachat.views.setup.DisabledScreenLockView;
import com.tellevel.astrachat.views.setup.OpenPassphraseLockPresenter;
import com.tellevel.astrachat.views.setup.OpenPassphraseLockView;
import com.tellevel.astrachat.views.setup.SelectPassphraseLockPresenter;
import com.tellevel.astrachat.views.setup.SelectPassphraseLockView;
import com.tellevel.astrachat.views.setup.WelcomePresenter;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatEditProfileView;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatSetupView;
import com.tellevel.astrachat.views.setup.astrachatclient.SetupViewCommands;

import platform.AndroidPresenter;

import unnamed.CallPresenter;
import unnamed.CallView;
import unnamed.ChatEventListener;
import unnamed.CommandState;

/**
 * The AstraChat view registry: each view interface a presenter asks for, with the binder that opens its activity.
 */
public class ViewClassRegistry extends AndroidPresenter {

    @Override
    public void initView() {
        registerView(com.tellevel.astrachat.views.groupChat.CreateGroupChatView.class, com.tellevel.astrachat.views.groupChat.CreateGroupChatPresenter.class);
        registerView(com.tellevel.astrachat.views.groupChat.EditGroupChatView.class, com.tellevel.astrachat.views.groupChat.EditGroupChatPresenter.class);
        registerView(com.tellevel.astrachat.views.groupChat.SelectContactView.class, com.tellevel.astrachat.views.groupChat.SelectContactPresenter.class);
        registerView(ChatEventListener.class, WelcomePresenter.class);
        registerView(RosterEventListener.class, RosterRoute.class);
        registerView(CallView.class, CallPresenter.class);
        registerView(ResetActivityBinderContract.class, ResetActivityBinder.class);
        registerView(SetupViewCommands.class, AstraChatSetupView.class);
        registerView(SettingsView.class, SettingsPresenter.class);
        registerView(NotificationSettingsView.class, NotificationSettingsPresenter.class);
        registerView(CommandBinder.class, SecuritySettingsPresenter.class);
        registerView(ScreenLockView.class, ScreenLockOptionsBinder.class);
        registerView(SelectPassphraseLockView.class, SelectPassphraseLockPresenter.class);
        registerView(OpenPassphraseLockView.class, OpenPassphraseLockPresenter.class);
        registerView(com.tellevel.astrachat.views.setup.SelectPictureLockView.class, com.tellevel.astrachat.views.setup.SelectPictureLockPresenter.class);
        registerView(com.tellevel.astrachat.views.setup.OpenPictureLockView.class, com.tellevel.astrachat.views.setup.OpenPictureLockPresenter.class);
        registerView(CommandSetter.class, AstraChatEditProfileView.class);
        registerView(com.tellevel.astrachat.views.setup.OpenFingerprintLockView.class, com.tellevel.astrachat.views.setup.OpenFingerprintLockPresenter.class);
        registerView(DisabledScreenLockView.class, DisabledScreenLockBinder.class);
        registerView(unnamed.ChatViewListener2.class, unnamed.ChatViewPresenter.class);
        registerView(AddContactView.class, AndroidAddContactView.class);
        registerView(CommandState.class, AndroidUpdateContactView.class);
        registerView(com.tellevel.astrachat.views.contact.SendMessageView.class, com.tellevel.astrachat.views.contact.AndroidSendMessageView.class);
    }
}
