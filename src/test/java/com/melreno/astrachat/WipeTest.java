package com.melreno.astrachat;

import android.app.Activity;
import android.os.Process;

import com.tellevel.astrachat.views.reset.ResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WipeTest {
    @Test
    public void resetFromTheSettingsWipesTheAppsData() throws Exception {
        Activity roster = SettingsTest.startWithAccount();
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        settings.findViewById(R.id.settings_reset).performClick();
        Activity reset = AppDriver.follow(settings);
        assertEquals(ResetActivity.class, reset.getClass());

        // the wipe ends the process (TimedLogout.killApp) once the data dir is gone
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowProcess.wasKilled(Process.myPid());
            }
        });
        AppDriver.inNewProcess(NextStart.class);
    }

    /** The next start finds no account: its first screen is the welcome (AstraChatApplication.getInitialRoute). */
    public static class NextStart implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            assertTrue(AppConfig.getInstance().getAccounts().isEmpty());
        }
    }
}
