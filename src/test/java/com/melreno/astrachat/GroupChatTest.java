package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.connected;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.groupChat.CreateGroupChatViewActivity;
import com.tellevel.astrachat.views.groupChat.EditGroupChatActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import app.groupchat.Affiliation;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import config.TrustStoreProvider;
import sasl.EncodedPair;
import sasl.IdGenerator;
import sasl.Jid;
import sasl.StanzaEntry;
import sasl.StanzaQueue;
import sasl.XmppConnection;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ChatItemModel;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.DisplayName;
import unnamed.ItemListener;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.SrvRecordLookup;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private Account2 heidi;
    private ItemListener<Contact2> roomListener; // the manager holds its listeners weakly

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
        AppConfig.OTR_ENABLED = false;
        AppConfig.encryptedGroups = false; // plain groups: the OTR-wrapped invite is the OTR issue's
    }

    @Test
    public void aGroupIsCreatedJoinedTalkedInRenamedLeftRejoinedAndDestroyed() throws Exception {
        login();
        final Peer mallory = new Peer("mallory", "peer");
        waitFor(() -> mallory.connected);
        mallory.send("<presence/>");
        Contact malloryAtHeidi = contact(heidi, "mallory@localhost");
        final Map<String, GroupChat> ofHeidi = rooms(heidi);

        CreateGroupChatViewActivity form = openCreateForm(heidi, malloryAtHeidi);
        Menu menu = new RoboMenu(form);
        form.getMenuInflater().inflate(R.menu.new_group_menu, menu);
        form.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.string.label_create).isVisible()); // an empty name is refused
        final String name = "Team " + System.currentTimeMillis();
        ((EditText) form.findViewById(R.id.etGroupName)).setText(name);
        // the default server is conference.<connection host>, here 127.0.0.1: the user types the MUC service
        ((EditText) form.findViewById(R.id.etServer)).setText("conference.localhost");
        form.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.string.label_create).isVisible());
        form.onOptionsItemSelected(new RoboMenuItem(R.string.label_create));
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // back to the roster
        assertEquals(AstraChatRosterViewActivity.class.getName(), back.getComponent().getClassName());

        final GroupChat[] room = new GroupChat[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                room[0] = named(ofHeidi, name);
                return room[0] != null && room[0].getType() == 5; // created (201), configured, members invited
            }
        });
        final Jid jid = room[0].getJid();
        assertEquals("conference.localhost", jid.getDomain());

        // grant the invitee membership from the participant card (groupchat/grantAdminRoute): the server accepts it
        GroupChatParticipant invitee = participant(heidi, jid, "mallory@localhost");
        assertEquals(null, invitee.getAffiliation()); // invited, not yet a member
        route(RouteIds.grantAdminRoute, new ArgsBundle().put("groupchat", room[0]).put("groupchat participant", invitee));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GroupChatParticipant p = participant(heidi, jid, "mallory@localhost");
                return p != null && Affiliation.MEMBER.equals(p.getAffiliation());
            }
        });

        // the invitee gets the invitation, joins and talks with the owner, who writes from the group's chat screen
        waitFor(() -> mallory.got("jabber:x:conference") && mallory.got(jid.toBareJid()));
        mallory.send("<presence to='" + jid.toBareJid() + "/mallory'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        waitFor(() -> mallory.got("110"));
        ChatViewActivity screen = openChat(heidi, room[0]);
        ((EditText) screen.findViewById(R.id.chat_message_compose_field)).setText("hello group");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(() -> mallory.got("hello group"));
        mallory.send("<message to='" + jid.toBareJid() + "' type='groupchat' id='m1'><body>hi heidi</body></message>");
        waitFor(() -> "hi heidi".equals(lastText(heidi, jid)));

        // rename on the edit screen (groupchat/editGroupChatRoute): the new subject reaches the member and the list
        route(RouteIds.editGroupChatRoute, new ArgsBundle().put("contact", ConnectionManager.getSession(heidi).getGroupChat(jid)));
        Activity edit = AppDriver.follow(null);
        assertEquals(EditGroupChatActivity.class, edit.getClass());
        edit.onOptionsItemSelected(new RoboMenuItem(R.string.edit));
        final String renamed = "Renamed " + System.currentTimeMillis();
        ((EditText) edit.findViewById(R.id.etGroupName)).setText(renamed);
        edit.onOptionsItemSelected(new RoboMenuItem(R.string.save));
        waitFor(() -> mallory.got("<subject>" + renamed) && renamed.equals(ConnectionManager.getSession(heidi).getGroupChat(jid).getChatName()));
        AppDriver.follow(edit);

        // leave (groupchat/exitRoute), then rejoin (groupchat/rejoinGroupChatRoute), which opens the group's chat
        route(RouteIds.exitRoute, new ArgsBundle().put("account", heidi).put("contact", room[0]));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 7; // left
            }
        });
        route(RouteIds.rejoinGroupChatRoute, new ArgsBundle().put("account", heidi)
                .put("groupchat", ConnectionManager.getSession(heidi).getGroupChat(jid)));
        assertEquals(ChatViewActivity.class, AppDriver.follow(null).getClass());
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

        // delete (groupchat/deleteRoute): the owner destroys the room; it stays listed as destroyed with its history
        route(RouteIds.deleteRoute, new ArgsBundle().put("account", heidi).put("contact", room[0]));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.getSession(heidi).getGroupChat(jid).getType() == 6;
            }
        });
        waitFor(() -> mallory.got("<destroy")); // the member is told
        mallory.connection.disconnect(1000);
    }

    private static void route(DisplayName name, ArgsBundle args) {
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeGroupChat, name, args));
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
                rooms.put(item.getJid().toBareJid(), (GroupChat) item);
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

    private CreateGroupChatViewActivity openCreateForm(Account2 account, Contact invitee) {
        ArgsBundle args = new ArgsBundle().put("account", account)
                .put("selected contact list", new HashSet<Contact2>(Collections.singleton(invitee)));
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeGroupChat, RouteIds.newGroupChatRoute, args));
        Activity screen = AppDriver.follow(null);
        assertEquals(CreateGroupChatViewActivity.class, screen.getClass());
        return (CreateGroupChatViewActivity) screen;
    }

    private ChatViewActivity openChat(Account2 account, Contact2 contact) {
        ArgsBundle args = new ArgsBundle().put("account", account).put("contact", contact);
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeChat, RouteIds.chatRoute, args));
        Activity screen = AppDriver.follow(null);
        assertEquals(ChatViewActivity.class, screen.getClass());
        return (ChatViewActivity) screen;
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

    private void login() throws Exception {
        AppDriver.start();
        AndroidXMPPService service = Robolectric.buildService(AndroidXMPPService.class).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
        conn.onServiceConnected(new ComponentName(app, AndroidXMPPService.class),
                service.onBind(new Intent(app, AndroidXMPPService.class)));
        heidi = addAccount("heidi");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    // the user accepts the test server's self-signed certificate, then the network comes back
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return connected(heidi);
            }
        });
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
