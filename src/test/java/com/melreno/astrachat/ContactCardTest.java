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
public class ContactCardTest {
    private static final Jid GRACE = new Jid("grace@localhost");

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
    }

    @Test
    public void contactCardEditsTheAliasBlocksUnblocksAndDeletes() throws Exception {
        saveAccount("frank");
        final Activity roster = AppDriver.start();
        AppDriver.connectService();
        final ContactsManager contacts = ConnectionManager.getSettings(AppConfig.getInstance().getAccounts().get(0));
        // grace is frank's contact "Grace T7" on the server (an earlier run may have left her out or renamed)
        Contact left = contacts.openSession(GRACE);
        if (left == null) {
            contacts.postMessages(GRACE, "Grace T7", null);
        } else if (!"Grace T7".equals(left.getName2())) {
            contacts.sendNewContact(left, "Grace T7", null);
        }
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Contact grace = contacts.openSession(GRACE);
                return grace != null && !grace.isPending() && "Grace T7".equals(grace.getName2());
            }
        });

        // the roster menu hides offline contacts (grace is not logged in), then shows them again
        showMenu(roster);
        clickMenu(roster, roster.getString(R.string.label_hide_offline));
        assertFalse(AppDriver.texts(list(roster)).contains("Grace T7"));
        showMenu(roster);
        clickMenu(roster, roster.getString(R.string.label_displayOffline));
        assertTrue(AppDriver.texts(list(roster)).contains("Grace T7"));

        // edit the alias
        longPress(roster, "Grace T7").findViewById(R.id.option_edit).performClick();
        Activity edit = AppDriver.follow(roster);
        assertEquals(UpdateContactViewActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.alias)).setText("Gracie");
        edit.findViewById(R.id.btnSave).performClick();
        final Activity back = AppDriver.follow(edit);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Gracie".equals(contacts.openSession(GRACE).getName2()) && AppDriver.texts(list(back)).contains("Gracie");
            }
        });

        // block (confirmed), then unblock
        longPress(back, "Gracie").findViewById(R.id.option_block).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.openSession(GRACE).isSelected();
            }
        });
        longPress(back, "Gracie").findViewById(R.id.option_unblock).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !contacts.openSession(GRACE).isSelected();
            }
        });

        // delete (confirmed): gone from the roster
        longPress(back, "Gracie").findViewById(R.id.option_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity last = AppDriver.follow(back);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.openSession(GRACE) == null && !AppDriver.texts(last).contains("Gracie");
            }
        });
        // grace stays frank's contact on the server for the next run (the edit above fails on a contact added in the
        // same session: see the report)
        contacts.postMessages(GRACE, "Grace T7", null);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.openSession(GRACE) != null;
            }
        });
    }

    /** Presses the menu key: the app's own menu pops up with the items as the roster prepared them. */
    private static void showMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        AppDriver.follow(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    private static void clickMenu(Activity activity, String title) {
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> found = new ArrayList<>();
        menu.getContentView().findViewsWithText((ArrayList<View>) (List) found, title, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("menu item " + title + " in " + AppDriver.texts(menu.getContentView()), !found.isEmpty());
        ((View) found.get(0).getParent()).performClick();
        AppDriver.follow(activity);
    }

    /** The Contacts tab's list, laid out. */
    private static RecyclerView list(Activity roster) {
        AppDriver.follow(roster);
        RecyclerView list = roster.findViewById(R.id.contact_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the contact's row (shown by its alias) in the Contacts tab and returns the contact card. */
    private static Dialog longPress(Activity roster, String alias) {
        RecyclerView list = list(roster);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.texts(row).contains(alias)) {
                row.performLongClick();
                AppDriver.follow(roster);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + alias + " in " + AppDriver.texts(list));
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
