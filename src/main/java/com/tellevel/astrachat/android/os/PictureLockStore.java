/*
 * Keeps picture-lock state in the default SharedPreferences through ChatSettings. The state is the
 * lock picture as Base64 PNG text, a failed-attempt count, a disabled-until time and a boolean
 * flag. setCount also rewrites the disabled time from the count. isActive reports whether
 * fingerprint authentication is available on the device.
 */
package com.tellevel.astrachat.android.os;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.ChatSettings;

/**
 * Store settings for picture lock
 */
public class PictureLockStore implements ChatSettings {
    private Context context;
    private final String pictureLockKey = "picture_lock_data";
    private final String attemptCountKey = "number_of_attempt";
    private final String disabledTimeKey = "disabled_time";
    private final String tutorialShownKey = "tutorial_shown";

    public PictureLockStore(Context context) {
        this.context = context;
    }

    @Override
    public void setName(String name) {
        // name is a file path. The image is re-encoded as PNG, where the quality argument is
        // ignored, then Base64-encoded and saved before the source file is deleted.
        Bitmap img = BitmapFactory.decodeFile(name);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();
        String encoded = Base64.encodeToString(data, Base64.DEFAULT);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(pictureLockKey, encoded);
        editor.apply();

        // Delete file
        File deleteFile = new File(name);
        if (deleteFile.exists())
            deleteFile.delete();
    }

    @Override
    public void reset() {
        // Removes only the picture; the attempt count, disabled time and flag are kept.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(pictureLockKey);
        editor.apply();
    }

    @Override
    public String getName() {
        // Returns an empty string when no picture is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(pictureLockKey, "");
    }

    @Override
    public void setTimestamp(long val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(disabledTimeKey, val);
        editor.apply();
    }

    @Override
    public long getTimestamp() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(disabledTimeKey, 0);
    }

    @Override
    public void setCount(int val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(attemptCountKey, val);
        editor.apply();

        long timestamp;
        // The sixth attempt disables entry for 60000 ms from now, and the seventh or later for
        // 300000 ms. Any lower count, including 0, sets the timestamp to 0.
        if (val == 6)
            timestamp = System.currentTimeMillis() + 60000;
        else if (val > 6)
            timestamp = System.currentTimeMillis() + 300000;
        else
            timestamp = 0;

        setTimestamp(timestamp);
    }

    @Override
    public int getCount() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(attemptCountKey, 0);
    }

    @Override
    public boolean isEnabled() {
        // The flag is stored under the tutorial_shown key and defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tutorialShownKey, false);
    }

    @Override
    public void setEnabled(boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(tutorialShownKey, val);
        editor.apply();
    }

    @Override
    @TargetApi(23)
    public boolean isActive() {
        // True only when the FingerprintManager service exists, its hardware is detected and a
        // fingerprint is enrolled. Both that class and getSystemService(Class) need API 23.
        boolean active = false;

        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

        if (fingerprintManager != null) {
            if (fingerprintManager.isHardwareDetected()) {
                if (fingerprintManager.hasEnrolledFingerprints())
                    active = true;
            }
        }

        return active;
    }

    @Override
    public int getPriority() {
        return 6;
    }
}
