package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.AppDriver.addAccount;
import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CompoundButton;
import com.tellevel.astrachat.views.groupChat.SelectContactViewActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import com.tellevel.astrachat.android.os.AndroidTimer;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.groupChat.CreateGroupChatViewActivity;
import com.tellevel.astrachat.views.groupChat.EditGroupChatActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import app.groupchat.Affiliation;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import sasl.EncodedPair;
import sasl.IdGenerator;
import sasl.Jid;
import sasl.StanzaEntry;
import sasl.StanzaQueue;
import sasl.XmppConnection;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ChatItemModel;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ItemListener;
import unnamed.ServiceContainer;
import unnamed.TimerScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private Account2 heidi;
    private ItemListener<Contact2> roomListener, retryListener; // the manager holds its listeners weakly

    @Before
    public void settings() {
        AppConfig.OTR_ENABLED = false;
        AppConfig.encryptedGroups = false; // plain groups: the OTR-wrapped invite is the OTR issue's
    }

    @Test
    public void aGroupIsCreatedJoinedTalkedInRenamedLeftRejoinedAndDestroyed() throws Exception {
        heidi = addAccount("heidi");
        Activity roster = AppDriver.start();
        AppDriver.connectService();
        final Peer mallory = new Peer("mallory", "peer");
        final Peer niaj = new Peer("niaj", "peer");
        waitFor(() -> mallory.connected && niaj.connected);
        mallory.send("<presence/>");
        niaj.send("<presence/>");
        contact(heidi, "mallory@localhost");
        contact(heidi, "niaj@localhost");
        final Map<String, GroupChat> ofHeidi = rooms(heidi);

        // a creation on a server without a MUC service fails; a tap on it in the Groups tab tries it again
        final String failed = "Failed " + System.currentTimeMillis();
        roster = create(roster, failed, "localhost", "niaj");
        waitFor(() -> named(ofHeidi, failed) != null && named(ofHeidi, failed).getType() == 4);
        final List<Integer> states = new CopyOnWriteArrayList<>();
        ConnectionManager.getSession(heidi).addListener(retryListener = new ItemListener<Contact2>() {
            public void onAdded(Contact2 item) { }
            public void onChanged(Contact2 oldItem, Contact2 item) {
                if (item instanceof GroupChat && failed.equals(((GroupChat) item).getChatName())) {
                    states.add(((GroupChat) item).getType());
                }
            }
            public void onRemoved(Contact2 item) { }
            public void onEvent(Object eventType) { }
        });
        AppDriver.row(roster, R.id.group_recyclerview, failed).performClick();
        waitFor(() -> states.contains(0) && states.get(states.size() - 1) == 4);

        // the participants are picked on the select screen: searched, ticked, added
        final String name = "Team " + System.currentTimeMillis();
        roster = create(roster, name, "conference.localhost", "mallory");
        final GroupChat[] room = new GroupChat[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                room[0] = named(ofHeidi, name);
                return room[0] != null && room[0].getType() == 5; // created (201), configured, members invited
            }
        });
        final Jid jid = room[0].getJid();
        assertEquals("conference.localhost", jid.getDomain());

        // the invitation goes through the room, which makes the invitee a member of the members-only room and passes
        // it on, and straight to the invitee (the second, for OTR): the invitee's app joins
        final String fromRoom = "from=\"" + jid.toBareJid() + "\"";
        waitFor(() -> mallory.count(fromRoom, "<invite") == 1 && mallory.count("jabber:x:conference", jid.toBareJid()) == 2);
        mallory.send("<presence to='" + jid.toBareJid() + "/mallory'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        waitFor(() -> mallory.got("110"));

        // the Groups tab's long-press card opens the edit screen (groupchat/editGroupChatRoute), where the owner
        // re-invites the member from its participant card: through the room again
        Activity edit = groupOption(roster, name, R.id.option_edit);
        assertEquals(EditGroupChatActivity.class, edit.getClass());
        AppDriver.row(edit, R.id.gvParticipant, "mallory").performClick();
        AppDriver.follow(edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.option_reinvite).performClick();
        waitFor(() -> mallory.count(fromRoom, "<invite") == 2);

        // add a participant: "+" on the edit screen, picked on the select screen, then confirmed; the new one is invited
        edit = pick(AppDriver.row(edit, R.id.gvParticipant, null), edit, "niaj");
        assertEquals(EditGroupChatActivity.class, edit.getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> niaj.got("jabber:x:conference") && niaj.got(jid.toBareJid()));

        // rename on the edit screen: the new subject reaches the member and the list
        edit.onOptionsItemSelected(new RoboMenuItem(R.string.edit));
        final String renamed = "Renamed " + System.currentTimeMillis();
        ((EditText) edit.findViewById(R.id.etGroupName)).setText(renamed);
        edit.onOptionsItemSelected(new RoboMenuItem(R.string.save));
        waitFor(() -> mallory.got("<subject>" + renamed) && renamed.equals(ConnectionManager.getSession(heidi).getGroupChat(jid).getChatName()));
        AppDriver.follow(edit);

        // the member and the owner talk; the owner writes from the group's chat, opened from its row in the Groups tab
        final Activity tabs = roster;
        waitFor(() -> AppDriver.texts(AppDriver.list(tabs, R.id.group_recyclerview)).contains(renamed));
        AppDriver.row(roster, R.id.group_recyclerview, renamed).performClick();
        ChatViewActivity screen = (ChatViewActivity) AppDriver.follow(roster);
        ((EditText) screen.findViewById(R.id.chat_message_compose_field)).setText("hello group");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(() -> mallory.got("hello group"));
        mallory.send("<message to='" + jid.toBareJid() + "' type='groupchat' id='m1'><body>hi heidi</body></message>");
        waitFor(() -> "hi heidi".equals(lastText(heidi, jid)));
        AppDriver.row(screen, R.id.lvChatView, null); // the timeline, laid out, shows the group's events
        waitFor(() -> AppDriver.texts(screen).contains(screen.getString(R.string.label_you_have_created_group))
                && AppDriver.texts(screen).stream().anyMatch(t -> t.endsWith(screen.getString(R.string.label_has_changed_group_name_to, "", renamed))));
        // the header shows the group by its name, with no last seen and no call; its row, the name and the activity
        waitFor(() -> Collections.singletonList(renamed).equals(AppDriver.texts(screen.findViewById(R.id.toolbar))));
        final List<String> row = Arrays.asList(renamed, roster.getString(R.string.label_last_active_now));
        waitFor(() -> row.equals(AppDriver.texts(AppDriver.row(tabs, R.id.group_recyclerview, renamed))));

        // heidi is invited too: niaj makes a members-only room, configured as the app configures its rooms, names it and
        // invites her as the app does, through the room (which makes her a member) and directly; her app joins
        final Jid ofNiaj = new Jid("niaj" + System.currentTimeMillis() + "@conference.localhost");
        final String niajs = "Niaj's " + System.currentTimeMillis();
        niaj.send("<presence to='" + ofNiaj + "/niaj'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        waitFor(() -> niaj.count("from=\"" + ofNiaj + "/niaj\"", "201") == 1);
        niaj.send("<iq type='set' id='config' to='" + ofNiaj + "'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                + "<field var='muc#roomconfig_membersonly'><value>1</value></field><field var='muc#roomconfig_whois'><value>anyone</value></field>"
                + "<field var='muc#roomconfig_persistentroom'><value>1</value></field></x></query></iq>");
        waitFor(() -> niaj.count("id=\"config\"", "result") == 1);
        niaj.send("<message to='" + ofNiaj + "' type='groupchat'><subject>" + niajs + "</subject></message>");
        niaj.send("<message to='" + ofNiaj + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='heidi@localhost'/></x></message>");
        niaj.send("<message to='heidi@localhost'><x xmlns='jabber:x:conference' jid='" + ofNiaj + "' mode='1'/></message>");
        waitFor(() -> niaj.got("from=\"" + ofNiaj + "/heidi\"")
                && AppDriver.texts(AppDriver.list(tabs, R.id.group_recyclerview)).contains(niajs));

        // the connection drops (another login takes the app's resource) and comes back: the app joins the room again
        final int joins = mallory.count("<presence", jid.toBareJid() + "/heidi");
        final int joined = niaj.count("<presence", ofNiaj + "/heidi");
        String seen = null;
        for (String stanza : mallory.received) {
            seen = seen == null && stanza.contains("jid=\"heidi@localhost/") ? stanza.split("jid=\"heidi@localhost/")[1] : seen;
        }
        final Peer intruder = new Peer("heidi", seen.substring(0, seen.indexOf('"'))); // the app's resource
        waitFor(() -> intruder.connected);
        waitFor(() -> mallory.count("<presence", jid.toBareJid() + "/heidi") == joins + 2); // left, then joined again
        waitFor(() -> ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 5);
        waitFor(() -> niaj.count("<presence", ofNiaj + "/heidi") == joined + 2);

        // the invitee, back, writes in niaj's group, opened from the Groups tab: the text shows once, as her own (on the
        // right), after the room's echo of it; niaj's answer, which the room sends after the echo, shows once the app's
        // history sync (15 s after the login) hands on the texts it held
        AppDriver.row(roster, R.id.group_recyclerview, niajs).performClick();
        final ChatViewActivity invited = (ChatViewActivity) AppDriver.follow(roster);
        ((EditText) invited.findViewById(R.id.chat_message_compose_field)).setText("hello all from heidi");
        invited.findViewById(R.id.btnSend).performClick();
        waitFor(() -> niaj.got("hello all from heidi"));
        niaj.send("<message to='" + ofNiaj + "' type='groupchat'><body>hi heidi from niaj</body></message>");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        ((AndroidTimer) ServiceContainer.resolve(TimerScheduler.class)).onReceive(RuntimeEnvironment.getApplication(), new Intent("com.melreno.astrachat.os.AndroidTimer"));
        waitFor(() -> Collections.singletonList(false).equals(sides(invited, "hi heidi from niaj"))); // on the left
        assertEquals(Collections.singletonList(true), sides(invited, "hello all from heidi"));
        // the room's invitation, which the sync reads back from heidi's archive, is no text of the group
        assertTrue(AppDriver.texts(invited).stream().noneMatch(t -> t.contains(" invites you to the room ")));

        // exit from the Groups tab's card, after its confirmation (groupchat/exitRoute)
        groupOption(roster, renamed, R.id.option_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 7; // left
            }
        });
        // rejoin from the Chats tab's long-press card (groupchat/rejoinGroupChatRoute), which opens the group's chat
        ((ViewPager) roster.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        AppDriver.row(roster, R.id.recent_chat_recycleview, renamed).performLongClick();
        AppDriver.follow(roster);
        ShadowDialog.getLatestDialog().findViewById(R.id.option_rejoin_group).performClick();
        assertEquals(ChatViewActivity.class, AppDriver.follow(roster).getClass());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 5; // in the room again
            }
        });
        // the rejoin reloads the participants from the room's affiliation lists: the server kept the membership
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GroupChatParticipant p = participant(heidi, jid, "mallory@localhost");
                return p != null && Affiliation.MEMBER.equals(p.getAffiliation());
            }
        });

        // delete from the Groups tab's card, after its confirmation (groupchat/deleteRoute): the owner destroys the
        // room; it stays listed as destroyed with its history
        groupOption(roster, renamed, R.id.option_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 6;
            }
        });
        waitFor(() -> mallory.got("<destroy")); // the member is told

        // the group's timeline shows its events
        AppDriver.row(roster, R.id.recent_chat_recycleview, renamed).performClick();
        final Activity timeline = AppDriver.follow(roster);
        for (int event : new int[] {R.string.label_you_have_left_group, R.string.you_have_rejoin_group,
                R.string.label_group_has_been_destroyed}) {
            waitFor(() -> AppDriver.texts(timeline).contains(RuntimeEnvironment.getApplication().getString(event)));
        }
        mallory.connection.disconnect(1000);
        niaj.connection.disconnect(1000);
        intruder.connection.disconnect(1000);
    }

    /** Creates a group from the Groups tab's button: name, server and the participants picked (by search). */
    private static Activity create(Activity roster, String name, String server, String... members) throws Exception {
        ((ViewPager) roster.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        roster.findViewById(R.id.fab).performClick();
        Activity form = AppDriver.follow(roster);
        assertEquals(CreateGroupChatViewActivity.class, form.getClass());
        for (String member : members) {
            form = pick(AppDriver.row(form, R.id.gvParticipant, null), form, member);
        }
        Menu menu = new RoboMenu(form);
        form.getMenuInflater().inflate(R.menu.new_group_menu, menu);
        form.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.string.label_create).isVisible()); // an empty name is refused
        ((EditText) form.findViewById(R.id.etGroupName)).setText(name);
        ((EditText) form.findViewById(R.id.etServer)).setText(server);
        form.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.string.label_create).isVisible());
        form.onOptionsItemSelected(new RoboMenuItem(R.string.label_create));
        Activity back = AppDriver.follow(form);
        assertEquals(AstraChatRosterViewActivity.class, back.getClass());
        ((ViewPager) back.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        return back;
    }

    /** Taps the "+" cell, searches the member on the select screen, ticks and adds it; returns the screen it goes back to. */
    private static Activity pick(View add, Activity from, final String member) throws Exception {
        add.performClick();
        final Activity select = AppDriver.follow(from);
        assertEquals(SelectContactViewActivity.class, select.getClass());
        Menu menu = new RoboMenu(select);
        select.getMenuInflater().inflate(R.menu.select_contact_menu, menu);
        select.onPrepareOptionsMenu(menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery(member, true);
        final String other = member.equals("niaj") ? "mallory" : "niaj"; // filtered out
        waitFor(() -> AppDriver.row(select, R.id.contact_recyclerview, member) != null
                && !AppDriver.texts(select.findViewById(R.id.contact_recyclerview)).contains(other));
        ((CompoundButton) AppDriver.row(select, R.id.contact_recyclerview, member).findViewById(R.id.checkbox)).setChecked(true);
        select.onOptionsItemSelected(new RoboMenuItem(R.string.add));
        return AppDriver.follow(select);
    }

    /** Long-presses the group's row in the roster's Groups tab and picks the option of its card. */
    private static Activity groupOption(Activity roster, String group, int option) throws Exception {
        AppDriver.row(roster, R.id.group_recyclerview, group).performLongClick();
        AppDriver.follow(roster);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return AppDriver.follow(roster);
    }

    /** For each row of the chat screen that shows the text: whether its bubble is on the right (the user's own). */
    private static List<Boolean> sides(Activity screen, String text) throws Exception {
        RecyclerView list = (RecyclerView) AppDriver.row(screen, R.id.lvChatView, null).getParent();
        List<Boolean> sides = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.chat_details);
            if (bubble != null && AppDriver.texts(bubble).contains(text)) {
                sides.add(bubble.getLeft() + bubble.getWidth() / 2 > ((View) bubble.getParent()).getWidth() / 2);
            }
        }
        return sides;
    }

    private static GroupChatParticipant participant(Account2 account, Jid room, String member) {
        for (Contact2 c : ConnectionManager.getSession(account).getContacts(room)) {
            if (member.equals(c.getJid().toBareJid())) {
                return (GroupChatParticipant) c;
            }
        }
        return null;
    }

    /** The group chats the account's room manager reports, newest state by bare room JID. */
    private Map<String, GroupChat> rooms(Account2 account) {
        final Map<String, GroupChat> rooms = new ConcurrentHashMap<>();
        ConnectionManager.getSession(account).addListener(roomListener = new ItemListener<Contact2>() {
            public void onAdded(Contact2 item) {
                onChanged(null, item);
            }
            public void onChanged(Contact2 oldItem, Contact2 item) {
                if (item instanceof GroupChat) {
                    rooms.put(item.getJid().toBareJid(), (GroupChat) item);
                }
            }
            public void onRemoved(Contact2 item) {
                rooms.remove(item.getJid().toBareJid());
            }
            public void onEvent(Object eventType) {
            }
        });
        return rooms;
    }

    private static GroupChat named(Map<String, GroupChat> rooms, String name) {
        for (GroupChat room : rooms.values()) {
            if (name.equals(room.getChatName())) {
                return room;
            }
        }
        return null;
    }

    private static String lastText(Account2 account, Jid room) {
        ChatSession chat = ConnectionManager.getProfile(account).getChat(new Jid(room.toBareJid()), account, false);
        ChatItemModel last = chat == null ? null : chat.getLastPacket();
        return last == null ? null : last.getEntry().getBodyText();
    }

    private static Contact contact(final Account2 account, String other) throws Exception {
        final Jid jid = new Jid(other);
        ConnectionManager.getSettings(account).postMessages(jid, jid.getLocalPart(), null);
        final Contact[] found = new Contact[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = ConnectionManager.getSettings(account).openSession(jid);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The other side, played by the app's own XMPP connection (the app keeps one room store for its accounts). */
    static final class Peer implements XmppConnection.ConnectionListener {
        final XmppConnection connection = new XmppConnection();
        final List<String> received = new CopyOnWriteArrayList<>();
        volatile boolean connected;
        private int ids;

        Peer(String user, String resource) {
            connection.setListener(this);
            connection.setIncomingQueue(new LinkedList<>());
            connection.setOutgoingQueue(new StanzaQueue());
            connection.setIdGenerator(new IdGenerator(resource));
            connection.connect("127.0.0.1", 5222, "localhost", user + "@localhost", "secret", resource,
                    false, false, false, null);
        }

        void send(String stanza) {
            connection.sendStanza("peer" + ids++, stanza, false);
        }

        /** The stanzas received that hold every one of the texts. */
        int count(String... texts) {
            int n = 0;
            for (String stanza : received) {
                boolean all = true;
                for (String text : texts) {
                    all &= stanza.contains(text);
                }
                n += all ? 1 : 0;
            }
            return n;
        }

        boolean got(String text) {
            for (String stanza : received) {
                if (stanza.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        @Override public void connected(XmppConnection c, boolean resumed, String jid) { connected = true; }
        @Override public void connectionFailed(XmppConnection c, int code, String message) { }
        @Override public void disconnected(XmppConnection c) { }
        @Override public void connecting(XmppConnection c) { }
        @Override public void receivedStanza(XmppConnection c, EncodedPair stanza) { received.add(stanza.value); }
        @Override public void outgoingStanzaConfirmedByServer(XmppConnection c, StanzaEntry stanza) { }
        @Override public void outgoingStanzaSent(XmppConnection c, StanzaEntry stanza) { }
        @Override public void resumed(XmppConnection c) { }
        @Override public boolean clientVersionCheck(XmppConnection c, int major, int minor) { return true; }
    }
}
