package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.connected;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.chat.CallViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AndroidAudioDevice;
import unnamed.ApplicationHost;
import unnamed.AudioEngine;
import unnamed.ServiceContainer;
import unnamed.CallListener;
import unnamed.CallManager;
import unnamed.ChatHistory;
import unnamed.ChatItemModel;
import unnamed.IntListener;
import unnamed.RosterListener;
import unnamed.ConnectionManager;
import unnamed.IceService;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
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
    protected AppDriver.RecordingService service;
    protected ServiceConnection connection;
    protected Account2 sybil;
    protected Account2 trent;
    protected final States caller = new States();
    protected final States callee = new States();
    /** The call screens the app opened: sybil's (placing the call) and trent's (ringing). */
    protected CallViewActivity callerScreen;
    protected CallViewActivity calleeScreen;

    @Before
    public void hostsOnTestAddresses() {
        // the test server's own STUN listener (ejabberd_stun on 127.0.0.1:3478)
        IceService.defaultStunHost = "127.0.0.1";
        IceService.defaultStunPort = 3478;
        ShadowAlarmManager.setAutoSchedule(true);
        // the ringtones (raw resources) play as sounds of a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The service ends and ConnectionManager's per-account managers (static) go, as when the process dies. */
    @After
    public void stopProcess() throws Exception {
        if (service != null) {
            AppDriver.stopProcess(service, connection);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Both accounts online with each other in the roster, and past the call manager's reset at login. */
    protected void bothOnline() throws Exception {
        AppDriver.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        connection = shadowOf(app).getBoundServiceConnections().get(0);
        service = Robolectric.buildService(AppDriver.RecordingService.class).create().startCommand(0, 1).get();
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
        // each app asks for the other's presence and grants the other's request by itself (ContactsManager)
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionManager.getSettings(sybil).getPresenceAddresses(TRENT).isEmpty()
                        && !ConnectionManager.getSettings(trent).getPresenceAddresses(SYBIL).isEmpty();
            }
        });
    }

    /** Sybil calls trent from the chat's menu; trent's phone rings (state 6) and the app opens its call screen. */
    protected CallManager placeCallToTrent() throws Exception {
        caller.seen.clear();
        callee.seen.clear();
        Activity chat = open(sybil, Routes.routeChat, RouteIds.chatRoute, TRENT);
        assertEquals(ChatViewActivity.class, chat.getClass());
        shadowOf(chat).clickMenuItem(R.string.label_call);
        callerScreen = (CallViewActivity) AppDriver.follow(chat);
        awaitState(callee, 6);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Activity ringing = AppDriver.follow(callerScreen);
                calleeScreen = ringing == callerScreen ? null : (CallViewActivity) ringing;
                return calleeScreen != null;
            }
        });
        return ConnectionManager.getPreferences(sybil);
    }

    /** Opens a route of the account's, with a contact, as the app's screens do; returns the screen it opens. */
    protected static Activity open(Account2 account, unnamed.NamedClass route, unnamed.DisplayName id, Jid contact) {
        ArgsBundle args = new ArgsBundle().put("account", account)
                .put("contact", ConnectionManager.getSettings(account).openSession(contact));
        ((ApplicationHost) RuntimeEnvironment.getApplication()).attachRequestState(new RequestState(route, id, args));
        return AppDriver.follow(null);
    }

    /** Taps a button of the screen and runs what it posts. */
    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the entries the chat adds from now on (the call log's among them). */
    protected static List<String> entriesAdded(Account2 account, Jid with) {
        final List<String> added = new CopyOnWriteArrayList<>();
        ConnectionManager.getProfile(account).getChat(with, account, false).getChat().addListener(new RosterListener() {
            public void onRosterRemoved(ChatHistory chat, List<ChatItemModel> items, IntListener done) {
                for (ChatItemModel item : items) {
                    added.add(String.valueOf(item.getEntry().getBodyText()));
                }
            }

            public void onRosterAdded(ChatHistory chat, List<ChatItemModel> items, IntListener done) { }
            public void onRosterUpdated(ChatHistory chat, List<ChatItemModel> items, IntListener done) { }
        });
        return added;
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
