/*
 * Call screen driven by a CallController model and by command objects injected through setters. On
 * its first run, updateViewFromModel does one-time setup: it finds the proximity sensor, sets
 * window flags so the screen shows over the lock screen, finds the views, wires the buttons and
 * requests RECORD_AUDIO before running the call command. On every run, it maps the model's integer
 * state to the panel and status text to show, a once-per-second timer, or a delayed terminate.
 * When AndroidApplication.isEncrypted is true, the name, avatar and key are replaced by derived
 * values and call buttons route to the screen lock. Proximity readings acquire or release a
 * screen-off wake lock between onResume and onPause.
 */
package com.tellevel.astrachat.views.chat;

import com.melreno.astrachat.AppResources;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ImageLoader;
import app.ui.helpers.PermissionDialogs;

import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.functions.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import unnamed.ApplicationHost;
import unnamed.Log2;
import unnamed.ExecutableCommand;
import unnamed.AppConfig;
import unnamed.CallController;
import unnamed.ServiceContainer;

public class CallViewActivity extends ViewActivityBase implements SensorEventListener {
    private TextView status;
    private ImageView speakerButton;
    private ImageView headphoneButton;
    private ImageView muteButton;
    private ImageView unMutedButton;
    private LinearLayout incoming_call_view;
    private LinearLayout connected_view;

    /**
     * Read without null checks, so it must be set through setModel before the first
     * updateViewFromModel.
     */
    private CallController model;

    /**
     * Guards the one-time setup and is set only at its end, so the early return for an already
     * ended call leaves it false.
     */
    private boolean initialized;
    private Handler mHandler;
    /**
     * Taken from the model on each state-9 update; showTimer measures elapsed milliseconds from
     * it.
     */
    private long startTime;
    private Runnable stopwatchRunnable;
    /**
     * Set once a delayed terminate has been scheduled; only state 11 checks it before scheduling.
     */
    private boolean isEnded = false;

    TextView username;
    TextView notification;
    ImageView avatar_image;
    TextView encryptionKey;
    private SensorManager sensorManager;
    /**
     * True while sensor accuracy is unreliable, which makes screenOff create a new wake lock;
     * cleared in onResume and on any other accuracy.
     */
    private boolean disableSensor;
    private Sensor sensor;

    private PowerManager.WakeLock screenOffLock;
    private static final int WAIT_FOR_PROXIMITY_NEGATIVE = 1;
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
    /**
     * Looked up once per instance through reflection; null when WakeLock declares no release(int).
     */
    private final Method wakelockParameterizedRelease = getWakelockParamterizedReleaseMethod();

    public void setModel(CallController model) {
        this.model = model;
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because the setup in updateViewFromModel uses it for both permission
        // requests.
        rxPermissions = new RxPermissions(this);
    }

    @Override
    protected void updateViewFromModel() {
        if (!initialized) {
            // The flag was set by routeToOpenScreenLock before leaving for the lock screen. It is
            // cleared on return, and if the model is then in state 0 the activity terminates
            // instead of showing the screen.
            if (model.isScreenLockRouted()) {
                model.setScreenLockRouted(false);
                if (model.getState() == 0) {
                    // previously shown call is ended, not to show this call
                    // and return to chats
                    terminateCommand.execute();
                    return;
                }
            }
            // Both manager and sensor may stay null; onResume and onPause skip registration when
            // the manager is null.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().hide();
            }

            //Initialization of all layout elements
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            avatar_image = (ImageView) findViewById(AppResources.Ids.avatar);
            username = (TextView) findViewById(AppResources.Ids.username);
            encryptionKey = (TextView) findViewById(AppResources.Ids.encryption_key);
            notification = (TextView) findViewById(AppResources.Ids.notification);
            // Runs after the four views it writes to are found. encrypt and decrypt also read the
            // model state to decide whether to show the key.
            if (!AndroidApplication.isEncrypted()) {
                decrypt();
            } else {
                encrypt();
            }
            ImageView endCallButton = (ImageView) findViewById(AppResources.Ids.endCall);
            ImageView acceptCallButton = (ImageView) findViewById(AppResources.Ids.acceptCall);
            ImageView rejectCallButton = (ImageView) findViewById(AppResources.Ids.rejectCall);
            status = (TextView) findViewById(AppResources.Ids.status);
            speakerButton = (ImageView) findViewById(AppResources.Ids.speaker);
            headphoneButton = (ImageView) findViewById(AppResources.Ids.headphone);
            muteButton = (ImageView) findViewById(AppResources.Ids.muted);
            unMutedButton = (ImageView) findViewById(AppResources.Ids.unMuted);

            incoming_call_view = (LinearLayout) findViewById(AppResources.Ids.incoming_call_view);
            connected_view = (LinearLayout) findViewById(AppResources.Ids.connected_view);

            // End, accept and reject each send the user to the screen lock while encrypted,
            // instead of acting on the call.
            endCallButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AndroidApplication.isEncrypted()) {
                        routeToOpenScreenLock();
                    } else {
                        endCallCommand.execute();
                    }
                }
            });

            acceptCallButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AndroidApplication.isEncrypted()) {
                        routeToOpenScreenLock();
                    } else {
                        // Accepting first asks for RECORD_AUDIO. If granted, it accepts the call.
                        // If denied with no rationale to show, it opens the default permission
                        // dialog. If denied with a rationale, it does nothing. The subscription is
                        // kept in disposables.
                        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.RECORD_AUDIO)
                                .subscribe((Consumer<Permission>) permission -> {
                                    if (permission.granted) {
                                        acceptCallCommand.execute();
                                    } else if (!permission.shouldShowRequestPermissionRationale) {
                                        PermissionDialogs.showPermissionDialogDefault(CallViewActivity.this);
                                    }
                                });
                        disposables.add(disposable);
                    }
                }
            });

            rejectCallButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AndroidApplication.isEncrypted()) {
                        routeToOpenScreenLock();
                    } else {
                        rejectCallCommand.execute();
                    }
                }
            });

            // The mute and unmute buttons swap visibility on each tap so that one of the pair is
            // shown; speaker and headphone below follow the same pattern.
            muteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    muteCommand.execute();
                    muteButton.setVisibility(View.GONE);
                    unMutedButton.setVisibility(View.VISIBLE);
                }
            });
            unMutedButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unMutedCommand.execute();
                    muteButton.setVisibility(View.VISIBLE);
                    unMutedButton.setVisibility(View.GONE);
                }
            });
            speakerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    speakerButton.setVisibility(View.GONE);
                    headphoneButton.setVisibility(View.VISIBLE);
                    speakerCommand.execute();
                }
            });
            headphoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    headphoneButton.setVisibility(View.GONE);
                    speakerButton.setVisibility(View.VISIBLE);
                    disableSpeakerCommand.execute();
                }
            });

            // On setup the activity asks for RECORD_AUDIO and runs callCommand only if granted. A
            // denial with a rationale ends the call. Otherwise it shows a permission dialog whose
            // grant callback runs endCallCommand.
            Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe((Consumer<Permission>) permission -> {
                        if (permission.granted) {
                            callCommand.execute();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            endCallCommand.execute();
                        } else {
                            PermissionDialogs.showPermissionDialog(CallViewActivity.this, new PermissionDialogs.PermissionGrantListener() {
                                @Override
                                public void onGranted() {
                                    endCallCommand.execute();
                                }
                            });
                        }
                    });
            disposables.add(disposable);
            // Set only after every handler is attached, so later updates go straight to the state
            // switch.
            initialized = true;
        }
        // Runs on every update, including the first one just after setup.
        switch (model.getState()) {
            // State 3 shows the VoIP-not-supported toast and ends the call.
            case 3:
                Toast.makeText(this, AppResources.StringIds.voip_not_supported, Toast.LENGTH_LONG).show();
                endCallCommand.execute();
                break;
            // States 1 and 2 show the connected panel with the initiating text; states 8 and 5
            // show the same panel with their own texts.
            case 1:
            case 2:
                connected_view.setVisibility(View.VISIBLE);
                incoming_call_view.setVisibility(View.GONE);
                status.setText(getResources().getString(AppResources.StringIds.call_initiating));
                break;
            case 8:
                incoming_call_view.setVisibility(View.GONE);
                connected_view.setVisibility(View.VISIBLE);
                status.setText(getResources().getString(AppResources.StringIds.label_connecting));
                break;
            case 5:
                connected_view.setVisibility(View.VISIBLE);
                incoming_call_view.setVisibility(View.GONE);
                status.setText(getResources().getString(AppResources.StringIds.calling));
                break;
            // startTime is refreshed on every state-9 update, but the stopwatch and key display
            // are set up only once, guarded by the mHandler null check.
            case 9:
                startTime = model.getStartTime();
                if (mHandler == null) {
                    mHandler = new Handler();
                    stopwatchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showTimer();
                            // Reposts itself every 1000 ms until onDestroy removes it.
                            mHandler.postDelayed(this, 1000L);
                        }

                    };
                    // The first tick comes after one second, so the status keeps its previous text
                    // until then.
                    mHandler.postDelayed(stopwatchRunnable, 1000L);
                    hideNotificationToUnlockScreenForAnswer();
                    // The key is shown only when an ApplicationHost resolves and supports the
                    // screen lock. Resolution exceptions are swallowed, which leaves the key's
                    // visibility unchanged.
                    try {
                        ApplicationHost applicationHost = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
                        if (applicationHost != null && applicationHost.isSupportScreenLock()) {
                            if (AndroidApplication.isEncrypted()) {
                                encryptEncryptionKey();
                            } else {
                                showEncryptionKey();
                            }
                        } else {
                            hideEncryptionKey();
                        }
                    } catch (IllegalAccessException | InstantiationException e) {
                        // do nothing
                    }

                }
                break;
            case 6:
                connected_view.setVisibility(View.GONE);
                incoming_call_view.setVisibility(View.VISIBLE);
                status.setText(getResources().getString(AppResources.StringIds.incoming_call));
                break;
            // Only this state checks isEnded, so a repeated state-11 update schedules no second
            // terminate.
            case 11:
                if (isEnded) return;
                terminateWithDelay();
                isEnded = true;
                break;
            case 10:
                status.setText(getResources().getString(AppResources.StringIds.call_dropped));
                terminateWithDelay();
                isEnded = true;
                break;
            // State 0 hides both panels and leaves the status text as it is.
            case 0:
                connected_view.setVisibility(View.GONE);
                incoming_call_view.setVisibility(View.GONE);
                break;
            case 7:
                status.setText(getResources().getString(AppResources.StringIds.call_no_answer));
                terminateWithDelay();
                isEnded = true;
                break;
            case 12:
                Toast.makeText(this, AppResources.StringIds.call_contact_not_support_otr, Toast.LENGTH_LONG).show();
                endCallCommand.execute();
                break;

        }
    }

    /**
     * Shows the key text formatted with the first 8 characters of the remote id, and only when
     * AppConfig.showCallEncryptionKey is set. A remote id shorter than 8 characters makes
     * substring throw.
     */
    private void showEncryptionKey() {
        if (AppConfig.showCallEncryptionKey) {
            String encryptionKeyText = String.format(getString(AppResources.StringIds.encryption_Key), model.getRemoteId().substring(0, 8));
            encryptionKey.setVisibility(View.VISIBLE);
            encryptionKey.setText(encryptionKeyText);
        }

    }

    /**
     * Builds the same key text but displays the output of HashUtil.derivePassword on it, keyed by
     * the connection username followed by the chat JID.
     */
    private void encryptEncryptionKey() {
        if (AppConfig.showCallEncryptionKey) {
            String password = model.getConnection().getUsername() + model.getChat().getJid().toString();
            String encryptionKeyText = String.format(getString(AppResources.StringIds.encryption_Key), model.getRemoteId().substring(0, 8));
            encryptionKey.setVisibility(View.VISIBLE);
            encryptionKey.setText(HashUtil.derivePassword(encryptionKeyText, null, password));
        }
    }

    public void hideEncryptionKey() {
        encryptionKey.setVisibility(View.GONE);
    }

    private void showNotifyUserToUnlockScreenForAnswer() {
        notification.setVisibility(View.VISIBLE);
    }

    private void hideNotificationToUnlockScreenForAnswer() {
        notification.setVisibility(View.GONE);
    }

    /**
     * Calls super first, then sets a placeholder avatar and the derived chat name. The key is
     * shown derived only in state 9. The unlock notification is shown in state 6, the
     * incoming-call state.
     */
    @Override
    public void encrypt() {
        super.encrypt();
        String password = model.getConnection().getUsername() + model.getChat().getJid().toString();
        avatar_image.setImageBitmap(AvatarDrawables.createExtraBigAvatar(this, true));
        username.setText(HashUtil.derivePassword(model.getChatName(), null, password));
        if (model.getState() == 9) {
            encryptEncryptionKey();
        } else {
            hideEncryptionKey();
        }

        if (model.getState() == 6) {
            showNotifyUserToUnlockScreenForAnswer();
        }

    }

    /**
     * Loads a 600x600 avatar and keeps the current image if the loader returns null. It always
     * hides the unlock notification and shows the plain key only in state 9.
     */
    @Override
    public void decrypt() {
        super.decrypt();
        Bitmap avatar = ImageLoader.loadAvatar(this, model.getChat().getJid(),
                model.getConnection(), 600, 600, false);
        if (avatar != null)
            avatar_image.setImageBitmap(avatar);
        username.setText(model.getChat().getDisplayName());
        hideNotificationToUnlockScreenForAnswer();
        if (model.getState() == 9) {
            showEncryptionKey();
        } else {
            hideEncryptionKey();
        }
    }

    /**
     * Marks the model so that the next first-time setup knows it is returning from the screen
     * lock.
     */
    @Override
    protected void routeToOpenScreenLock() {
        super.routeToOpenScreenLock();
        model.setScreenLockRouted(true);
    }

    /**
     * Uses a new Handler on the calling thread to run terminateCommand after 1000 ms. The Handler
     * is not stored, so onDestroy does not cancel it.
     */
    private void terminateWithDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                terminateCommand.execute();
            }
        }, 1000);
    }

    /**
     * Elapsed whole seconds are split into h:m:s. For example, 3725 s gives sec 5, min 62 % 60 = 2
     * and hour 1, which shows as 01:02:05.
     */
    private void showTimer() {
        Long currentTime = System.currentTimeMillis();
        Long timer = (currentTime - startTime) / 1000;
        long sec = timer % 60;
        long min = timer / 60 % 60;
        long hour = timer / 3600 % 60;

        @SuppressLint("DefaultLocale") String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
        status.setText(time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-enables the sensor. Registration is paired with the unregister in
        // onPause.
        disableSensor = false;
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            Log2.log("sensor", "unregister from on pause");
        }
    }

    /**
     * Stops the stopwatch so that no tick posts after destruction, and releases the proximity wake
     * lock if it is held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(stopwatchRunnable);
            stopwatchRunnable = null;
            mHandler = null;
        }
        if (screenOffLock != null) {
            if (screenOffLock.isHeld()) {
                screenOffLock.release();
            }
            screenOffLock = null;
        }
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.call_view;
    }

    /**
     * Each command is executed without a null check, so every setter must be called before the
     * matching button or state can fire.
     */
    private ExecutableCommand callCommand;

    public void setCallCommand(ExecutableCommand callCommand) {
        this.callCommand = callCommand;
    }

    private ExecutableCommand acceptCallCommand;

    public void setAcceptCallCommand(ExecutableCommand acceptCallCommand) {
        this.acceptCallCommand = acceptCallCommand;
    }

    private ExecutableCommand rejectCallCommand;

    public void setRejectCallCommand(ExecutableCommand rejectCallCommand) {
        this.rejectCallCommand = rejectCallCommand;
    }

    private ExecutableCommand endCallCommand;

    public void setEndCallCommand(ExecutableCommand endCallCommand) {
        this.endCallCommand = endCallCommand;
    }

    private ExecutableCommand muteCommand;

    public void setMuteCommand(ExecutableCommand muteCommand) {
        this.muteCommand = muteCommand;
    }

    private ExecutableCommand unMutedCommand;

    public void setUnMutedCommand(ExecutableCommand unMutedCommand) {
        this.unMutedCommand = unMutedCommand;
    }

    private ExecutableCommand speakerCommand;

    public void setSpeakerCommand(ExecutableCommand speakerCommand) {
        this.speakerCommand = speakerCommand;
    }

    private ExecutableCommand disableSpeakerCommand;

    public void setDisableSpeakerCommand(ExecutableCommand disableSpeakerCommand) {
        this.disableSpeakerCommand = disableSpeakerCommand;
    }

    private ExecutableCommand terminateCommand;

    public void setTerminateCommand(ExecutableCommand terminateCommand) {
        this.terminateCommand = terminateCommand;
    }

    /**
     * Holds the permission-request subscriptions created in updateViewFromModel.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private RxPermissions rxPermissions;


    /**
     * A reading below the sensor's maximum range counts as near. For example, with a 5.0 maximum,
     * a reading of 0.0 turns the screen off and 5.0 turns it back on.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] < event.sensor.getMaximumRange()) {
            screenOff();
        } else {
            screenOn();
        }
    }

    /**
     * Clears preventEncrypt and releases the lock only if it is held. API 21 and up call the
     * public release(int). Older versions try the reflected method and fall back to a plain
     * release() when it is missing or throws.
     */
    @SuppressLint("WakelockTimeout")
    private void screenOn() {
        preventEncrypt = false;
        boolean success = false;
        if (screenOffLock != null && screenOffLock.isHeld()) {
            if (Build.VERSION.SDK_INT >= 21) {
                screenOffLock.release(PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            } else {
                if (wakelockParameterizedRelease != null) {
                    try {
                        wakelockParameterizedRelease.invoke(screenOffLock, WAIT_FOR_PROXIMITY_NEGATIVE);
                        success = true;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                if (!success) {
                    screenOffLock.release();
                }
            }
        }
    }

    /**
     * Sets preventEncrypt, then creates a lock when none exists or the sensor is disabled. On API
     * 21 and up the lock is created only if the level is supported, so it can stay null and
     * nothing is acquired. The acquire has no timeout, so the lock is held until screenOn or
     * onDestroy.
     */
    @SuppressLint("WakelockTimeout")
    private void screenOff() {
        preventEncrypt = true;

        if (screenOffLock == null || disableSensor) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            if (Build.VERSION.SDK_INT >= 21) {
                if (powerManager.isWakeLockLevelSupported(PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    screenOffLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, ":21_proximity_off");
                }
            } else {
                screenOffLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, ":proximity_off");
            }
        }
        if (screenOffLock != null) {
            if (!screenOffLock.isHeld()) {
                screenOffLock.acquire();
            }
        }
    }


    /**
     * Unreliable accuracy forces the screen back on before marking the sensor disabled; any other
     * accuracy clears the flag.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            screenOn();
            disableSensor = true;
        } else {
            disableSensor = false;
        }
    }

    /**
     * getDeclaredMethod looks only at WakeLock's own methods. A NoSuchMethodException is logged
     * and turned into null.
     */
    private static Method getWakelockParamterizedReleaseMethod() {
        try {
            return PowerManager.WakeLock.class.getDeclaredMethod("release", int.class);
        } catch (NoSuchMethodException e) {
            Log2.log("Parameterized WakeLock release not available on this device.");
            return null;
        }
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }
}
