package com.melreno.astrachat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.astrachat.views.options.SettingsViewActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.astrachat.views.setup.WelcomeViewActivity;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatEditProfileViewActivity;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatSetupViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.ObjectStore;
import app.services.FileUtilProvider;
import app.services.ZipProvider;
import com.melreno.astrachat.stubs.DiagnosticsLogService;
import app.services.RecordStoreProvider;
import config.TrustStoreProvider;
import unnamed.Account2;
import unnamed.DiagnosticsController;
import unnamed.Log2;
import unnamed.AppConfig;
import unnamed.MutableAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void welcomeLeadsToTheFormWhoseBackAsksFirstThenExit() throws Exception {
        Activity welcome = AppDriver.start();
        assertEquals(WelcomeViewActivity.class, welcome.getClass());
        // AstraChat sets up generic XMPP accounts (AccountTypes.typeCount 3): policy and terms stay disabled
        assertFalse(welcome.findViewById(R.id.welcome_privacy_policy).isEnabled());
        assertFalse(welcome.findViewById(R.id.welcome_terms).isEnabled());

        welcome.findViewById(R.id.welcome_setup).performClick();
        Activity form = AppDriver.follow(welcome);
        assertEquals(AstraChatSetupViewActivity.class, form.getClass());

        form.findViewById(R.id.login_cancel).performClick();
        press(awaitDialog(form.getString(R.string.message_confirmation_reset_all_changes)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(form, AppDriver.follow(form));
        form.onBackPressed();
        press(awaitDialog(form.getString(R.string.message_confirmation_reset_all_changes)), DialogInterface.BUTTON_POSITIVE);
        welcome = AppDriver.follow(form);
        assertEquals(WelcomeViewActivity.class, welcome.getClass());

        welcome.findViewById(R.id.welcome_exit).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomeToSavedAccountThatLogsInAndIsStoredForTheNextStart() throws Exception {
        Activity form = openForm();
        fill(form, "alice@localhost", "secret");
        assertTrue(((CheckBox) form.findViewById(R.id.tls)).isChecked());

        form.findViewById(R.id.login_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // signing in
        acceptCertificate(form);

        // then the profile, in setup mode, and the roster
        Activity profile = awaitNextScreen(form);
        assertEquals(AstraChatEditProfileViewActivity.class, profile.getClass());
        assertEquals(profile.getString(R.string.setup_mangga_profile_label), ((AppCompatActivity) profile).getSupportActionBar().getTitle());
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals(AstraChatRosterViewActivity.class, AppDriver.follow(profile).getClass());
        Account2 saved = account(AppConfig.getInstance(), "alice@localhost");
        assertEquals("localhost", saved.getServer());
        assertEquals("127.0.0.1", saved.getEffectiveHost());
        assertEquals("secret", saved.getPassword());
        assertEquals(5222, saved.getPort());

        // what the next start loads (AppConfig's stored record) holds it: that start opens the roster, not the welcome
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertNotNull(account((AppConfig) store.get("Config"), "alice@localhost"));
    }

    @Test
    public void theCertificateTheUserAcceptedIsTrustedAtTheNextStart() throws Exception {
        AppDriver.inNewProcess(SetUpGina.class);
        AppDriver.inNewProcess(NextStartConnectsGina.class);
    }

    /** Sets gina up through the form, the user accepting the server's certificate in its dialog; the profile follows. */
    public static class SetUpGina implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            try {
                Activity form = openForm();
                fill(form, "gina@localhost", "secret");
                form.findViewById(R.id.login_button).performClick();
                acceptCertificate(form);
                assertEquals(AstraChatEditProfileViewActivity.class, awaitNextScreen(form).getClass());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next start connects gina's saved account with no code accepting the certificate. */
    public static class NextStartConnectsGina implements Runnable {
        @Override
        public void run() {
            AppDriver.startApplication();
            final Account2 gina = account(AppConfig.getInstance(), "gina@localhost");
            try {
                AppDriver.connectService(new Callable<Boolean>() {
                    public Boolean call() {
                        return AppDriver.connected(gina);
                    }
                }, false).onDestroy();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void loginErrorsShowTheirDialogAndSaveNothing() throws Exception {
        int accounts = AppConfig.getInstance().getRoster().getConversations().size();
        Activity form = openForm();

        fill(form, "alice@localhost", "");
        form.findViewById(R.id.login_button).performClick();
        assertEquals(form.getString(R.string.label_empty_password),
                ((EditText) form.findViewById(R.id.password_field)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) form.findViewById(R.id.password_field)).setText("wrong");
        form.findViewById(R.id.login_button).performClick();
        acceptCertificate(form);
        press(awaitDialog(form.getString(R.string.label_not_authorized)), DialogInterface.BUTTON_POSITIVE); // Back

        ((EditText) form.findViewById(R.id.password_field)).setText("secret");
        form.findViewById(R.id.compression).performClick();
        form.findViewById(R.id.login_button).performClick();
        press(awaitDialog(form.getString(R.string.label_compression_not_supported)), DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.compression).performClick();
        form.findViewById(R.id.non_sasl_logins).performClick(); // plain (iq:auth) login, which the server lacks
        form.findViewById(R.id.login_button).performClick();
        press(awaitDialog(form.getString(R.string.label_non_sasl_not_supported)), DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.non_sasl_logins).performClick();
        // a cleared port is asked for, and is still empty when the user leaves the app and comes back to the form
        EditText port = (EditText) form.findViewById(R.id.port_field);
        port.setText("");
        form.findViewById(R.id.login_button).performClick();
        assertEquals(form.getString(R.string.label_empty_port), port.getError().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        assertEquals("", port.getText().toString());
        port.setText("1");
        form.findViewById(R.id.login_button).performClick();
        awaitDialog(form.getString(R.string.label_cant_connect_content));

        assertEquals(form, AppDriver.follow(form));
        assertEquals(accounts, AppConfig.getInstance().getRoster().getConversations().size());
    }

    @Test
    public void theNotAuthorisedNotificationOpensTheAccountWhosePasswordIsMendedKeepingItsOtherValues() throws Exception {
        Account2 bob = AppDriver.addAccount("bob");
        MutableAccount wrong = AppConfig.getInstance().getRoster().openSession(bob);
        wrong.setPassword("wrong");
        AppConfig.getInstance().getRoster().saveSession(wrong);
        AppDriver.start();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        AndroidXMPPService service = AppDriver.connectService(new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getNotification(12314) != null; // not authorised
            }
        });
        Intent tapped = shadowOf(notifications.getNotification(12314).contentIntent).getSavedIntent();
        Activity form = AppDriver.follow(Robolectric.buildActivity(AstraChatMainActivity.class, tapped).setup().get());
        assertEquals(AstraChatSetupViewActivity.class, form.getClass());
        assertEquals("bob@localhost", ((EditText) form.findViewById(R.id.username_field)).getText().toString());
        // Back leaves the form for the settings, whose edit-account command opens it again
        form.onBackPressed();
        press(awaitDialog(form.getString(R.string.message_confirmation_reset_all_changes)), DialogInterface.BUTTON_POSITIVE);
        Activity settings = AppDriver.follow(form);
        assertEquals(SettingsViewActivity.class, settings.getClass());
        settings.findViewById(R.id.settings_edit_account).performClick();
        form = AppDriver.follow(settings);
        assertEquals(AstraChatSetupViewActivity.class, form.getClass());
        // it shows the saved nickname, resource, host and port (under Advanced settings); a new nickname keeps the rest
        form.findViewById(R.id.advanceSetting).performClick();
        List<String> shown = AppDriver.texts(form);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("bob", bob.getClientId(), "127.0.0.1", "5222")));
        ((EditText) form.findViewById(R.id.description_field)).setText("Bobby");

        ((EditText) form.findViewById(R.id.password_field)).setText("secret");
        form.findViewById(R.id.login_button).performClick();
        press(awaitDialog(form.getString(R.string.message_warning_edit_account)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsViewActivity.class, awaitNextScreen(form).getClass());
        final Account2 mended = account(AppConfig.getInstance(), "bob@localhost");
        assertEquals("secret", mended.getPassword());
        assertEquals("Bobby", mended.getDisplayName());
        assertEquals(bob.getClientId(), mended.getClientId());
        assertEquals("127.0.0.1", mended.getEffectiveHost());
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.connected(mended);
            }
        });

        service.onDestroy();
        AppDriver.dropAccount(mended);
    }

    @Test
    public void diagnosticLoggingGoesToFilesOrToTheLogServiceAndIsSwitchedOff() throws Exception {
        AppDriver.start();
        AppConfig config = AppConfig.getInstance();
        config.setFtpEnabled(true); // logging on
        config.setSendReceipts(true); // diagnostics on
        config.save();
        DiagnosticsController diagnostics = new DiagnosticsController(FileUtilProvider.get());
        diagnostics.execute(); // no log service: files under the app's directory
        Log2.info("to the file");
        File[] files = new File(ZipProvider.get().getDirectory(), "Logs").listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("to the file"));

        config.setSendReceipts(false);
        diagnostics.execute();
        final DiagnosticsLogService service = DiagnosticsLogService.start();
        AppConfig.hostName = "127.0.0.1:" + service.getPort();
        config.setPrivacyKey("remote");
        config.setSendReceipts(true);
        diagnostics.execute(); // switched on again: to the log service
        Log2.info("to the log service");
        Log2.info(new String(new char[16 * 1024]).replace('\0', '.')); // a full batch goes at once
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getReceived().contains("to the log service");
            }
        });
        assertTrue(service.getReceived().startsWith("POST /Logging/log.ashx?u="));
        // the service answers "Connection: close": the batch counts as sent, and the next batch follows it
        Log2.info("next batch");
        Log2.info(new String(new char[16 * 1024]).replace('\0', '.'));
        AppDriver.waitFor(() -> service.getReceived().contains("next batch"));
        assertEquals(1, service.getReceived().split("to the log service", -1).length - 1);
        config.setSendReceipts(false);
        diagnostics.execute();
        config.setFtpEnabled(false);
        config.save();
        service.close();
    }

    /** Starts the app, forgets the certificates accepted before (the trust store lives as long as the JVM), opens the form. */
    private static Activity openForm() throws Exception {
        Activity welcome = AppDriver.start();
        KeyStore accepted = TrustStoreProvider.getInstance().getKeyStore();
        for (String alias : Collections.list(accepted.aliases())) {
            accepted.deleteEntry(alias);
        }
        welcome.findViewById(R.id.welcome_setup).performClick();
        return AppDriver.follow(welcome);
    }

    private static void fill(Activity form, String jid, String password) {
        ((EditText) form.findViewById(R.id.username_field)).setText(jid);
        ((EditText) form.findViewById(R.id.password_field)).setText(password);
        form.findViewById(R.id.advanceSetting).performClick();
        form.findViewById(R.id.overrideHost).performClick();
        ((EditText) form.findViewById(R.id.host_field)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.port_field)).setText("5222");
    }

    /** The test server's certificate is self-signed: the form shows it and the user accepts it. */
    private static void acceptCertificate(Activity form) throws Exception {
        String text = form.getString(R.string.message_certificate_not_trusted);
        press(awaitDialog(text.substring(0, text.indexOf('%')) + "CN="), DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Account2 account(AppConfig config, String jid) {
        for (Account2 account : config.getRoster().getConversations()) {
            if (jid.equals(account.getUsername())) {
                return account;
            }
        }
        return null;
    }

    /** Waits for the form's alert whose message starts with {@code message}. */
    private static AlertDialog awaitDialog(final String message) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    TextView text = dialog.findViewById(android.R.id.message);
                    found[0] = (AlertDialog) dialog;
                    return text != null && text.getText().toString().startsWith(message);
                }
                return false;
            }
        });
        return found[0];
    }

    private static Activity awaitNextScreen(final Activity current) throws Exception {
        final Activity[] next = new Activity[1];
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = AppDriver.follow(current);
                return next[0] != current;
            }
        });
        return next[0];
    }
}
