/*
 * Gates a setup step behind a fingerprint check that unlocks an AES key kept in the Android
 * keystore, where the key can only be used after user authentication. onCreate builds the keystore
 * handle, key generator and cipher, generates the key and wraps the cipher in a CryptoObject.
 * onResume then requests the fingerprint permission and, once it is granted and fingers are
 * enrolled, initializes the cipher and starts authentication through FingerprintHandler. A
 * successful scan runs the next command, while a listener error, no enrolled fingers or a refused
 * permission runs the back command. onPause cancels listening, and every resume starts a fresh
 * permission request.
 */
package com.tellevel.astrachat.views.setup;

import android.Manifest;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;
import app.ui.helpers.FingerprintHandler;
import app.ui.helpers.PermissionDialogs;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.functions.Consumer;
import unnamed.ExecutableCommand;
import unnamed.SecureValueHolder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class OpenFingerprintLockViewActivity extends ViewActivityBase implements FingerprintHandler.FingerprintListener {

    /**
     * Both commands are injected through the setters and are executed without null checks, so they
     * must be set before the screen resumes or back is pressed.
     */
    private ExecutableCommand backCommand;
    private ExecutableCommand nextCommand;

    private FingerprintManager mFingerprintManager;

    private KeyStore mKeyStore;

    /**
     * Alias that ties the key createKey generates to the key initCipher later looks up; both must
     * use the same name.
     */
    private static final String KEY_NAME = "my_key";

    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;
    private RxPermissions rxPermissions;
    private SecureValueHolder model;
    /**
     * Wraps mCipher itself, so the init done in initCipher is what this object carries when
     * authenticate is called.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private ImageView icon;
    private TextView description;
    private FingerprintHandler mFingerprintUiHelper;
    private FingerprintHandler.Factory mFingerprintUiHelperBuilder;
    /**
     * Keeps the action bar setup in updateViewFromModel to a single run.
     */
    private boolean initialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fingerprint APIs need Android 6.0 or later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        mFingerprintManager =
                getSystemService(FingerprintManager.class);
        try {
            // Failures are rethrown unchecked because the screen cannot work without the keystore,
            // generator or cipher.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // Builds the transformation "AES/CBC/PKCS7Padding", which must match the block mode
            // and padding given to the key spec in createKey or cipher init will reject the key.
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // Must run after mKeyStore and mKeyGenerator are assigned; it swallows its own errors, so
        // a failure only shows later as initCipher returning false.
        createKey();
        rxPermissions = new RxPermissions(this);
        // The cipher is wrapped before it is initialized; initCipher initializes it right before
        // each authenticate call.
        cryptoObject = new FingerprintManager.CryptoObject(mCipher);

        icon = (ImageView) findViewById(AppResources.Ids.fingerprint_img);
        description = (TextView) findViewById(AppResources.Ids.description);
        mFingerprintUiHelperBuilder = new FingerprintHandler.Factory(mFingerprintManager);
        // The helper reports results back to this activity through onAuthenticated, onError and
        // onAuthenticationFailed.
        mFingerprintUiHelper = mFingerprintUiHelperBuilder.create(icon, description, this);

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void updateViewFromModel() {
        if (!initialized){
            getSupportActionBar().setTitle(getString(AppResources.StringIds.open_fingerprint_lock));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            initialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // rxPermissions is null only when onCreate returned early on pre-M devices.
        if (rxPermissions != null) {
            startListeningFingerprint();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListeningFingerprint() {

        // With a single permission, the combined result is just that permission's outcome,
        // delivered to accept.
        rxPermissions.requestEachCombined(new String[]{Manifest.permission.USE_FINGERPRINT})
                .subscribe(new Consumer<Permission>() {

                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            if (mFingerprintManager.hasEnrolledFingerprints()) {
                                // If the cipher cannot be initialized, authentication is never
                                // started and the screen stays open without listening.
                                if (initCipher()) {
                                    mFingerprintUiHelper.authenticate(cryptoObject);
                                }
                            } else {
                                Toast.makeText(OpenFingerprintLockViewActivity.this,
                                        AppResources.StringIds.please_setup_fingerprint_in_your_phone_setting,
                                        Toast.LENGTH_LONG).show();
                                // With no enrolled fingers there is nothing to match, so the user
                                // is told and sent back.
                                backCommand.execute();
                            }
                            // `permission.granted` is true if the permission is granted
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            backCommand.execute();
                            // Denied permission without ask never again
                        } else {
                            // Denied permission with ask never again
                            PermissionDialogs.showPermissionDialog(OpenFingerprintLockViewActivity.this,
                                    new PermissionDialogs.PermissionGrantListener() {
                                        @Override
                                        public void onGranted() {
                                            // Even on a grant reported by the dialog the screen
                                            // leaves through the back command; listening only
                                            // restarts on a later onResume.
                                            backCommand.execute();
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.open_fingerprint_lock;
    }

    public void setModel(SecureValueHolder model) {
        this.model = model;
    }

    public void setNextCommand(ExecutableCommand nextCommand) {
        this.nextCommand = nextCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    public void onBackPressed() {
        // Back is always delegated to the injected command and never to the default handling.
        backCommand.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFingerprintUiHelper != null) {
            // Stops the pending fingerprint request while paused; the helper is null when onCreate
            // returned early.
            mFingerprintUiHelper.cancel();
        }
    }

    /**
     * Returns true only when the keystore loads, the key is found and the cipher is initialized
     * for encryption; any listed checked exception is printed and gives false.
     */
    private boolean initCipher() {
        try {
            // The keystore must be loaded before lookups; AndroidKeyStore takes no input stream,
            // hence null.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() {
        try {
            mKeyStore.load(null);
            // The key allows encrypt and decrypt with CBC and PKCS7 and requires user
            // authentication, so the cipher is only usable through a fingerprint-authenticated
            // CryptoObject.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24; false keeps the key
            // valid when new fingers are enrolled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(false);
            }
            // The generator must be initialized with the spec before generateKey stores the key
            // under KEY_NAME.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticated() {
        nextCommand.execute();
    }

    @Override
    public void onError() {
        Toast.makeText(this,
                AppResources.StringIds.message_to_many_attempt_try_again_30_second_later,
                Toast.LENGTH_LONG).show();
        // Cancels listening before leaving, so no further callbacks arrive after the back command
        // runs.
        mFingerprintUiHelper.cancel();
        backCommand.execute();
    }

    /**
     * A single rejected scan does nothing here; only onAuthenticated or onError leaves the screen.
     */
    @Override
    public void onAuthenticationFailed() {

    }
}
