/*
 * Drives a fingerprint prompt: authenticate starts a scan when the device has the hardware and
 * enrolled fingerprints, and the framework's callbacks recolor the icon and status text before
 * telling the listener. Warnings and errors appear in the warning color and schedule resetRunnable
 * to restore the prompt after 1600 ms, and each new message cancels the pending reset first.
 * Success and errors reach the listener after a short delay, so the result stays visible, while a
 * failed match is reported at once. Instances come only from Factory, which supplies the manager.
 */
package app.ui.helpers;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;
import unnamed.Log2;

@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintListener {
        void onAuthenticationFailed();
        void onAuthenticated();
        void onError();
    }

    private final FingerprintManager fingerprintManager;
    private final TextView statusText;
    private final ImageView icon;
    private final FingerprintListener callback;
    private CancellationSignal cancelSignal;

    /**
     * Set by cancel so that the error the framework reports for a cancelled scan is neither shown
     * nor passed on; authenticate clears it again.
     */
    boolean cancelled;

    private FingerprintHandler(FingerprintManager fingerprintManager, ImageView icon, TextView statusText, FingerprintListener callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    /**
     * Without the fingerprint permission the manager throws SecurityException, which is logged and
     * treated as unavailable.
     */
    public boolean isAvailable() {
        try {

            return fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints();

        } catch (SecurityException e) {
            Log2.error("do not have fingerprint permission");
        }

        return false;
    }

    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {

        if (!isAvailable()) {
            return;
        }

        // Each scan gets a fresh signal, because a CancellationSignal stays cancelled once
        // cancelled.
        cancelSignal = new CancellationSignal();
        cancelled = false;

        try {

            fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, this, null);

        } catch (SecurityException e) {
            Log2.error("do not have fingerprint permission");
        }
    }

    public void cancel() {
        if (cancelSignal != null) {
            cancelled = true;
            cancelSignal.cancel();
            // Clearing the signal turns a second cancel into a no-op.
            cancelSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!cancelled) {
            showMessage(errString);
            // The listener learns of the error only after the message has been shown for 1600 ms,
            // the same time the reset takes.
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showMessage(icon.getResources().getString(AppResources.StringIds.fingerprint_not_recognized));
        callback.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending reset so the success colors are not reverted to the prompt.
        statusText.removeCallbacks(resetRunnable);
        icon.setColorFilter(ContextCompat.getColor(statusText.getContext(), AppResources.ColorRes.success_color));
        statusText.setTextColor(statusText.getResources().getColor(AppResources.ColorRes.success_color, null));
        statusText.setText(statusText.getResources().getString(AppResources.StringIds.fingerprint_recognized));
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, 1300);
    }

    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(AppResources.ColorRes.primary_color, null));
            statusText.setText(AppResources.StringIds.touch_sensor);
            icon.setColorFilter(AvatarDrawables.getAccentColor(statusText.getContext()));
        }
    };

    /**
     * Reposting the reset means only the latest message's 1600 ms timer restores the prompt.
     */
    private void showMessage(CharSequence errString) {
        icon.setColorFilter(ContextCompat.getColor(statusText.getContext(), AppResources.ColorRes.warning_color));
        statusText.setText(errString);
        statusText.setTextColor(statusText.getResources().getColor(AppResources.ColorRes.warning_color, null));
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600);
    }

    public static class Factory {

        private FingerprintManager manager;

        public Factory(FingerprintManager manager) {
            this.manager = manager;
        }

        public FingerprintHandler create(ImageView icon, TextView resultView, FingerprintListener listener) {
            return new FingerprintHandler(manager, icon, resultView, listener);
        }

    }
}
