package app.mapping;

import com.tellevel.astrachat.views.contact.AddContactView;
import com.tellevel.astrachat.views.contact.AndroidAddContactView;
import com.tellevel.astrachat.views.contact.AndroidSendMessageView;
import com.tellevel.astrachat.views.contact.AndroidUpdateContactView;
import com.tellevel.astrachat.views.contact.SendMessageView;
import com.tellevel.astrachat.views.groupChat.CreateGroupChatPresenter;
import com.tellevel.astrachat.views.groupChat.CreateGroupChatView;
import com.tellevel.astrachat.views.groupChat.EditGroupChatPresenter;
import com.tellevel.astrachat.views.groupChat.EditGroupChatView;
import com.tellevel.astrachat.views.groupChat.SelectContactPresenter;
import com.tellevel.astrachat.views.groupChat.SelectContactView;
import com.tellevel.astrachat.views.phonebook.InvitePhonebookPresenter;
import com.tellevel.astrachat.views.reset.ResetActivityBinder;
import com.tellevel.astrachat.views.reset.ResetActivityBinderContract;
import com.tellevel.astrachat.views.roster.RosterEventListener;
import com.tellevel.astrachat.views.roster.RosterRoute;
import com.tellevel.astrachat.views.setup.WelcomePresenter;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatSetupView;
import com.tellevel.astrachat.views.setup.astrachatclient.SetupViewCommands;

import events.SessionListener;

import platform.AndroidPresenter;

import unnamed.CallPresenter;
import unnamed.CallView;
import unnamed.ChatEventListener;
import unnamed.ChatViewListener2;
import unnamed.ChatViewPresenter;
import unnamed.CommandState;

/**
 * The AstraChat view registry: each view interface a presenter asks for, with the binder that opens its activity.
 */
public class ViewClassRegistry extends AndroidPresenter {

    @Override
    public void initView() {
        registerView(ChatEventListener.class, WelcomePresenter.class);
        registerView(SetupViewCommands.class, AstraChatSetupView.class);
        registerView(RosterEventListener.class, RosterRoute.class);
        registerView(ChatViewListener2.class, ChatViewPresenter.class);
        registerView(CallView.class, CallPresenter.class);
        registerView(SendMessageView.class, AndroidSendMessageView.class);
        registerView(CommandState.class, AndroidUpdateContactView.class);
        registerView(AddContactView.class, AndroidAddContactView.class);
        registerView(CreateGroupChatView.class, CreateGroupChatPresenter.class);
        registerView(EditGroupChatView.class, EditGroupChatPresenter.class);
        registerView(SelectContactView.class, SelectContactPresenter.class);
        registerView(SessionListener.class, InvitePhonebookPresenter.class);
        registerView(ResetActivityBinderContract.class, ResetActivityBinder.class);
    }
}
