package com.melreno.astrachat;

import android.app.Activity;
import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import com.tellevel.astrachat.views.setup.OpenFingerprintLockViewActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.astrachat.views.options.ScreenLockViewActivity;
import com.tellevel.astrachat.views.options.SecuritySettingsViewActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.astrachat.views.setup.DisabledScreenLockViewActivity;
import com.tellevel.astrachat.views.setup.OpenPassphraseLockViewActivity;
import com.tellevel.astrachat.views.setup.SelectPassphraseLockViewActivity;
import com.tellevel.mangga.AndroidApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.tellevel.astrachat.views.setup.OpenPictureLockViewActivity;
import com.tellevel.astrachat.views.setup.SelectPictureLockViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.tellevel.mangga.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import app.services.ScreenLockProvider;
import unnamed.AppConfig;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    /** The config and the lock's state outlive a test in this JVM: the next test starts with no lock. */
    @After
    public void noLock() {
        AppConfig.getInstance().resetCache();
        AppConfig.getInstance().setSetupStage(1);
        ScreenLockProvider.get().setCount(0);
        ((AndroidApplication) RuntimeEnvironment.getApplication()).setEncrypted(false);
    }

    /** The app's idle clock (System.currentTimeMillis in AstraChatApplication) runs on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.melreno.astrachat")
    public void aPassphraseLockIsSetLocksTheAppAndOpensOnlyWithThePassphrase() throws Exception {
        Activity roster = SettingsTest.startWithAccount();
        Activity choose = chooseScreenLock(roster);
        choose.findViewById(R.id.lock_passphrase).performClick();
        Activity select = AppDriver.follow(choose);
        assertEquals(SelectPassphraseLockViewActivity.class, select.getClass());

        // too short, then two that differ: refused
        type(select, R.id.txtPassphraseLock, "abc");
        type(select, R.id.txtConfirmPassphraseLock, "abc");
        select.findViewById(R.id.btnOK).performClick();
        assertNotNull(((EditText) select.findViewById(R.id.txtPassphraseLock)).getError());
        type(select, R.id.txtPassphraseLock, "open sesame");
        type(select, R.id.txtConfirmPassphraseLock, "open sesamE");
        select.findViewById(R.id.btnOK).performClick();
        assertEquals(select, AppDriver.follow(select));
        assertEquals(1, AppConfig.getInstance().getSetupStage());

        type(select, R.id.txtConfirmPassphraseLock, "open sesame");
        select.findViewById(R.id.btnOK).performClick();
        assertEquals(SecuritySettingsViewActivity.class, AppDriver.follow(select).getClass());
        assertEquals("open sesame", AppConfig.getInstance().getCacheKey());
        assertEquals(3, AppConfig.getInstance().getSetupStage());

        // leaving the app locks it; a screen asked for then (a notification's) goes through the passphrase
        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        app.pauseApplication();
        assertTrue(AndroidApplication.isEncrypted());
        Intent notification = new Intent(app, AstraChatMainActivity.class)
                .setData(MainActivity.registerRoute(new RequestState(Routes.routeRoster, RouteIds.indexRoute, null), false));
        Activity lock = AppDriver.follow(Robolectric.buildActivity(AstraChatMainActivity.class, notification).setup().get());
        assertEquals(OpenPassphraseLockViewActivity.class, lock.getClass());

        type(lock, R.id.txtPassphraseLock, "wrong one");
        ((EditText) lock.findViewById(R.id.txtPassphraseLock)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(lock, AppDriver.follow(lock));
        assertTrue(AndroidApplication.isEncrypted());
        assertTrue(((TextView) lock.findViewById(R.id.numberAttempted)).getText().toString().contains("1/6"));

        type(lock, R.id.txtPassphraseLock, "open sesame");
        ((EditText) lock.findViewById(R.id.txtPassphraseLock)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        roster = AppDriver.follow(lock);
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        assertFalse(AndroidApplication.isEncrypted());

        // left idle for the auto-lock time after the last touch, it locks again; six wrong passphrases then disable the lock
        roster.onUserInteraction();
        TextView title = roster.findViewById(R.id.ab_title);
        String name = title.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.getInstance().getPollInterval() - 1000));
        assertFalse(AndroidApplication.isEncrypted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(AndroidApplication.isEncrypted());
        // locked, the roster shows the own name hashed; a long-press opens the unlock screen
        assertEquals("Olivia", name);
        assertFalse(title.getText().toString().contains(name));
        roster.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        roster.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        lock = AppDriver.follow(roster);
        assertEquals(OpenPassphraseLockViewActivity.class, lock.getClass());
        for (int i = 0; i < 6; i++) {
            type(lock, R.id.txtPassphraseLock, "wrong " + i);
            ((EditText) lock.findViewById(R.id.txtPassphraseLock)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals(DisabledScreenLockViewActivity.class, AppDriver.follow(lock).getClass());
        assertTrue(AndroidApplication.isEncrypted());
    }

    @Test
    public void aPictureLockIsSetFromAPictureAndOpensOnlyAtItsSecretPoint() throws Exception {
        Activity roster = SettingsTest.startWithAccount();
        Activity choose = chooseScreenLock(roster);
        choose.findViewById(R.id.lock_picture).performClick();
        Activity select = AppDriver.follow(choose);
        assertEquals(SelectPictureLockViewActivity.class, select.getClass());

        // the gallery answers with a picture; one point tapped, then tapped again within the tolerance to confirm
        select.findViewById(R.id.picture_lock_choose).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        tap(select, 100, 100);
        select.findViewById(R.id.picture_lock_ok).performClick();
        tap(select, 104, 97);
        select.findViewById(R.id.picture_lock_ok).performClick();
        assertEquals(SecuritySettingsViewActivity.class, AppDriver.follow(select).getClass());
        assertEquals(1, AppConfig.getInstance().getRouteCache().size());
        assertEquals(2, AppConfig.getInstance().getSetupStage());

        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        app.pauseApplication();
        Activity lock = AppDriver.follow(Robolectric.buildActivity(AstraChatMainActivity.class, new Intent(app, AstraChatMainActivity.class)
                .setData(MainActivity.registerRoute(new RequestState(Routes.routeRoster, RouteIds.indexRoute, null), false))).setup().get());
        assertEquals(OpenPictureLockViewActivity.class, lock.getClass());
        lock.findViewById(R.id.btn_ok_tutorial).performClick();
        assertEquals(lock, tap(lock, 160, 40));
        assertTrue(AndroidApplication.isEncrypted());
        assertTrue(((TextView) lock.findViewById(R.id.numberAttempted)).getText().toString().contains("1/6"));
        assertEquals(AstraChatRosterViewActivity.class, tap(lock, 95, 103).getClass());
        assertFalse(AndroidApplication.isEncrypted());
    }

    /** Fingerprint lock chosen, a finger not recognised, the lock-out, a recognised one; then "no lock" turns the lock off. */
    @Test
    public void aFingerprintLockOpensOnlyWithARecognisedFingerAndNoLockTurnsItOff() throws Exception {
        Security.addProvider(new AndroidKeyStore());
        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ScreenLockProvider.get().setEnabled(true); // the option is offered once a lock has been opened (RouteHolder)
        Activity roster = SettingsTest.startWithAccount();
        Activity choose = chooseScreenLock(roster);
        choose.findViewById(R.id.lock_fingerprint).performClick();
        assertEquals(SecuritySettingsViewActivity.class, AppDriver.follow(choose).getClass());
        assertEquals(4, AppConfig.getInstance().getSetupStage());

        app.pauseApplication();
        Intent notification = new Intent(app, AstraChatMainActivity.class)
                .setData(MainActivity.registerRoute(new RequestState(Routes.routeRoster, RouteIds.indexRoute, null), false));
        Activity lock = AppDriver.follow(Robolectric.buildActivity(AstraChatMainActivity.class, notification).setup().get());
        assertEquals(OpenFingerprintLockViewActivity.class, lock.getClass());
        sensor.authenticationFails();
        assertEquals(lock.getString(R.string.fingerprint_not_recognized), ((TextView) lock.findViewById(R.id.description)).getText().toString());
        assertEquals(lock, AppDriver.follow(lock));
        assertTrue(AndroidApplication.isEncrypted());

        // the system's lock-out after too many fingers (the shadow has no call for it): the message, then the screen closes
        ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback"))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Too many attempts", ((TextView) lock.findViewById(R.id.description)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(lock.getString(R.string.message_to_many_attempt_try_again_30_second_later), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isFinishing());
        assertTrue(AndroidApplication.isEncrypted());

        notification.setData(MainActivity.registerRoute(new RequestState(Routes.routeRoster, RouteIds.indexRoute, null), false));
        lock = AppDriver.follow(Robolectric.buildActivity(AstraChatMainActivity.class, notification).setup().get());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        roster = AppDriver.follow(lock);
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        assertFalse(AndroidApplication.isEncrypted());

        // the security settings ask for the finger first; "no lock" then clears the lock: leaving the app no longer locks it
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        settings.findViewById(R.id.settings_security).performClick();
        lock = AppDriver.follow(settings);
        assertEquals(OpenFingerprintLockViewActivity.class, lock.getClass());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Activity security = AppDriver.follow(lock);
        security.findViewById(R.id.screen_lock_option).performClick();
        choose = AppDriver.follow(security);
        choose.findViewById(R.id.lock_none).performClick();
        assertEquals(SecuritySettingsViewActivity.class, AppDriver.follow(choose).getClass());
        assertEquals(1, AppConfig.getInstance().getSetupStage());
        app.pauseApplication();
        assertFalse(AndroidApplication.isEncrypted());
    }

    private static Activity chooseScreenLock(Activity roster) {
        roster.onOptionsItemSelected(new RoboMenuItem(R.string.setting));
        Activity settings = AppDriver.follow(roster);
        settings.findViewById(R.id.settings_security).performClick();
        Activity security = AppDriver.follow(settings);
        assertEquals(SecuritySettingsViewActivity.class, security.getClass());
        security.findViewById(R.id.screen_lock_option).performClick();
        Activity choose = AppDriver.follow(security);
        assertEquals(ScreenLockViewActivity.class, choose.getClass());
        return choose;
    }

    /** Robolectric has no AndroidKeyStore: this one keeps the keys its KeyGenerator makes (plain AES) in memory. */
    public static class AndroidKeyStore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public AndroidKeyStore() {
            super("AndroidKeyStore", 1.0, "test stand-in for Android's key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
            @Override protected void engineInit(int size, SecureRandom random) { }

            @Override
            protected SecretKey engineGenerateKey() {
                SecretKey key = new SecretKeySpec(new SecureRandom().generateSeed(16), "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }

    private static Activity tap(Activity activity, float x, float y) {
        activity.findViewById(R.id.picture_lock).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return AppDriver.follow(activity);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        AppDriver.follow(activity);
    }
}
