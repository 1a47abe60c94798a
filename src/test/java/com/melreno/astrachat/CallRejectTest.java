package com.melreno.astrachat;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.LocalizedStrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Voice calls between sybil and trent that are not answered: one rejected, one left ringing; their call-log entries. */
public class CallRejectTest extends CallDriver {
    @Test
    public void callRejectedThenCallNotAnswered() throws Exception {
        bothOnline();
        List<String> sybilLog = entriesAdded(sybil, TRENT);
        List<String> trentLog = entriesAdded(trent, SYBIL);
        placeCallToTrent();
        click(calleeScreen, R.id.rejectCall);
        awaitState(caller, 11);
        // caller: initiating (1), asking the other side (2), calling (4), rejected (7), ended (11)
        assertEquals(Arrays.asList(1, 2, 4, 7, 11), caller.seen);
        // callee: ringing (6), rejected (13), ended (11)
        assertEquals(Arrays.asList(4, 1, 6, 13, 11), callee.seen);
        // the call log in each chat (the caller's entry for a declined call is "no answer")
        assertTrue(trentLog.contains(LocalizedStrings.getString("call.rejected")));
        assertTrue(sybilLog.contains(LocalizedStrings.getString("call.no.answer")));

        // a call that nobody answers: after 30 s the caller gives up, and the callee has missed it
        sybilLog.clear();
        trentLog.clear();
        placeCallToTrent();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return caller.seen.contains(11) && callee.seen.contains(11);
            }
        }, Duration.ZERO, 45);
        assertEquals(Arrays.asList(1, 2, 4, 7, 11), caller.seen);
        assertEquals(Arrays.asList(4, 1, 6, 11), callee.seen);
        assertTrue(sybilLog.contains(LocalizedStrings.getString("call.no.answer")));
        assertTrue(trentLog.contains(LocalizedStrings.getString("missed.call")));
    }
}
