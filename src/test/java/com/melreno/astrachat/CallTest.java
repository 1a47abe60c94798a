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

/** A voice call between sybil and trent: placed, answered, audio both ways over ICE on the test addresses, hung up. */
public class CallTest extends CallDriver {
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
        assertEquals(Arrays.asList(1, 2, 4, 8, 9), caller.seen);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // two calls' speakers (sybil's and trent's), each given decoded frames: a second of sound or more
                return played.size() == 2 && Collections.min(played.values()) > 16000;
            }
        });
        sybilCalls.hangUp();
        awaitState(callee, 11);
        assertEquals(Arrays.asList(4, 1, 6, 8, 9, 11), callee.seen);
        awaitState(caller, 11);
        assertEquals(Arrays.asList(1, 2, 4, 8, 9, 11), caller.seen);
    }
}
