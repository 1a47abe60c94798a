package com.melreno.astrachat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import org.robolectric.Shadows;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.tellevel.astrachat.views.contact.AddXMPPContactViewActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sasl.Jid;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.ContactsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RosterTest {
    private static final Jid GRACE = new Jid("grace@localhost");
    private static final Jid FRANK = new Jid("frank@localhost");
    private static final Jid ANN = new Jid("ann@localhost");
    private static final Jid BEN = new Jid("ben@localhost");
    private static final String REMOVE_XAVIER = "<iq type='set' id='rm'><query xmlns='jabber:iq:roster'>"
            + "<item jid='xavier@localhost' subscription='remove'/></query></iq>";


    @Test
    public void aContactAddedFromTheScreenIsAskedForItsPresenceAndSeenOnline() throws Exception {
        // ann and ben start as strangers (the server script empties their rosters); ben's app is the second account
        Account2 ann = AppDriver.addAccount("ann");
        Account2 ben = AppDriver.addAccount("ben");
        Activity roster = AppDriver.start();
        AppDriver.RecordingService service = (AppDriver.RecordingService) AppDriver.connectService();
        try {
            roster.findViewById(R.id.fab).performClick();
            Activity add = AppDriver.follow(roster);
            ((EditText) add.findViewById(R.id.username_field)).setText("ben@localhost");
            ((EditText) add.findViewById(R.id.alias_field)).setText("Ben B");
            add.findViewById(R.id.add_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity back = AppDriver.followTo(add, AstraChatRosterViewActivity.class);

            // ann's app asked for ben's presence and his app approved: she sees him online
            AppDriver.waitFor(() -> ConnectionManager.getSettings(ann).openSession(BEN).getPresence().isAvailable());
            AppDriver.waitFor(() -> AppDriver.texts(AppDriver.row(back, R.id.contact_recyclerview, "Ben B"))
                    .contains(back.getString(R.string.label_last_seen_now)));
            // his app asked back: each is the other's contact (12: to and from) in the apps, and both on the server
            AppDriver.waitFor(() -> ConnectionManager.getSettings(ann).openSession(BEN).getPresenceType() == 12
                    && ConnectionManager.getSettings(ben).openSession(ANN).getPresenceType() == 12
                    && service.received.stream().anyMatch(s -> s.contains("subscription=\"both\"") && s.contains("jid=\"ben@localhost\""))
                    && service.received.stream().anyMatch(s -> s.contains("subscription=\"both\"") && s.contains("jid=\"ann@localhost\"")));
        } finally {
            // strangers again (ben's app drops her when she drops him), and the accounts go: AppConfig outlives a test
            ConnectionManager.getSettings(ann).removeContact(BEN);
            AppDriver.waitFor(() -> ConnectionManager.getSettings(ben).openSession(ANN) == null);
            service.onDestroy();
            AppDriver.dropAccount(ann);
            AppDriver.dropAccount(ben);
        }
    }

    @Test
    public void savedAccountOpensTheRosterAndAddsEditsSearchesAndDeletesAContact() throws Exception {
        Account2 xavier = AppDriver.addAccount("xavier"); // his roster on the server is empty: the login loads no item
        final Activity roster = AppDriver.start();
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        // the presence dot: offline, then (the connecting one blinks) online once logged in
        final View dot = roster.findViewById(R.id.ab_presence);
        assertEquals(R.drawable.offline, Shadows.shadowOf(dot.getBackground()).getCreatedFromResId());
        AppDriver.connectService();
        AppDriver.waitFor(() -> Shadows.shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.chat && dot.getAnimation() == null);
        final ContactsManager contacts = ConnectionManager.getSettings(xavier);
        contacts.removeContact(GRACE); // left by a failed run, if any
        AppDriver.waitFor(() -> contacts.openSession(GRACE) == null);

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
        ((EditText) add.findViewById(R.id.alias_field)).setText("Grace new");
        add.findViewById(R.id.add_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity back = AppDriver.followTo(add, AstraChatRosterViewActivity.class);
        AppDriver.waitFor(() -> AppDriver.texts(AppDriver.list(back)).contains("Grace new"));

        // adding her again is refused: already a contact
        back.findViewById(R.id.fab).performClick();
        Activity again = AppDriver.follow(back);
        ((EditText) again.findViewById(R.id.username_field)).setText("grace@localhost");
        again.findViewById(R.id.add_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(again);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(again.getString(R.string.message_addManggaContact_alreadyContact)));

        // the alias of the contact added in this session is edited
        AppDriver.longPress(back, "Grace new").findViewById(R.id.option_edit).performClick();
        Activity edit = AppDriver.follow(back);
        ((EditText) edit.findViewById(R.id.alias)).setText("Grace R7");
        edit.findViewById(R.id.btnSave).performClick();
        final Activity shown = AppDriver.followTo(edit, AstraChatRosterViewActivity.class);
        AppDriver.waitFor(() -> "Grace R7".equals(contacts.openSession(GRACE).getName2())
                && AppDriver.texts(AppDriver.list(shown)).contains("Grace R7"));

        // the Contacts tab's search filters it
        AppDriver.showMenu(shown);
        SearchView search = (SearchView) ((Toolbar) shown.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("zzz", false);
        AppDriver.waitFor(() -> !AppDriver.texts(AppDriver.list(shown)).contains("Grace R7"));
        search.setQuery("r7", false);
        AppDriver.waitFor(() -> AppDriver.texts(AppDriver.list(shown)).contains("Grace R7"));
        search.setQuery("", false);

        // deleted from the contact card: gone from the roster and the server
        AppDriver.longPress(shown, "Grace R7").findViewById(R.id.option_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity last = AppDriver.follow(shown);
        AppDriver.waitFor(() -> contacts.openSession(GRACE) == null && !AppDriver.texts(AppDriver.list(last)).contains("Grace R7"));

        // frank asks for xavier's presence: the app approves, and the server's roster push shows him in the roster
        XmppServiceTest.Peer peer = new XmppServiceTest.Peer("frank", "t7");
        try {
            AppDriver.waitFor(() -> peer.connected);
            peer.send(REMOVE_XAVIER.replace("rm", "rm6")); // left by a failed run, if any
            AppDriver.waitFor(() -> peer.got("id=\"rm6\""));
            peer.send("<presence to='xavier@localhost' type='subscribe'/>");
            AppDriver.waitFor(() -> peer.got("subscription=\"to\" jid=\"xavier@localhost\"")
                    && AppDriver.texts(AppDriver.list(last)).contains("frank"));
            peer.send(REMOVE_XAVIER.replace("rm", "rm7"));
            AppDriver.waitFor(() -> peer.got("id=\"rm7\""));
        } finally {
            peer.connection.disconnect(1000);
        }
        // his cancelled subscription takes him out of the roster again
        AppDriver.waitFor(() -> contacts.openSession(FRANK) == null && !AppDriver.texts(AppDriver.list(last)).contains("frank"));
    }

    @Test
    public void rosterMenuAndTheBatteryPrompt() throws Exception {
        AppDriver.addAccount("xavier"); // the same account in both tests: AppConfig outlives a test
        Activity roster = AppDriver.start();
        // the queued prompt: battery whitelist, "don't show again" ticked, yes: Android's request, never asked again
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(roster.getString(R.string.request_whitelist), ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
        ((CheckBox) prompt.findViewById(R.id.dont_show)).setChecked(true);
        prompt.findViewById(R.id.yes_button).performClick();
        AppDriver.follow(roster);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, AppDriver.outside.remove(0).getAction());
        roster = AppDriver.start();
        assertEquals(prompt, ShadowDialog.getLatestDialog());

        // share the app: a chooser over a text that names the app and where to download it
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.title_share));
        Intent chooser = AppDriver.outside.remove(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("AstraChat") && text.contains(AppConfig.upgradeUrl));

        // refresh the phonebook: READ_CONTACTS granted, then asked to confirm
        Shadows.shadowOf(roster.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.menu_refresh_phonebook));
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains(roster.getString(R.string.message_refresh_phonebook)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the Chats tab's menu: mark all read, confirmed
        ((ViewPager) roster.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.mark_read));
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(roster.getString(R.string.mark_read_all_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(roster);
    }
}
