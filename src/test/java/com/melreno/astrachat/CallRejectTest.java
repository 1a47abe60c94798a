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
import unnamed.ChatItemModel;
import unnamed.ConnectionManager;
import unnamed.LocalizedStrings;
import unnamed.Contact;
import unnamed.IceService;
import unnamed.MutableAccount;
import unnamed.SrvRecordLookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A voice call between sybil and trent: placed, rung, rejected, and its call-log entries. */
public class CallRejectTest extends CallDriver {
    @Test
    public void callPlacedRingsTheOtherSideWhoRejectsIt() throws Exception {
        CallManager sybilCalls = placeCallToTrent();
        CallManager trentCalls = ConnectionManager.getPreferences(trent);
        trentCalls.rejectCall();
        awaitState(caller, 11);
        // caller: initiating (1), asking the other side (2), calling (4), rejected (7), ended (11)
        assertEquals(Arrays.asList(1, 2, 4, 7, 11), caller.seen);
        // callee: ringing (6), rejected (13), ended (11)
        assertEquals(Arrays.asList(4, 1, 6, 13, 11), callee.seen);
        // the call log in each chat (the caller's entry for a declined call is "no answer")
        assertEquals(LocalizedStrings.getString("call.rejected"), lastText(trent, SYBIL));
        assertEquals(LocalizedStrings.getString("call.no.answer"), lastText(sybil, TRENT));
    }
}
