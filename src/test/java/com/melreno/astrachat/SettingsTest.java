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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.cache.ObjectStore;
import app.services.RecordStoreProvider;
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
    public void securitySettingsSaveTheDefaultBurnTimerAndTheAutoLockTime() throws Exception {
        Activity roster = startWithAccount();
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
    }

    @Test
    public void supportOpensAChatWithTheSupportContactAddedToTheRoster() throws Exception {
        AppDriver.addAccount("olivia");
        Activity roster = AppDriver.start();
        AppDriver.connectService();
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        settings.findViewById(R.id.settings_support).performClick();
        Activity chat = AppDriver.follow(settings);
        assertEquals(ChatViewActivity.class, chat.getClass());
        assertTrue(AppDriver.texts(chat).toString(), AppDriver.texts(chat).contains("Support"));
        assertTrue(ConnectionManager.getSettings(AppConfig.getInstance().getFirstAccount()).openSession(new Jid(AppConfig.supportJid)) != null);
    }
}
