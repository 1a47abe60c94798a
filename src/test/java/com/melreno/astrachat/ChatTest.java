package com.melreno.astrachat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AccountStatusTracker;
import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ChatItemModel;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.SrvRecordLookup;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Account2 dave;
    private Account2 erin;

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
        AppConfig.OTR_ENABLED = false;
    }

    @Test
    public void textSentFromTheOpenChatIsDeliveredAndAnEmptyOneIsNot() throws Exception {
        login();
        Contact erinAtDave = contact(dave, erin);
        contact(erin, dave);
        final ChatViewActivity screen = openChat(dave, erinAtDave);
        final RecyclerView history = (RecyclerView) screen.findViewById(R.id.lvChatView);
        final EditText compose = (EditText) screen.findViewById(R.id.chat_message_compose_field);

        compose.setText("hello erin");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "hello erin".equals(lastText(erin, dave));
            }
        });
        compose.setText("by the keyboard");
        screen.onEditorAction(compose, EditorInfo.IME_ACTION_SEND, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "by the keyboard".equals(lastText(erin, dave)) && lastFlags(dave, erin) == 2; // delivered
            }
        });
        assertEquals(2, history.getAdapter().getItemCount());

        compose.setText("");
        screen.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals(2, chat(dave, erin).getChat().size());
    }

    private static ChatSession chat(Account2 account, Account2 peer) {
        return ConnectionManager.getProfile(account).getChat(new Jid(peer.getUsername()), account, false);
    }

    private static String lastText(Account2 account, Account2 peer) {
        ChatItemModel last = chat(account, peer).getLastPacket();
        return last == null ? null : last.getEntry().getBodyText();
    }

    private static int lastFlags(Account2 account, Account2 peer) {
        return chat(account, peer).getLastPacket().getFlags();
    }

    private ChatViewActivity openChat(Account2 account, Contact contact) {
        ArgsBundle args = new ArgsBundle().put("account", account).put("contact", contact);
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeChat, RouteIds.chatRoute, args));
        Activity screen = AppDriver.follow(null);
        assertEquals(ChatViewActivity.class, screen.getClass());
        return (ChatViewActivity) screen;
    }

    private static Contact contact(final Account2 account, Account2 other) throws Exception {
        final Jid jid = new Jid(other.getUsername());
        ConnectionManager.getSettings(account).postMessages(jid, other.getDisplayName(), null);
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
        dave = addAccount("dave");
        erin = addAccount("erin");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    // the user accepts the test server's self-signed certificate, then the network comes back
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return connected(dave) && connected(erin);
            }
        });
    }

    private static boolean connected(Account2 account) {
        return ConnectionManager.getCredentials(account).getState(account) == AccountStatusTracker.ConnectionState.CONNECTED;
    }

    private static Account2 addAccount(String name) {
        MutableAccount account = MutableAccount.generateClientId();
        account.setServer("localhost");
        account.setProxy("127.0.0.1");
        account.setUsername(name + "@localhost");
        account.setPassword("secret");
        account.setNickname(name);
        account.setEnabled(true);
        AppConfig.getInstance().getRoster().saveSession(account);
        for (Account2 a : AppConfig.getInstance().getRoster().getGroupConversations()) {
            if (a.getUsername().startsWith(name + "@")) {
                return a;
            }
        }
        throw new AssertionError("account not saved: " + name);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
