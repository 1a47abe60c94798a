package com.melreno.astrachat;

import android.app.Activity;
import android.widget.CheckBox;

import com.tellevel.astrachat.views.options.NotificationSettingsViewActivity;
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
import unnamed.MutableAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Saves olivia's account the way the setup form does and starts the app: the roster. */
    static Activity startWithAccount() {
        MutableAccount account = MutableAccount.generateClientId();
        account.setUsername("olivia@localhost");
        account.setPassword("secret");
        account.setServer("127.0.0.1");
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
}
