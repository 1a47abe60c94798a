package com.melreno.astrachat;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.options.NotificationSettingsViewActivity;
import com.tellevel.astrachat.views.options.SecuritySettingsViewActivity;
import com.tellevel.astrachat.views.options.SettingsViewActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import app.cache.ObjectStore;
import app.services.RecordStoreProvider;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.MutableAccount;
import sasl.Jid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AndroidXMPPService service;

    @After
    public void stopTheServiceAndDropTheAccounts() throws Exception { // AppConfig outlives a test: the next starts without
        if (service != null) {
            service.onDestroy(); // logs the account out, as when Android stops the app
        }
        for (Account2 account : new ArrayList<>(AppConfig.getInstance().getAccounts())) {
            AppDriver.dropAccount(account);
        }
    }

    /** Saves olivia's account the way the setup form does and starts the app: the roster. */
    static Activity startWithAccount() {
        MutableAccount account = MutableAccount.generateClientId();
        account.setUsername("olivia@localhost");
        account.setPassword("secret");
        account.setServer("127.0.0.1");
        account.setNickname("Olivia");
        AppConfig.getInstance().getRoster().saveSession(account);
        Activity roster = AppDriver.start();
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        return roster;
    }

    @Test
    public void settingsFromTheRosterMenuSaveTheNotificationSettings() throws Exception {
        Activity roster = startWithAccount();
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        assertEquals(SettingsViewActivity.class, settings.getClass());
        for (int id : new int[] {R.id.settings_edit_account, R.id.settings_security, R.id.settings_notification,
                R.id.settings_invite, R.id.settings_done}) {
            assertTrue(settings.findViewById(id).isEnabled());
        }

        settings.findViewById(R.id.settings_notification).performClick();
        Activity notifications = AppDriver.follow(settings);
        assertEquals(NotificationSettingsViewActivity.class, notifications.getClass());
        CheckBox vibrate = notifications.findViewById(R.id.notification_vibrate);
        assertTrue(vibrate.isChecked());
        vibrate.performClick();
        notifications.onBackPressed();
        settings = AppDriver.follow(notifications);
        assertEquals(SettingsViewActivity.class, settings.getClass());

        // what the next start loads holds it; AndroidNotificationSupport reads vibrate as isShowAvatars
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertFalse(((AppConfig) store.get("Config")).isShowAvatars());
        assertTrue(((AppConfig) store.get("Config")).isShowTimestamps());

        // Save stores the account and goes back to the roster
        settings.findViewById(R.id.settings_save).performClick();
        assertEquals(AstraChatRosterViewActivity.class, AppDriver.follow(settings).getClass());
    }

    @Test
    public void securitySettingsSaveTheDefaultBurnTimerWhichANewChatSendsWithAndTheAutoLockTime() throws Exception {
        AppConfig.OTR_ENABLED = false; // as in the chat tests: the peer speaks no OTR
        Account2 rhea = AppDriver.addAccount("rhea");
        Activity roster = AppDriver.start();
        service = AppDriver.connectService();
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        // no lock is set: the security settings open at once
        settings.findViewById(R.id.settings_security).performClick();
        Activity security = AppDriver.follow(settings);
        assertEquals(SecuritySettingsViewActivity.class, security.getClass());
        ((Spinner) security.findViewById(R.id.burn_timer_option)).setSelection(2); // one minute
        EditText timeout = security.findViewById(R.id.timeout_option);
        timeout.setText("90000");
        timeout.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        security.onBackPressed();
        assertEquals(SettingsViewActivity.class, AppDriver.follow(security).getClass());

        // the burn timer is the account's (a new chat's default, ChatSession.getExpiry), the timeout the config's
        assertEquals(60000L, AppConfig.getInstance().getFirstAccount().getCreatedTime());
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertEquals(90000L, ((AppConfig) store.get("Config")).getPollInterval());

        // quinn asks for her presence and the app approves; a new chat with him sends its text with the burn timer
        XmppServiceTest.Peer quinn = new XmppServiceTest.Peer("quinn", "burn");
        try {
            AppDriver.waitFor(() -> quinn.connected);
            quinn.send("<presence/>");
            quinn.send("<presence to='rhea@localhost' type='subscribe'/>");
            Activity chat = ChatTest.newChat(roster, "qui", rhea);
            String text = "burns in a minute " + System.currentTimeMillis();
            ((EditText) chat.findViewById(R.id.chat_message_compose_field)).setText(text);
            chat.findViewById(R.id.btnSend).performClick();
            AppDriver.waitFor(() -> quinn.received.stream().anyMatch(
                    stanza -> stanza.contains(text) && stanza.contains("jabber:x:expire\" seconds=\"60\"")));
        } finally {
            quinn.connection.disconnect(1000);
        }
    }

    @Test
    public void supportOpensAChatWithTheSupportContactAddedToTheRoster() throws Exception {
        AppDriver.addAccount("olivia");
        Activity roster = AppDriver.start();
        service = AppDriver.connectService();
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        settings.findViewById(R.id.settings_support).performClick();
        Activity chat = AppDriver.follow(settings);
        assertEquals(ChatViewActivity.class, chat.getClass());
        assertTrue(AppDriver.texts(chat).toString(), AppDriver.texts(chat).contains("Support"));
        assertTrue(ConnectionManager.getSettings(AppConfig.getInstance().getFirstAccount()).openSession(new Jid(AppConfig.supportJid)) != null);
    }
}
