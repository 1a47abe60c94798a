/*
 * Schedules one-shot and repeating Runnables with wake-up alarms on the elapsed-realtime clock.
 * All instances share a static queue ordered by run time, guarded by synchronizing on it, along
 * with the armed alarm time and one worker thread. setOnce and setRepeating insert a task and
 * re-arm the alarm when the task is earlier. The alarm broadcast reaches onReceive, which hands
 * every due task to the worker, re-queues repeating ones and arms the alarm for the next pending
 * task.
 */
package com.tellevel.astrachat.android.os;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import unnamed.TimerScheduler;

/**
 * Timer implementation for Android
 */
public class AndroidTimer extends BroadcastReceiver implements TimerScheduler {
    /**
     * The timer field records which instance scheduled the task so cancel can find it; an
     * intervalMillis of 0 marks a one-shot task.
     */
    public static class ScheduledTask {
        public final TimerScheduler timer;
        public final Runnable task;
        public final long runAtMillis;
        public final int intervalMillis;

        public ScheduledTask(TimerScheduler timer, Runnable task, long runAtMillis, int intervalMillis) {
            this.timer = timer;
            this.task = task;
            this.runAtMillis = runAtMillis;
            this.intervalMillis = intervalMillis;
        }
    };

    private static Vector<ScheduledTask> tasks = new Vector<ScheduledTask>();
    /**
     * Long.MAX_VALUE means no alarm is armed, so the first scheduled task arms one. Every set uses
     * an equal broadcast PendingIntent, and AlarmManager replaces an earlier alarm for an equal
     * PendingIntent, so at most one is pending.
     */
    private static long nextAlarmTime = Long.MAX_VALUE;
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "android-timer");
            // Run timer tasks at the lowest thread priority.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    /**
     * Static, so only the first instance to schedule a task registers itself as the receiver.
     */
    private static boolean registered = false;

    private final Context context;

    public AndroidTimer(Context context) {
        this.context = context;
    }

    @Override
    public void setRepeating(Runnable task, int interval) {
        synchronized (tasks) {
            // The next run counts from this call rather than from the previous due time, and this
            // includes re-queues made from onReceive.
            final long time = SystemClock.elapsedRealtime() + interval;
            insertTask(new ScheduledTask(this, task, time, interval));

            if (!registered) {
                context.registerReceiver(this, new IntentFilter("com.melreno.astrachat.os.AndroidTimer"));
                registered = true;
            }

            if (time < nextAlarmTime) {
                AlarmManager am = (AlarmManager)context.getSystemService(
                        Context.ALARM_SERVICE
                );
                am.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        time,
                        PendingIntent.getBroadcast(context, 0, new Intent("com.melreno.astrachat.os.AndroidTimer"), 0)
                );

                nextAlarmTime = time;
            }
        }
    }

    @Override
    public void setOnce(Runnable task, int delay) {
        synchronized (tasks) {
            final long time = SystemClock.elapsedRealtime() + delay;
            insertTask(new ScheduledTask(this, task, time, 0));

            if (!registered) {
                context.registerReceiver(this, new IntentFilter("com.melreno.astrachat.os.AndroidTimer"));
                registered = true;
            }

            if (time < nextAlarmTime) {
                AlarmManager am = (AlarmManager)context.getSystemService(
                        Context.ALARM_SERVICE
                );
                am.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        time,
                        PendingIntent.getBroadcast(context, 0, new Intent("com.melreno.astrachat.os.AndroidTimer"), 0)
                );

                nextAlarmTime = time;
            }
        }
    }

    private void insertTask(ScheduledTask task) {
        int i;
        // Finds the first entry due strictly later, so equal-time tasks keep insertion order.
        // Example: with tasks at 1000 and 3000, a task at 2000 lands at index 1 and one at 3000
        // goes to the end.
        for (i = 0; i < tasks.size(); ++i) {
            ScheduledTask cur = tasks.elementAt(i);
            if (task.runAtMillis < cur.runAtMillis)
                break;
        }

        if (i < tasks.size())
            tasks.insertElementAt(task, i);
        else
            tasks.addElement(task);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Loops until the queue is empty or its head is not yet due. In the second case it re-arms
        // the alarm for the head's time and returns.
        for (;;) {
            ScheduledTask task = null;

            synchronized (tasks) {
                if (tasks.size() == 0) {
                    nextAlarmTime = Long.MAX_VALUE;
                    return;
                }
                else {
                    task = tasks.elementAt(0);

                    long now = SystemClock.elapsedRealtime();
                    if (now >= task.runAtMillis)
                        tasks.removeElementAt(0);
                    else
                    {
                        final AlarmManager am = (AlarmManager)this.context.getSystemService(
                                Context.ALARM_SERVICE
                        );
                        final PendingIntent pi = PendingIntent.getBroadcast(
                                this.context,
                                0,
                                new Intent("com.melreno.astrachat.os.AndroidTimer"),
                                0
                        );
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, task.runAtMillis, pi);
                        nextAlarmTime = task.runAtMillis;
                        return;
                    }
                }
            }

            if (task != null) {
                // Runs outside the lock on the single low-priority worker, one task after another.
                // A repeating task is queued again through setRepeating, which takes the lock
                // itself.
                executor.execute(task.task);

                if (task.intervalMillis > 0)
                    setRepeating(task.task, task.intervalMillis);
            }
        }
    }

    public void cancel() {
        cancel(context);
    }

    /**
     * Removes only the first queued task of this instance and leaves the armed alarm as is;
     * onReceive re-checks the queue when the alarm fires.
     */
    private void cancel(Context context) {
        synchronized (tasks) {
            int i;
            for (i = 0; i < tasks.size(); ++i) {
                ScheduledTask task = tasks.elementAt(i);
                if (task.timer == this)
                    break;
            }

            if (i < tasks.size())
                tasks.removeElementAt(i);
        }
    }
}
