package com.melreno.astrachat;

import android.app.Activity;
import android.widget.EditText;

import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatEditProfileViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import app.cache.ObjectStore;
import app.services.RecordStoreProvider;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Test
    public void theProfileIsEditedFromTheRosterSavedAndPublishedToTheServer() throws Exception {
        AppDriver.addAccount("olivia");
        Activity roster = AppDriver.start();
        AppDriver.connectService();
        roster.findViewById(R.id.ab_middle_item).performClick();
        Activity edit = AppDriver.follow(roster);
        assertEquals(AstraChatEditProfileViewActivity.class, edit.getClass());

        EditText nickname = edit.findViewById(R.id.nickname);
        nickname.setText("O");
        edit.findViewById(R.id.btnSave).performClick();
        assertNotNull(nickname.getError());
        assertEquals(edit, AppDriver.follow(edit));

        final String run = String.valueOf(System.currentTimeMillis() % 100000);
        nickname.setText("Olivia " + run);
        ((EditText) edit.findViewById(R.id.pm_field)).setText("At the beach " + run);
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(AstraChatRosterViewActivity.class, AppDriver.follow(edit).getClass());
        // what the next start loads holds it
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertEquals("Olivia " + run, ((AppConfig) store.get("Config")).getRoster().getConversations().get(0).getDisplayName());

        // the server has it: another session of olivia's reads her vCard and gets her presence
        final XmppServiceTest.Peer other = new XmppServiceTest.Peer("olivia", "check");
        try {
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return other.connected;
                }
            });
            other.send("<presence/>");
            other.send("<iq type='get' id='vc1'><vCard xmlns='vcard-temp'/></iq>");
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return other.got("<NICKNAME>Olivia " + run + "</NICKNAME>") && other.got("At the beach " + run);
                }
            });
        } finally {
            other.connection.disconnect(1000);
        }
    }
}
