/*
 * Provides a Clock whose time is a stored offset plus SystemClock.elapsedRealtime, so later
 * changes to the device wall clock do not move it. The offset starts from the system clock at
 * construction. A background NtpThread replaces it once an SNTP query through SntpClient succeeds,
 * retrying every minute until then.
 */
package com.tellevel.astrachat.android.os;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import time.Clock;

public class AndroidTimeSource implements Clock {
    /** The NTP server asked for the base time; runs and tests point it at this machine. */
    public static String ntpHost = System.getProperty("astrachat.ntp.host", "pool.ntp.org");
    /**
     * Atomic because the NTP thread writes it while callers of now() read it. Example: a wall
     * clock of 1000000 at elapsed 500 gives 999500, so at elapsed 2500 now() returns 1002000.
     */
    private AtomicLong timeOffset;

    public AndroidTimeSource() {
        timeOffset = new AtomicLong(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        Log.d("AndroidTimeSource", "Base time from system clock: " + timeOffset.get());

        new NtpThread(new NtpThread.NtpCallback() {
            @Override
            public void onTimeReceived(long time) {
                timeOffset.set(time - SystemClock.elapsedRealtime());
                Log.d("AndroidTimeSource", "Retrieved NTP time: " + time + " delta: " + (time - System.currentTimeMillis()));
                Log.d("AndroidTimeSource", "Base time from ntp server: " + timeOffset.get());
            }

            @Override
            public void onFailure() {
                Log.d("SntpClient", "Unable to retrieve network time");
            }
        }).start();
    }

    @Override
    public long now() {
        return timeOffset.get() + SystemClock.elapsedRealtime();
    }

    private static class NtpThread extends Thread {
        public interface NtpCallback {
            void onTimeReceived(long time);
            void onFailure();
        }

        private final SntpClient sntpClient = new SntpClient();
        private final NtpCallback callback;

        public NtpThread(NtpCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean retrieved;

            // Each attempt waits at most 2000 ms for a reply, and a failure sleeps 60000 ms before
            // the next try. Only an interrupt during that sleep ends the loop without a time,
            // which leads to onFailure.
            do {
                retrieved = false;

                try {
                    retrieved = sntpClient.requestTime(ntpHost, 2000);
                } catch (Exception e) {
                    // Ignore
                }

                if (!retrieved) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } while (!retrieved);

            if (retrieved)
                callback.onTimeReceived(sntpClient.getNtpTime());
            else
                callback.onFailure();
        }
    }
}
