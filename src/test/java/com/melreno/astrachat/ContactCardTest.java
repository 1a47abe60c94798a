package com.melreno.astrachat;

import android.app.Activity;
import android.app.Dialog;
import com.tellevel.astrachat.views.FullScreenImage;
import android.support.v7.widget.RecyclerView;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import com.tellevel.astrachat.views.IntentFilterHandlerActivity;
import com.tellevel.astrachat.views.contact.SendMessageActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import unnamed.ChatSession;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import unnamed.Account2;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
    private static final Jid GRACE = new Jid("grace@localhost");


    @Test
    public void contactCardEditsTheAliasBlocksUnblocksAndDeletes() throws Exception {
        AppDriver.addAccount("frank");
        final Activity roster = AppDriver.start();
        AppDriver.connectService();
        final ContactsManager contacts = ConnectionManager.getSettings(AppConfig.getInstance().getAccounts().get(0));
        // grace is frank's contact on the server (seeded): removed and added again, so she starts as "Grace T7" with
        // no subscription and unblocked, whatever an earlier run left
        boolean seeded = true;
        try {
            AppDriver.waitFor(() -> contacts.openSession(GRACE) != null);
        } catch (AssertionError e) {
            seeded = false; // left out by a failed run
        }
        if (seeded) {
            contacts.removeContact(GRACE);
            AppDriver.waitFor(() -> contacts.openSession(GRACE) == null);
        }
        contacts.postMessages(GRACE, "Grace T7", null);
        AppDriver.waitFor(() -> contacts.openSession(GRACE) != null && !contacts.openSession(GRACE).isPending()
                && "Grace T7".equals(contacts.openSession(GRACE).getName2()));

        // the roster menu hides offline contacts (grace is not logged in), then shows them again
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.label_hide_offline));
        AppDriver.waitFor(() -> !AppDriver.texts(AppDriver.list(roster)).contains("Grace T7"));
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.label_displayOffline));
        AppDriver.waitFor(() -> AppDriver.texts(AppDriver.list(roster)).contains("Grace T7"));

        // edit the alias
        AppDriver.longPress(roster, "Grace T7").findViewById(R.id.option_edit).performClick();
        Activity edit = AppDriver.follow(roster);
        assertEquals(UpdateContactViewActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.alias)).setText("Gracie");
        edit.findViewById(R.id.btnSave).performClick();
        final Activity back = AppDriver.followTo(edit, AstraChatRosterViewActivity.class);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Gracie".equals(contacts.openSession(GRACE).getName2()) && AppDriver.texts(AppDriver.list(back)).contains("Gracie");
            }
        });

        // grace comes online, and she and frank ask for each other's presence (the app approves hers)
        XmppServiceTest.Peer phone = new XmppServiceTest.Peer("frank", "phone");
        final XmppServiceTest.Peer online = new XmppServiceTest.Peer("grace", "t7");
        try {
            AppDriver.waitFor(() -> phone.connected && online.connected);
            // the phone drops the privacy list an earlier run left: the server holds none, as for a new account
            privacy(phone, "set", "<default/>");
            privacy(phone, "set", "<list name='blocked'/>");
            online.send("<presence><status>at the beach</status></presence>");
            online.send("<presence to='frank@localhost' type='subscribe'/>"); // the app approves
            AppDriver.waitFor(() -> online.got("type=\"subscribed\""));
            phone.send("<presence to='grace@localhost' type='subscribe'/>");
            AppDriver.waitFor(() -> online.got("from=\"frank@localhost\" type=\"subscribe\""));
            online.send("<presence to='frank@localhost' type='subscribed'/>");
            AppDriver.waitFor(() -> contacts.openSession(GRACE).getPresence().isAvailable());

            // her card shows her personal message; its avatar opens full-screen
            Dialog card = AppDriver.longPress(back, "Gracie");
            AppDriver.waitFor(() -> AppDriver.texts(card.getWindow().getDecorView()).contains("at the beach"));
            // (Robolectric's PNG of it is over 400 kB: the app passes it in a file, which needs the storage permission)
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            card.findViewById(R.id.avatar).performClick();
            assertEquals(FullScreenImage.class, AppDriver.follow(back).getClass());
            card.dismiss();

            // block (confirmed): a text shared from another app can't go to her, the picker doesn't offer her
            AppDriver.longPress(back, "Gracie").findViewById(R.id.option_block).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.waitFor(() -> contacts.openSession(GRACE).isSelected());
            assertFalse(AppDriver.texts(AppDriver.list(share("shared T7"))).contains("Gracie"));
            // the server holds her in the account's default list (frank's phone asks it): her messages bounce
            AppDriver.waitFor(() -> privacy(phone, "get", "<list name='blocked'/>").contains("grace@localhost")
                    && privacy(phone, "get", "").contains("<default name=\"blocked\""));
            online.send("<message to='frank@localhost' type='chat'><body>blocked T7</body></message>");
            AppDriver.waitFor(() -> online.got("service-unavailable"));

            // unblock: she is picked (one recipient at most), confirmed, "Sent"
            AppDriver.longPress(back, "Gracie").findViewById(R.id.option_unblock).performClick();
            AppDriver.waitFor(() -> !contacts.openSession(GRACE).isSelected());
            AppDriver.waitFor(() -> !privacy(phone, "get", "<list name='blocked'/>").contains("grace@localhost"));
            online.send("<presence/>");
            AppDriver.waitFor(() -> contacts.openSession(GRACE).getPresence().isAvailable());
            Activity picker = share("shared T7");
            pick(picker, "Gracie");
            assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(picker.getString(R.string.label_share_with_single, "Gracie")));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.follow(picker);
            assertEquals(picker.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
            // the text is in the chat with her (the app offers her OTR first)
            Account2 frank = AppConfig.getInstance().getAccounts().get(0);
            final ChatSession chat = ConnectionManager.getProfile(frank).getChat(GRACE, frank, false);
            AppDriver.waitFor(() -> chat.getLastPacket() != null && "shared T7".equals(chat.getLastPacket().getEntry().getBodyText()));

            // the roster's Chats tab: its search filters the chats
            final Activity chats = back;
            ((ViewPager) chats.findViewById(R.id.view_pager)).setCurrentItem(1);
            chats.invalidateOptionsMenu();
            AppDriver.follow(chats);
            SearchView search = (SearchView) ((Toolbar) chats.findViewById(R.id.toolbar)).getMenu()
                    .findItem(R.id.action_search).getActionView();
            AppDriver.waitFor(() -> AppDriver.texts(AppDriver.list(chats, R.id.recent_chat_recycleview)).contains("Gracie"));
            search.setQuery("zzz", false);
            AppDriver.waitFor(() -> !AppDriver.texts(AppDriver.list(chats, R.id.recent_chat_recycleview)).contains("Gracie"));
            search.setQuery("gra", false);
            AppDriver.waitFor(() -> AppDriver.texts(AppDriver.list(chats, R.id.recent_chat_recycleview)).contains("Gracie"));
            search.setQuery("", false);
            ((ViewPager) chats.findViewById(R.id.view_pager)).setCurrentItem(0);
        } finally {
            phone.connection.disconnect(1000);
            online.connection.disconnect(1000);
        }
        AppDriver.waitFor(() -> !contacts.openSession(GRACE).getPresence().isAvailable());

        // delete (confirmed): gone from the roster
        AppDriver.longPress(back, "Gracie").findViewById(R.id.option_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity last = AppDriver.follow(back);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.openSession(GRACE) == null && !AppDriver.texts(AppDriver.list(last)).contains("Gracie");
            }
        });
        // grace stays frank's contact on the server, as the server script seeds her
        contacts.postMessages(GRACE, "Grace T7", null);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.openSession(GRACE) != null;
            }
        });
    }

    /** Another app shares the text: the app's share target opens its contact picker. */
    private static Activity share(String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return AppDriver.followTo(Robolectric.buildActivity(IntentFilterHandlerActivity.class, send).setup().get(),
                SendMessageActivity.class);
    }

    /** The server's answer to the phone's privacy list request ({@code type} get or set) {@code query}. */
    private static String privacy(XmppServiceTest.Peer phone, String type, String query) throws Exception {
        String id = "privacy" + System.nanoTime();
        phone.send("<iq type='" + type + "' id='" + id + "'><query xmlns='jabber:iq:privacy'>" + query + "</query></iq>");
        AppDriver.waitFor(() -> phone.got(id));
        return phone.received.stream().filter(s -> s.contains(id)).findFirst().get();
    }

    /** Ticks the contact's row in the picker's Contacts tab (once it shows). */
    private static void pick(final Activity picker, final String alias) throws Exception {
        final View[] box = {null};
        AppDriver.waitFor(() -> {
            RecyclerView list = AppDriver.list(picker);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(alias)) {
                    box[0] = box(list.getChildAt(i));
                }
            }
            return box[0] != null;
        });
        box[0].performClick();
        AppDriver.follow(picker);
    }

    private static View box(View view) {
        if (view instanceof CompoundButton) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = box(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
