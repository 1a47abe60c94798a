package com.melreno.astrachat;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.xmpp.account.AccountSetupModel;
import tasks.TaskCallback;
import unnamed.Account2;
import unnamed.AccountStatusTracker.ConnectionState;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.SrvRecordLookup;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The XMPP jobs against ejabberd on loopback (accounts bob and carol @localhost), through the app's service and managers. */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {
    private final List<Relay> relays = new ArrayList<>();
    private final List<Account2> saved = new ArrayList<>();
    private ServiceController<AndroidXMPPService> service;
    private ServiceConnection binding;

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
    }

    @After
    public void stop() throws IOException {
        if (binding != null) {
            binding.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), AndroidXMPPService.class));
        }
        if (service != null) {
            service.destroy();
        }
        for (Account2 account : saved) {
            new ConnectionManager().accountRemoved(account); // ConnectionManager's accounts outlive the test
        }
        for (Relay relay : relays) {
            relay.close();
        }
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
        model.setStorage(new RequestState(Routes.routeSetup, RouteIds.accountSaveRoute, new ArgsBundle()));
        return model;
    }

    /** Runs the login check and returns the state it ends in. */
    private static int check(final AccountSetupModel model) throws Exception {
        model.connect();
        waitFor(() -> model.getState() != AccountSetupModel.STATE_LOGGING_IN
                && model.getState() != AccountSetupModel.STATE_SRV_CHECK);
        return model.getState();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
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
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();
        private final StringBuffer fromClient = new StringBuffer();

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
                        if (strip) {
                            String text = new String(buffer, 0, n, StandardCharsets.ISO_8859_1)
                                    .replaceAll("<mechanism>(?!PLAIN<)[^<]*</mechanism>", "");
                            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                        } else {
                            if (to.getPort() == 5222) {
                                fromClient.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                            }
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
