/*
 * Activity that shows one image full screen with pinch zoom, loaded from a byte-array extra or,
 * failing that, from a file path extra. Further extras decide whether screenshots are blocked and
 * whether the screen closes itself after a delay; without a delay, tapping the image toggles a
 * Save button. A file given by path is deleted in onDestroy, where the handler and zoom attacher
 * are also released.
 */
package com.tellevel.astrachat.views;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;

import io.reactivex.functions.Consumer;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.PermissionDialogs;
import com.melreno.astrachat.AppResources;
import util.StringUtils;
import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.Log2;
import unnamed.SaveImageTask;

public class FullScreenImage extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String IMAGE_SOURCE = "image source";
    public static final String CLOSE_IN_MILLIS = "close in millis";
    public static final String ALLOW_SCREENSHOT = "allow screenshot";
    public static final String IMAGE_FILE_PATH = "image filepath";

    private PhotoViewAttacher mAttacher;
    private Bitmap bitmap;
    private RxPermissions rxPermissions;
    private boolean allowScreenshot;
    private Handler handler;
    /**
     * Auto-close delay from CLOSE_IN_MILLIS; it also decides whether taps may toggle the Save
     * button.
     */
    private long closeInMillis;
    private String filePath;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // filePath is only set when the image came from IMAGE_FILE_PATH, so images passed as bytes
        // delete nothing.
        if (!StringUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (mAttacher != null) {
            mAttacher.cleanup();
            mAttacher = null;
        }
        if (handler != null) {
            // Drops a pending auto-close so it cannot run after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.fullscreen_image);
        rxPermissions = new RxPermissions(this);
        final ImageView imageView = findViewById(AppResources.Ids.full_screenImage);
        final AppCompatButton saveButton = findViewById(AppResources.Ids.btnSave);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            saveButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));
        } else {
            saveButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
                // The button hides after each press, whatever saveImage decided.
                v.setVisibility(View.INVISIBLE);
            }
        });
        final Bundle extras = getIntent().getExtras();
        // A missing extras bundle throws NullPointerException, caught at the end to close the
        // screen.
        try {
            // Bytes take priority; the path is used only when no byte array was passed.
            byte[] image = extras.getByteArray(IMAGE_SOURCE);
            if (image == null) {
                String mFilePath = extras.getString(IMAGE_FILE_PATH);
                if (StringUtils.isEmpty(mFilePath)) {
                    Log2.log("Chat", "Can not open full screen image. Image data and filepath is null");
                    canNotOpenImage();
                } else {
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        try {
                            bitmap = BitmapFactory.decodeFile(file.getPath());
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            try{
                                bitmap = BitmapFactory.decodeFile(file.getPath());
                            }catch (OutOfMemoryError er){
                                canNotOpenImage();
                                Log2.error("Out of memory when open full image");
                            }
                        }
                        // Remembered so onDestroy can delete the file.
                        filePath = mFilePath;
                    } else {
                        Log2.log("Chat", "Can not open full screen image. File doesn't exist");
                        canNotOpenImage();
                    }
                }
            } else {
                try {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    }catch (OutOfMemoryError e2){
                        Log2.error("OOM when open full image");
                        canNotOpenImage();
                    }
                }
            }

            // Defaults to true, so screenshots stay allowed unless the caller passes false;
            // FLAG_SECURE blocks screenshots and hides the window content from the recents
            // preview.
            allowScreenshot = extras.getBoolean(ALLOW_SCREENSHOT, true);
            if (!allowScreenshot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            try {
                // Long.MAX_VALUE means no auto-close; any other value closes the activity that
                // many milliseconds later.
                closeInMillis = extras.getLong(CLOSE_IN_MILLIS, Long.MAX_VALUE);
                // The bitmap and zoom attacher are set up 100 ms later through the decor view's
                // queue; a null bitmap leaves the view empty.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        mAttacher = new PhotoViewAttacher(imageView);
                        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        mAttacher.setZoomable(true);
                        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float v, float v1) {
                                // The Save button can only be toggled on images without a timer.
                                if (closeInMillis == Long.MAX_VALUE) {
                                    if (saveButton.getVisibility() == View.VISIBLE) {
                                        saveButton.setVisibility(View.INVISIBLE);
                                    } else {
                                        saveButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                }, 100);
                if (closeInMillis != Long.MAX_VALUE) {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            handler.removeCallbacksAndMessages(null);
                        }
                    }, closeInMillis);
                }

            }catch (OutOfMemoryError e){
                Log2.log("Chat", "Can not open full screen image " + e);
                canNotOpenImage();
                // Shown in addition to any toast already raised by canNotOpenImage.
                Toast.makeText(this, getString(AppResources.StringIds.message_can_not_open_picture), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (NullPointerException e) {
            Log2.log("Chat", "Can not open full screen image " + e);
            canNotOpenImage();
            finish();
        }
    }

    public void saveImage() {
        // When screenshots are barred the image may not be saved either, so the user only gets a
        // toast.
        if (!allowScreenshot) {
            Toast.makeText(this, AppResources.StringIds.message_sorry_cannot_save_burn_messages, Toast.LENGTH_LONG).show();
            return;
        }
        // Read and write storage are requested together and yield one combined result.
        rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    new SaveImageTask(FullScreenImage.this).execute(bitmap);
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(FullScreenImage.this);
                }
            }
        });
    }

    /**
     * Shows the cannot-open toast and asks the activity to finish; callers in onCreate continue
     * with their following steps.
     */
    private void canNotOpenImage() {
        Toast.makeText(this, getString(AppResources.StringIds.message_can_not_open_picture), Toast.LENGTH_SHORT).show();
        finish();
    }
}
