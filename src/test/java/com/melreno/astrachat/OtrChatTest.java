package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.connected;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import app.groupchat.GroupChat;
import app.ui.helpers.StanzaCodec;
import app.ui.helpers.VoipCallHelper;
import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ChatHistory;
import unnamed.ChatItemModel;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.IntListener;
import unnamed.OtrSession;
import unnamed.RosterListener;
import util.StringUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat under OTR between ivan and judy, two accounts of the app on the test server. */
@RunWith(RobolectricTestRunner.class)
public class OtrChatTest {
    private static final Jid IVAN = new Jid("ivan@localhost");
    private static final Jid JUDY = new Jid("judy@localhost");
    private AppDriver.RecordingService service;
    private Activity screen;
    private ServiceConnection connection;
    private Account2 ivan;
    private Account2 judy;

    @Before
    public void settings() {
        AppConfig.OTR_ENABLED = true;
        AppConfig.encryptedGroups = true;
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @After
    public void stopService() throws Exception {
        if (service != null) {
            AppDriver.stopProcess(service, connection);
        }
    }

    @Test
    public void otrChatEachWayRefusesTamperingAndSurvivesRestart() throws Exception {
        startWithContacts();
        ChatSession ivanChat = ConnectionManager.getProfile(ivan).getChat(JUDY, ivan, false);
        ChatSession judyChat = ConnectionManager.getProfile(judy).getChat(IVAN, judy, false);
        awaitEncrypted(service, ivanChat, judyChat, Duration.ZERO);

        // the key each side verified the other's signature with: the app's own signing key (both accounts are in this app)
        byte[] appKey = AppConfig.getInstance().getKeyPair().getPublic().getEncoded();
        assertArrayEquals(appKey, ivanChat.getChat().getId().getContactKeyBytes());
        assertArrayEquals(appKey, judyChat.getChat().getId().getContactKeyBytes());

        // text each way; what the server delivers is an OTR data message, not the text
        service.received.clear();
        ivanChat.sendText("hello judy, under OTR");
        awaitLastText(judyChat, "hello judy, under OTR");
        String wire = dataMessageTo("judy@localhost");
        assertFalse(wire, wire.contains("hello"));
        judyChat.sendText("hi ivan");
        awaitLastText(ivanChat, "hi ivan");

        // a call's session key, wrapped by ivan's OTR session and unwrapped by judy's (CallManager, calls encrypted)
        AppConfig.debugMode = true;
        final OtrSession caller = onEngine(new Callable<OtrSession>() {
            public OtrSession call() {
                return new OtrSession(service, ConnectionManager.getSettings(ivan).openSession(JUDY), ivan);
            }
        });
        assertTrue(caller.otrActive);
        final byte[] callKey = caller.getSessionKey().getEncoded();
        final String wrapped = onEngine(new Callable<String>() {
            public String call() {
                return caller.getFingerprint();
            }
        });
        assertFalse(wrapped.contains(StringUtils.toHex(callKey)));
        OtrSession callee = onEngine(new Callable<OtrSession>() {
            public OtrSession call() {
                OtrSession callee = new OtrSession(service, ConnectionManager.getSettings(judy).openSession(IVAN), judy);
                assertTrue(callee.importSessionKey(wrapped));
                return callee;
            }
        });
        assertArrayEquals(callKey, callee.getSessionKey().getEncoded());
        AppConfig.debugMode = false;

        // a contact with no OTR session: where the app requires OTR, a call to it is refused with the no-OTR message
        Jid nobody = new Jid("nobody@localhost");
        ConnectionManager.getSettings(ivan).postMessages(nobody, "nobody", new ArrayList<String>());
        assertTrue(ConnectionManager.getSettings(ivan).openSession(JUDY).isAvailable());
        Contact withoutOtr = ConnectionManager.getSettings(ivan).openSession(nobody);
        assertFalse(withoutOtr.isAvailable());
        AppConfig.requireAvailable = true;
        VoipCallHelper.startVoipCall(withoutOtr, true, screen);
        AppConfig.requireAvailable = false;
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.message_cant_call_contact_no_otr), message.getText().toString());

        int judyMessages = judyChat.getChat().countAll();
        // that data message with one character changed, then unchanged (a replay), each under a new stanza id: refused
        int at = (wire.indexOf("<body>?OTR:") + wire.indexOf("</body>")) / 2;
        char flipped = wire.charAt(at) == 'A' ? 'B' : 'A';
        deliverToJudy(wire.substring(0, at) + flipped + wire.substring(at + 1), "tampered1");
        deliverToJudy(wire, "replayed1");
        ivanChat.sendText("after the forgeries");
        awaitLastText(judyChat, "after the forgeries");
        assertEquals(judyMessages + 1, judyChat.getChat().countAll());
        // judy's error reply to the forgeries (the replay is under her key of that time, expired since: keys rotate as
        // messages go) has ivan ask for a new exchange, which runs again (a DH commit on the wire)
        awaitEncrypted(service, ivanChat, judyChat, Duration.ZERO);
        assertTrue(onWire("?OTR Error:") && onWire("?OTRv3?") && onWire("?OTR:AAMC"));

        // the OTR state is kept in the securityContext column, encrypted with the app's key
        int ivanKey = ivanChat.getChat().getId().getKeyIndex();
        byte[] stored = storedSecurityContext("judy@localhost");
        assertTrue(stored.length > 0);
        assertFalse(Arrays.equals(ivanChat.getChat().getId().toBytes(), stored));

        restart();
        ivanChat = ConnectionManager.getProfile(ivan).getChat(JUDY, ivan, false);
        judyChat = ConnectionManager.getProfile(judy).getChat(IVAN, judy, false);
        assertEquals("encrypted", ivanChat.getChat().getId().getEncodedMessage());
        assertEquals("encrypted", judyChat.getChat().getId().getEncodedMessage());
        ivanChat.sendText("after restart");
        // the chats hold incoming messages until the history sync, 15 s after login: the clock moves on while waiting
        awaitLastText(judyChat, "after restart", Duration.ofSeconds(1));
        judyChat.sendText("reply after restart");
        awaitLastText(ivanChat, "reply after restart", Duration.ofSeconds(1));
        assertTrue(ivanChat.getChat().getId().getKeyIndex() > ivanKey);
        // once the history sync's answers are in (the archive holds the OTR messages of before the restart), ivan's
        // chat shows each text once and no raw OTR message
        waitFor(() -> service.received.stream().filter(s -> s.contains("<fin xmlns=\"urn:xmpp:mam")).count() >= 2);
        assertEquals(Arrays.asList("hello judy, under OTR", "hi ivan", "after the forgeries", "after restart",
                "reply after restart"), rows(ivanChat));

        // a group of ivan's with judy: its key reaches judy wrapped by their OTR session (MucRoomManager's invitation)
        final Jid room = new Jid("otr" + System.currentTimeMillis() + "@conference.localhost");
        ConnectionManager.getSession(ivan).createGroupChat(room.getLocalPart(), "otr", new LinkedList<Contact2>(
                Collections.singleton(ConnectionManager.getSettings(ivan).openSession(JUDY))), "conference.localhost");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GroupChat mine = ConnectionManager.getSession(ivan).getGroupChat(room);
                GroupChat hers = ConnectionManager.getSession(judy).getGroupChat(room);
                return hers != null && Arrays.equals(mine.getEncryptionKey().getEncoded(), hers.getEncryptionKey().getEncoded());
            }
        });
        String key = StringUtils.encode(ConnectionManager.getSession(ivan).getGroupChat(room).getEncryptionKey().getEncoded());
        for (String stanza : service.received) {
            assertFalse(stanza, stanza.contains(key));
        }
        ConnectionManager.getSession(ivan).deleteGroupChat(room);
    }

    // ------------------------------------------------------------------ helpers

    private void startWithContacts() throws Exception {
        screen = AppDriver.start();
        Application app = RuntimeEnvironment.getApplication();
        connection = shadowOf(app).getBoundServiceConnections().get(0);
        bindNewService();
        ivan = addAccount("ivan");
        judy = addAccount("judy");
        awaitConnected();
        // each has the other in the roster, as after adding a contact
        ConnectionManager.getSettings(ivan).postMessages(JUDY, "judy", new ArrayList<String>());
        ConnectionManager.getSettings(judy).postMessages(IVAN, "ivan", new ArrayList<String>());
    }

    private void bindNewService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AppDriver.RecordingService.class).create().startCommand(0, 1).get();
        connection.onServiceConnected(new ComponentName(app, AndroidXMPPService.class),
                service.onBind(new Intent(app, AndroidXMPPService.class)));
    }

    /** What a process restart leaves: the stored accounts and chats; the service and the managers are new. */
    private void restart() throws Exception {
        AppDriver.stopProcess(service, connection);
        ConnectionManager.loadAccounts(AppConfig.getInstance().getRoster());
        bindNewService();
        awaitConnected();
    }

    private void awaitConnected() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    // the user accepts the test server's self-signed certificate; the network comes back
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return connected(ivan) && connected(judy);
            }
        });
    }

    /** Both sides encrypted, and nothing more received for a second (the exchange is over). */
    static void awaitEncrypted(final AppDriver.RecordingService service, final ChatSession a, final ChatSession b,
            Duration tick) throws Exception {
        final int[] seen = {-1};
        final long[] since = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (service.received.size() != seen[0]) {
                    seen[0] = service.received.size();
                    since[0] = System.currentTimeMillis();
                }
                return "encrypted".equals(a.getChat().getId().getEncodedMessage())
                        && "encrypted".equals(b.getChat().getId().getEncodedMessage())
                        && System.currentTimeMillis() - since[0] > 1000;
            }
        }, tick);
    }

    private static void awaitLastText(ChatSession chat, String text) throws Exception {
        awaitLastText(chat, text, Duration.ZERO);
    }

    private static void awaitLastText(final ChatSession chat, final String text, Duration tick) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = chat.getLastPacket();
                return last != null && text.equals(String.valueOf(last.getEntry().getBodyText()));
            }
        }, tick);
    }

    /** The texts of the chat's rows, as the chat screen's list gets them. */
    private List<String> rows(ChatSession chat) throws Exception {
        final List<String> rows = new ArrayList<>();
        RosterListener list = new RosterListener() {
            public void onRosterAdded(ChatHistory history, List<ChatItemModel> items, IntListener done) {
                for (ChatItemModel item : items) {
                    rows.add(String.valueOf(item.getEntry().getBodyText()));
                }
            }
            public void onRosterUpdated(ChatHistory history, List<ChatItemModel> items, IntListener done) {
            }
            public void onRosterRemoved(ChatHistory history, List<ChatItemModel> items, IntListener done) {
            }
        };
        onEngine(() -> null); // the answers are handled
        chat.dispatch(list);
        onEngine(() -> null);
        chat.dispatchNow(list);
        return rows;
    }

    private static byte[] storedSecurityContext(String contact) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ChatHistory.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT securityContext FROM TableHistory WHERE ContactJID = ?", new String[] {contact})) {
            assertTrue(cursor.moveToFirst());
            return cursor.getBlob(0);
        } finally {
            db.close();
        }
    }

    private boolean onWire(String body) {
        for (String stanza : service.received) {
            if (stanza.startsWith("<message") && stanza.contains("<body>" + body)) {
                return true;
            }
        }
        return false;
    }

    private String dataMessageTo(String to) {
        for (String stanza : service.received) {
            if (stanza.startsWith("<message") && stanza.contains("to=\"" + to) && stanza.contains("<body>?OTR:")) {
                return stanza;
            }
        }
        throw new AssertionError("no OTR data message to " + to + " in " + service.received);
    }

    /** Hands judy's account a stanza as the service does with what the server delivers. */
    private void deliverToJudy(String stanza, String newId) throws Exception {
        final Object packet = StanzaCodec.parseSent(stanza.replaceFirst(" id=\"[^\"]*\"", " id=\"" + newId + "\""));
        service.submit(new Runnable() {
            public void run() {
                ConnectionManager.getProfile(judy).notifyUpdated(service, judy, packet);
            }
        });
    }

    private <T> T onEngine(final Callable<T> task) throws Exception {
        final Object[] result = new Object[2];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        service.submit(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }
}
