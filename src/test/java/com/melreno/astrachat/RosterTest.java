package com.melreno.astrachat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import java.util.List;
import com.tellevel.astrachat.views.contact.UpdateContactViewActivity;
import unnamed.Contact;
import unnamed.ContactsManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.tellevel.astrachat.views.contact.AddXMPPContactViewActivity;
import org.robolectric.shadows.ShadowDialog;
import sasl.Jid;
import unnamed.ConnectionManager;

import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.MutableAccount;
import unnamed.SrvRecordLookup;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RosterTest {
    private static final Jid GRACE = new Jid("grace@localhost");

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
    }

    @Test
    public void savedAccountOpensTheRosterAndAddsAContact() throws Exception {
        saveAccount("frank");
        final Activity roster = AppDriver.start();
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        AppDriver.connectService();
        final Account2 frank = AppConfig.getInstance().getAccounts().get(0);
        ConnectionManager.getSettings(frank).removeContact(GRACE); // left by an earlier run, if any
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSettings(frank).openSession(GRACE) == null;
            }
        });

        roster.findViewById(R.id.fab).performClick();
        Activity add = AppDriver.follow(roster);
        assertEquals(AddXMPPContactViewActivity.class, add.getClass());
        EditText jid = add.findViewById(R.id.username_field);
        // the checks: empty, too short, no "@"
        String[] refused = {"", "gra", "grace.localhost"};
        String[] errors = {add.getString(R.string.error_required_username), add.getString(R.string.error_min_character, 3),
                add.getString(R.string.error_required_character, "@")};
        for (int i = 0; i < refused.length; i++) {
            jid.setText(refused[i]);
            add.findViewById(R.id.add_button).performClick();
            assertEquals(errors[i], String.valueOf(jid.getError()));
        }
        jid.setText("grace@localhost");
        ((EditText) add.findViewById(R.id.alias_field)).setText("Grace T7");
        add.findViewById(R.id.add_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity back = AppDriver.follow(add);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.texts(back).contains("Grace T7");
            }
        });
    }

    private static void saveAccount(String name) {
        MutableAccount account = MutableAccount.generateClientId();
        account.setServer("localhost");
        account.setProxy("127.0.0.1");
        account.setUsername(name + "@localhost");
        account.setPassword("secret");
        account.setEnabled(true);
        AppConfig.getInstance().getRoster().saveSession(account);
    }
}
