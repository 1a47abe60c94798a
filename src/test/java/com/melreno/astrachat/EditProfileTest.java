package com.melreno.astrachat;

import android.app.Activity;
import android.widget.EditText;

import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatEditProfileViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ObjectStore;
import app.services.RecordStoreProvider;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Test
    public void theNicknameIsEditedFromTheRosterAndSaved() throws Exception {
        new SettingsTest().hostsOnLoopback();
        Activity roster = SettingsTest.startWithAccount();
        roster.findViewById(R.id.ab_middle_item).performClick();
        Activity edit = AppDriver.follow(roster);
        assertEquals(AstraChatEditProfileViewActivity.class, edit.getClass());

        EditText nickname = edit.findViewById(R.id.nickname);
        nickname.setText("O");
        edit.findViewById(R.id.btnSave).performClick();
        assertNotNull(nickname.getError());
        assertEquals(edit, AppDriver.follow(edit));

        nickname.setText("Olivia T");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(AstraChatRosterViewActivity.class, AppDriver.follow(edit).getClass());
        // what the next start loads holds it
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertEquals("Olivia T", ((AppConfig) store.get("Config")).getRoster().getConversations().get(0).getDisplayName());
    }
}
