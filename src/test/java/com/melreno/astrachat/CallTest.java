package com.melreno.astrachat;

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
import unnamed.AccountStatusTracker;
import unnamed.AndroidAudioDevice;
import unnamed.AppConfig;
import unnamed.AudioEngine;
import unnamed.ServiceContainer;
import unnamed.CallListener;
import unnamed.CallManager;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.IceService;
import unnamed.MutableAccount;
import unnamed.SrvRecordLookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice calls between sybil and trent, two accounts of the app on the test server. The call's host candidates are
 * the addresses of the veth pair wlant12a/wlant12b (10.99.0.1/2) that .ci/run makes: IceService skips loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /** What a call manager tells its listener (the call screen's controller in the app). */
    static class States implements CallListener {
        final List<Integer> seen = new CopyOnWriteArrayList<>();
        public void onStateChanged(int state) { seen.add(state); }
        /** The states since the call began: an item-not-found error at login (the privacy list's) reports a reset, 11, first. */
        List<Integer> call() {
            int start = 0;
            while (start < seen.size() && seen.get(start) == 11) {
                start++;
            }
            return seen.subList(start, seen.size());
        }
        public void onParticipantUpdated(Jid participant, String displayName, Account2 from) { }
        public void onParticipantLeft(Jid participant, String displayName, Account2 from) { }
        public void onParticipantAdded(Jid participant, String displayName, Account2 from) { }
    }

    private static final Jid SYBIL = new Jid("sybil@localhost");
    private static final Jid TRENT = new Jid("trent@localhost");
    private AndroidXMPPService service;
    private ServiceConnection connection;
    private Account2 sybil;
    private Account2 trent;
    private final States caller = new States();
    private final States callee = new States();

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

    @Test
    public void callPlacedRingsTheOtherSideWhoRejectsIt() throws Exception {
        CallManager sybilCalls = placeCallToTrent();
        CallManager trentCalls = ConnectionManager.getPreferences(trent);
        trentCalls.rejectCall();
        awaitState(caller, 11);
        // caller: initiating (1), asking the other side (2), calling (4), rejected (7), ended (11)
        assertEquals(Arrays.asList(1, 2, 4, 7, 11), caller.call());
        // callee: ringing (6), rejected (13), ended (11)
        assertEquals(Arrays.asList(4, 1, 6, 13, 11), callee.call());
    }

    @Test
    public void callAnsweredCarriesAudioBothWaysUntilHungUp() throws Exception {
        // each side's microphone gives a 20 ms frame of a tone every 20 ms; what each side plays is counted
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(20);
                for (int i = 0; i < size / 2; i++) {
                    short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
                    buffer[offset + 2 * i] = (byte) sample;
                    buffer[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        final Map<AudioTrack, Integer> played = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                played.merge(track, data.length, Integer::sum);
            }
        });
        CallManager sybilCalls = placeCallToTrent();
        ConnectionManager.getPreferences(trent).confirmCall();
        // both: accepted (8), then connected over ICE (9) with the media running
        awaitState(caller, 9);
        awaitState(callee, 9);
        assertEquals(Arrays.asList(1, 2, 4, 8, 9), caller.call());
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // two calls' speakers (sybil's and trent's), each given decoded frames: a second of sound or more
                return played.size() == 2 && Collections.min(played.values()) > 16000;
            }
        });
        sybilCalls.hangUp();
        awaitState(callee, 11);
        assertEquals(Arrays.asList(4, 1, 6, 8, 9, 11), callee.call());
    }

    // ------------------------------------------------------------------ helpers

    /** Both accounts online with each other in the roster; sybil calls trent, whose phone rings (state 6). */
    private CallManager placeCallToTrent() throws Exception {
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
                return !ConnectionManager.getSettings(sybil).getPresenceAddresses(TRENT).isEmpty();
            }
        });
        CallManager sybilCalls = ConnectionManager.getPreferences(sybil);
        sybilCalls.addListener(caller);
        ConnectionManager.getPreferences(trent).addListener(callee);
        Contact contact = ConnectionManager.getSettings(sybil).openSession(TRENT);
        caller.seen.clear();
        callee.seen.clear();
        sybilCalls.startCall(ConnectionManager.getSettings(sybil).getPresenceAddresses(TRENT), contact);
        awaitState(callee, 6);
        return sybilCalls;
    }

    private static void awaitState(final States listener, final int state) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Integer> seen = listener.seen;
                return !seen.isEmpty() && seen.get(seen.size() - 1) == state;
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
}
