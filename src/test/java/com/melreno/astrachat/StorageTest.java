package com.melreno.astrachat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.MutableAccount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Each job saves through the app, then the app starts again in a new process and reads back what was saved. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void settingsAndTheAtRestKeysSurviveARestart() throws Exception {
        AppDriver.inNewProcess(ChangeSettings.class);
        AppDriver.inNewProcess(CheckSettings.class);
    }

    public static class ChangeSettings implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            AppConfig config = AppConfig.getInstance();
            config.setShowAvatars(false);
            config.setThemeName("dark");
            config.setPollInterval(120000L);
            config.save();
            System.setProperty("t4.secretKey", Arrays.toString(config.getSecretKey().getEncoded()));
            try {
                System.setProperty("t4.publicKey", Arrays.toString(config.getKeyPair().getPublic().getEncoded()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class CheckSettings implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            AppConfig config = AppConfig.getInstance();
            assertFalse(config.isShowAvatars());
            assertEquals("dark", config.getThemeName());
            assertEquals(120000L, config.getPollInterval());
            // the AES key is unwrapped again from its password, and the DSA pair decrypts with it
            assertEquals(System.getProperty("t4.secretKey"), Arrays.toString(config.getSecretKey().getEncoded()));
            try {
                assertEquals(System.getProperty("t4.publicKey"),
                        Arrays.toString(config.getKeyPair().getPublic().getEncoded()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
