package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.xmpp.account.AccountSetupModel;
import com.tellevel.astrachat.android.os.AndroidTimer;
import config.TrustStoreProvider;
import unnamed.Account2;
import unnamed.AccountListener;
import unnamed.AccountStatusListener;
import unnamed.Contact;
import unnamed.AccountStatusTracker.ConnectionState;
import unnamed.AppConfig;
import unnamed.ServiceContainer;
import unnamed.TimerScheduler;
import unnamed.ConnectionManager;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import sasl.EncodedPair;
import sasl.IdGenerator;
import sasl.Jid;
import sasl.StanzaEntry;
import sasl.StanzaQueue;
import sasl.XmppConnection;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The XMPP jobs against ejabberd on loopback (accounts bob and carol @localhost), through the app's service and managers. */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {
    private final List<Relay> relays = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private final List<Account2> saved = new ArrayList<>();
    private ServiceController<AndroidXMPPService> service;
    private ServiceConnection binding;


    @After
    public void stop() throws Exception {
        for (Peer peer : peers) {
            peer.connection.disconnect(1000);
        }
        if (binding != null) {
            ConnectionManager.removeListener((AccountListener) binding);
        }
        if (service != null) {
            service.destroy();
        }
        // AppConfig's account list and ConnectionManager outlive the test: delete the saved accounts the way
        // the list drops deleted ones (reload), which tells ConnectionManager
        for (Account2 account : saved) {
            AppDriver.dropAccount(account);
        }
        for (Relay relay : relays) {
            relay.close();
        }
    }

    @Test
    public void loginCheckOverTlsOnceTheCertificateIsAccepted() throws Exception {
        KeyStore accepted = TrustStoreProvider.getInstance().getKeyStore(); // the trust store lives as long as the JVM
        for (String alias : Collections.list(accepted.aliases())) {
            accepted.deleteEntry(alias);
        }
        AccountSetupModel model = setup("bob", "secret", 5222, true);
        assertEquals(AccountSetupModel.STATE_NOT_TRUSTED_CERTIFICATE, check(model));
        assertTrue(model.isCertificateRequired());

        // what the setup screen's accept button does: trust the refused chain, then log in again
        TrustStoreProvider.getInstance().checkClientTrusted(model.getCertificates());
        model.resetAndGetFailure();
        assertEquals(AccountSetupModel.STATE_SUCCESS_SETUP_CHAT, check(model));
    }

    @Test
    public void loginCheckWithoutTlsUsesScramThenPlainAndReportsAWrongPassword() throws Exception {
        assertEquals(AccountSetupModel.STATE_SUCCESS_SETUP_CHAT, check(setup("bob", "secret", 5222, false)));

        // a server offering only PLAIN: the relay takes the other mechanisms out of the features
        Relay plainOnly = relay(true);
        assertEquals(AccountSetupModel.STATE_SUCCESS_SETUP_CHAT, check(setup("bob", "secret", plainOnly.port(), false)));
        assertTrue(plainOnly.fromClient().contains("mechanism='PLAIN'"));
        assertEquals(AccountSetupModel.STATE_NOT_AUTHORISED, check(setup("bob", "wrong", plainOnly.port(), false)));
    }

    @Test
    public void boundServiceLogsTheSavedAccountInAndSyncsAContactAddedOnTheServer() throws Exception {
        Account2 bob = bindServiceAndSave(setup("bob", "secret", 5222, false));
        waitFor(() -> ConnectionManager.getCredentials(bob).getState(bob) == ConnectionState.CONNECTED);

        // bob's other device adds carol on the server; the server pushes the item to the app's session
        Peer phone = peer("bob", "phone");
        String item = "<item jid='carol@localhost' name='Carol'><group>Friends</group></item>";
        phone.send("<iq type='set' id='add1'><query xmlns='jabber:iq:roster'>" + item + "</query></iq>");
        waitFor(() -> ConnectionManager.getSettings(bob).openSession(new Jid("carol@localhost")) != null);
        Contact carol = ConnectionManager.getSettings(bob).openSession(new Jid("carol@localhost"));
        assertEquals("Carol", carol.getDisplayName());
        assertEquals("Friends", carol.getGroups()[0]);
        // the app asks carol for her presence; the server's push of her item with the request pending comes back
        waitFor(() -> (ConnectionManager.getSettings(bob).openSession(new Jid("carol@localhost")).getPresenceType() & 1) != 0);
        phone.send("<iq type='set' id='rm1'><query xmlns='jabber:iq:roster'>"
                + "<item jid='carol@localhost' subscription='remove'/></query></iq>");
        waitFor(() -> ConnectionManager.getSettings(bob).openSession(new Jid("carol@localhost")) == null);
    }

    @Test
    public void afterTheSocketDropsTheServiceReconnectsAndResumesTheStream() throws Exception {
        Relay network = relay(false);
        Account2 bob = bindServiceAndSave(setup("bob", "secret", network.port(), false));
        List<ConnectionState> states = watch(bob);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));
        waitFor(() -> network.fromClient().contains("<r xmlns='urn:xmpp:sm:3'/>")); // stream management on
        waitFor(() -> network.fromClient().contains("jabber:iq:privacy")); // the last request after login
        Thread.sleep(500); // nothing left to write: only the reader can see the connection end

        states.clear();
        network.drop();
        waitFor(() -> states.contains(ConnectionState.CONNECTED));
        assertEquals(ConnectionState.DISCONNECTED, states.get(0));
        assertTrue(network.fromClient().contains("<resume xmlns='urn:xmpp:sm:3'"));
        assertTrue(network.fromServer().contains("<resumed"));
    }

    @Test
    public void theKeepAlivePingGoesOutEachHalfHourAndOneLeftUnansweredDropsTheConnection() throws Exception {
        Relay network = relay(false);
        Account2 bob = bindServiceAndSave(setup("bob", "secret", network.port(), false));
        List<ConnectionState> states = watch(bob);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));
        AndroidTimer timer = (AndroidTimer) ServiceContainer.resolve(TimerScheduler.class);

        halfAnHourLater(timer);
        waitFor(() -> network.fromClient().contains("<ping xmlns='urn:xmpp:ping'/>"));
        Thread.sleep(500); // the server's answer
        network.muted = true; // the next ping gets no answer
        halfAnHourLater(timer);
        waitFor(() -> network.fromClient().split("urn:xmpp:ping").length == 3);
        states.clear();
        halfAnHourLater(timer);
        waitFor(() -> states.contains(ConnectionState.DISCONNECTED));
    }

    /** Half an hour passes and the alarm the app's timer set goes off. */
    private static void halfAnHourLater(AndroidTimer timer) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        timer.onReceive(RuntimeEnvironment.getApplication(), new Intent("com.melreno.astrachat.os.AndroidTimer"));
    }

    @Test
    public void aConflictingLoginMakesTheServerCloseTheStreamAndTheServiceLogsBackIn() throws Exception {
        Account2 bob = bindServiceAndSave(setup("bob", "secret", 5222, false));
        List<ConnectionState> states = watch(bob);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));

        states.clear();
        Peer sameResource = new Peer("bob", "astrachat"); // the server replaces the app's session with this one
        peers.add(sameResource);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));
        assertEquals(ConnectionState.DISCONNECTED, states.get(0));
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    /** An AccountSetupModel filled in as the setup screen fills it (manual server 127.0.0.1). */
    private static AccountSetupModel setup(String user, String password, int port, boolean tls) {
        AccountSetupModel model = new AccountSetupModel();
        model.setSettings(MutableAccount.generateClientId());
        model.setUsername(user + "@localhost");
        model.setHost("localhost");
        model.setPassword(password);
        model.setSrvEnabled(true);
        model.setServiceName("127.0.0.1");
        model.setPort(port);
        model.setResourceName("astrachat", -1, -1, false);
        model.setUseTls(tls);
        model.setCertificateSource(TrustStoreProvider.getInstance());
        model.setFailureHandler(new RequestState(Routes.routeSetup, RouteIds.diagnosticSetupRoute, null));
        model.setStorage(new RequestState(Routes.routeSetup, RouteIds.accountSaveRoute, new ArgsBundle()));
        return model;
    }

    /**
     * Hands the app's bound connection the real service (Robolectric creates none), then saves the account the
     * model built, as the setup screen's save route does; returns the saved account.
     */
    private Account2 bindServiceAndSave(AccountSetupModel model) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AndroidXMPPService.class).create().startCommand(0, 1);
        binding = shadowOf(app).getBoundServiceConnections().get(0);
        binding.onServiceConnected(new ComponentName(app, AndroidXMPPService.class),
                service.get().onBind(new Intent(app, AndroidXMPPService.class)));
        MutableAccount account = (MutableAccount) model.save().getOptions().get("account", (Object) null);
        AppConfig.getInstance().getRoster().saveSession(account);
        for (Account2 stored : AppConfig.getInstance().getRoster().getConversations()) {
            if (stored.equals(account)) {
                saved.add(stored);
                return stored;
            }
        }
        throw new AssertionError("account not saved");
    }

    /** The account's connection states, as AccountStatusTracker reports them to a screen. */
    private static List<ConnectionState> watch(Account2 account) {
        final List<ConnectionState> states = new CopyOnWriteArrayList<>();
        statusListener = (changed, state) -> states.add(state);
        ConnectionManager.getCredentials(account).addListener(statusListener);
        return states;
    }

    private static AccountStatusListener statusListener; // the tracker holds listeners weakly

    /** Runs the login check and returns the state it ends in. */
    private static int check(final AccountSetupModel model) throws Exception {
        model.connect();
        waitFor(() -> model.getState() != AccountSetupModel.STATE_LOGGING_IN
                && model.getState() != AccountSetupModel.STATE_SRV_CHECK);
        return model.getState();
    }

    private Peer peer(String user, String resource) throws Exception {
        Peer peer = new Peer(user, resource);
        peers.add(peer);
        waitFor(() -> peer.connected);
        return peer;
    }

    /** The other side: an account logged in with the app's own XmppConnection, keeping what it receives. */
    static final class Peer implements XmppConnection.ConnectionListener {
        final XmppConnection connection = new XmppConnection();
        final List<String> received = new CopyOnWriteArrayList<>();
        volatile boolean connected;
        volatile int error = -1;
        private int ids;

        Peer(String user, String resource) {
            connection.setListener(this);
            connection.setIncomingQueue(new LinkedList<>());
            connection.setOutgoingQueue(new StanzaQueue());
            connection.setIdGenerator(new IdGenerator(resource));
            // (host, port, domain, user@domain, password, resource, tls, compression, non-SASL, TLS factory)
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
        @Override public void connectionFailed(XmppConnection c, int code, String message) { error = code; }
        @Override public void disconnected(XmppConnection c) { connected = false; }
        @Override public void connecting(XmppConnection c) { }
        @Override public void receivedStanza(XmppConnection c, EncodedPair stanza) { received.add(stanza.value); }
        @Override public void outgoingStanzaConfirmedByServer(XmppConnection c, StanzaEntry stanza) { }
        @Override public void outgoingStanzaSent(XmppConnection c, StanzaEntry stanza) { }
        @Override public void resumed(XmppConnection c) { connected = true; }
        @Override public boolean clientVersionCheck(XmppConnection c, int major, int minor) { return true; }
    }

    private Relay relay(boolean plainOnly) throws IOException {
        Relay relay = new Relay(plainOnly);
        relays.add(relay);
        return relay;
    }

    /** A loopback TCP relay to ejabberd that can drop its connections and hide every mechanism but PLAIN. */
    static final class Relay extends Thread {
        private final ServerSocket server = new ServerSocket(0);
        private final boolean plainOnly;
        volatile boolean muted;
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();
        private final StringBuffer fromClient = new StringBuffer();
        private final StringBuffer fromServer = new StringBuffer();

        Relay(boolean plainOnly) throws IOException {
            this.plainOnly = plainOnly;
            setDaemon(true);
            start();
        }

        int port() {
            return server.getLocalPort();
        }

        String fromClient() {
            return fromClient.toString();
        }

        String fromServer() {
            return fromServer.toString();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket client = server.accept();
                    Socket upstream = new Socket("127.0.0.1", 5222);
                    sockets.add(client);
                    sockets.add(upstream);
                    pump(client, upstream, false);
                    pump(upstream, client, plainOnly);
                }
            } catch (IOException closed) {
                // relay closed
            }
        }

        private void pump(final Socket from, final Socket to, final boolean strip) {
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[65536];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (muted && to.getPort() != 5222) {
                            continue;
                        }
                        if (strip) {
                            String text = new String(buffer, 0, n, StandardCharsets.ISO_8859_1)
                                    .replaceAll("<mechanism>(?!PLAIN<)[^<]*</mechanism>", "");
                            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                        } else {
                            (to.getPort() == 5222 ? fromClient : fromServer)
                                    .append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                            out.write(buffer, 0, n);
                        }
                        out.flush();
                    }
                } catch (IOException dropped) {
                    // connection dropped
                }
                closeQuietly(from);
                closeQuietly(to);
            });
            pump.setDaemon(true);
            pump.start();
        }

        /** Drops every connection through the relay, as a lost network does. */
        void drop() {
            for (Socket socket : sockets) {
                closeQuietly(socket);
            }
            sockets.clear();
        }

        private static void closeQuietly(Socket socket) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        void close() throws IOException {
            server.close();
            drop();
        }
    }
}
