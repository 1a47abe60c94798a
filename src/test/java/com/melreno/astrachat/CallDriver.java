package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.connected;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AndroidAudioDevice;
import unnamed.AppConfig;
import unnamed.AudioEngine;
import unnamed.ServiceContainer;
import unnamed.CallListener;
import unnamed.CallManager;
import unnamed.ChatItemModel;
import unnamed.ConnectionManager;
import unnamed.LocalizedStrings;
import unnamed.Contact;
import unnamed.IceService;
import unnamed.SrvRecordLookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the call tests share (each job in its own class: a test class runs in its own JVM, and the app's accounts and
 * calls are static). Voice calls between sybil and trent, two accounts of the app on the test server. The call's host candidates are
 * the addresses of the veth pair wlant12a/wlant12b (10.99.0.1/2) that .ci/run makes: IceService skips loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallDriver {
    /** What a call manager tells its listener (the call screen's controller in the app). */
    static class States implements CallListener {
        final List<Integer> seen = new CopyOnWriteArrayList<>();
        public void onStateChanged(int state) { seen.add(state); }

        public void onParticipantUpdated(Jid participant, String displayName, Account2 from) { }
        public void onParticipantLeft(Jid participant, String displayName, Account2 from) { }
        public void onParticipantAdded(Jid participant, String displayName, Account2 from) { }
    }

    protected static final Jid SYBIL = new Jid("sybil@localhost");
    protected static final Jid TRENT = new Jid("trent@localhost");
    protected AndroidXMPPService service;
    protected ServiceConnection connection;
    protected Account2 sybil;
    protected Account2 trent;
    protected final States caller = new States();
    protected final States callee = new States();

    @Before
    public void hostsOnTestAddresses() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
        IceService.defaultStunHost = "10.99.0.1";
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** The service ends and ConnectionManager's per-account managers (static) go, as when the process dies. */
    @After
    @SuppressWarnings("unchecked")
    public void stopProcess() throws Exception {
        if (service != null) {
            service.onDestroy();
            ConnectionManager.removeListener((unnamed.AccountListener) connection);
            Field accounts = ConnectionManager.class.getDeclaredField("accounts");
            accounts.setAccessible(true);
            ((Map<Account2, ?>) accounts.get(null)).clear();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Both accounts online with each other in the roster; sybil calls trent, whose phone rings (state 6). */
    protected CallManager placeCallToTrent() throws Exception {
        AppDriver.start();
        Application app = RuntimeEnvironment.getApplication();
        connection = shadowOf(app).getBoundServiceConnections().get(0);
        service = Robolectric.buildService(AndroidXMPPService.class).create().startCommand(0, 1).get();
        connection.onServiceConnected(new ComponentName(app, AndroidXMPPService.class),
                service.onBind(new Intent(app, AndroidXMPPService.class)));
        // two phones: each account's calls get their own audio device (the app registers one at start)
        ServiceContainer.registerInstance(AudioEngine.class, new AndroidAudioDevice(app));
        sybil = addAccount("sybil");
        ServiceContainer.registerInstance(AudioEngine.class, new AndroidAudioDevice(app));
        trent = addAccount("trent");
        ConnectionManager.getPreferences(sybil).addListener(caller);
        ConnectionManager.getPreferences(trent).addListener(callee);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return connected(sybil) && connected(trent);
            }
        });
        ConnectionManager.getSettings(sybil).postMessages(TRENT, "trent", new ArrayList<String>());
        ConnectionManager.getSettings(trent).postMessages(SYBIL, "sybil", new ArrayList<String>());
        // each asks for the other's presence; the app grants a subscription request by itself (ContactsManager)
        service.send(sybil, "sub-trent", "<presence id='sub-trent' to='trent@localhost' type='subscribe'/>", false);
        service.send(trent, "sub-sybil", "<presence id='sub-sybil' to='sybil@localhost' type='subscribe'/>", false);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // and each side's call manager past the reset that the privacy list's item-not-found error at login makes
                return !ConnectionManager.getSettings(sybil).getPresenceAddresses(TRENT).isEmpty()
                        && caller.seen.contains(11) && callee.seen.contains(11);
            }
        });
        CallManager sybilCalls = ConnectionManager.getPreferences(sybil);
        Contact contact = ConnectionManager.getSettings(sybil).openSession(TRENT);
        caller.seen.clear();
        callee.seen.clear();
        sybilCalls.startCall(ConnectionManager.getSettings(sybil).getPresenceAddresses(TRENT), contact);
        awaitState(callee, 6);
        return sybilCalls;
    }

    /** The text of the chat's last entry (the call log's, when a call has just ended). */
    protected static String lastText(Account2 account, Jid with) {
        ChatItemModel last = ConnectionManager.getProfile(account).getChat(with, account, false).getLastPacket();
        return last == null ? null : String.valueOf(last.getEntry().getBodyText());
    }

    protected static void awaitState(final States listener, final int state) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Integer> seen = listener.seen;
                return !seen.isEmpty() && seen.get(seen.size() - 1) == state;
            }
        });
    }

}
