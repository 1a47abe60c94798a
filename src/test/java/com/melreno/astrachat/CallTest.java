package com.melreno.astrachat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppConfig;
import unnamed.CallManager;
import unnamed.ConnectionManager;
import unnamed.LocalizedStrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An encrypted voice call between sybil and trent: placed from the chat, answered on the call screen, audio both ways
 * over ICE on the test addresses (with the server's STUN), muted and unmuted, speaker and earpiece, hung up; the call log.
 * Then a second call, dropped when one side goes silent.
 */
public class CallTest extends CallDriver {
    @Test
    public void encryptedCallAnsweredMutedOnSpeakerAndLogged() throws Exception {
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
        final Map<AudioTrack, Long> lastPlayed = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                played.merge(track, data.length, Integer::sum);
                lastPlayed.put(track, System.currentTimeMillis());
            }
        });
        bothOnline();
        // the two chats under OTR; calls then take their key from it (AppConfig.debugMode: calls encrypted)
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "encrypted".equals(ConnectionManager.getProfile(sybil).getChat(TRENT, sybil, false).getChat().getId().getEncodedMessage())
                        && "encrypted".equals(ConnectionManager.getProfile(trent).getChat(SYBIL, trent, false).getChat().getId().getEncodedMessage());
            }
        });
        AppConfig.debugMode = true;
        List<String> sybilLog = entriesAdded(sybil, TRENT);
        List<String> trentLog = entriesAdded(trent, SYBIL);
        CallManager sybilCalls = placeCallToTrent();
        AppDriver.waitFor(() -> AppDriver.texts(calleeScreen).contains(calleeScreen.getString(R.string.incoming_call)));
        // the candidates trent receives include sybil's address as the server's STUN saw it
        assertTrue(String.valueOf(service.received), service.received.stream().anyMatch(s -> s.contains("type=\"srflx\"")));
        click(calleeScreen, R.id.acceptCall);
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
        // the call's key came over OTR: trent's screen shows the first 8 characters of sybil's key
        AppDriver.waitFor(() -> AppDriver.texts(calleeScreen).contains(
                calleeScreen.getString(R.string.encryption_Key, sybilCalls.getRemoteId().substring(0, 8))));

        // trent mutes: sybil's speaker gets nothing more; unmutes: it plays again
        click(calleeScreen, R.id.muted);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.min(lastPlayed.values()) < System.currentTimeMillis() - 1000;
            }
        });
        final long unmuted = System.currentTimeMillis();
        click(calleeScreen, R.id.unMuted);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.min(lastPlayed.values()) > unmuted;
            }
        });
        // speaker, then earpiece
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        click(calleeScreen, R.id.speaker);
        assertTrue(audio.isSpeakerphoneOn());
        click(calleeScreen, R.id.headphone);
        assertFalse(audio.isSpeakerphoneOn());

        // trent hangs up from the call screen
        click(calleeScreen, R.id.endCall);
        awaitState(callee, 11);
        assertEquals(Arrays.asList(4, 1, 6, 8, 9, 11), callee.seen);
        awaitState(caller, 11);
        assertEquals(Arrays.asList(1, 2, 4, 8, 9, 11), caller.seen);
        // the call log in each chat: outgoing and incoming
        assertTrue(sybilLog.contains(LocalizedStrings.getString("outgoing.call")));
        assertTrue(trentLog.contains(LocalizedStrings.getString("incoming.call")));

        // a second call, answered; then sybil's phone loses its connection (its call ends without a word to trent):
        // trent's side misses two keep-alives (10 s each) and drops the call (10)
        placeCallToTrent();
        click(calleeScreen, R.id.acceptCall);
        awaitState(callee, 9);
        ConnectionManager.getPreferences(sybil).notifyPaused(service, sybil);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return callee.seen.contains(11);
            }
        }, Duration.ZERO, 40);
        assertEquals(Arrays.asList(4, 1, 6, 8, 9, 10, 11), callee.seen);
    }
}
