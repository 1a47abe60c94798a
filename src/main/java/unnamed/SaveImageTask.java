/*
 * Saves an image as a .png file in a folder named after the app on external storage, off the main
 * thread, with a toast before and after. The image is either the first Bitmap given to execute,
 * compressed as PNG, or bytes loaded from the image store for the Jid and tag given to the
 * constructor. The activity is held weakly, and each step skips or returns false once it is gone.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;
import chat.store.ImageStore;
import sasl.Jid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class SaveImageTask
        extends AsyncTask<Bitmap, Object, Boolean> {

    private WeakReference<Activity> activityRef;

    private Jid messageData;

    private String tag;


    public SaveImageTask(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }


    /**
     * Needed when execute gets no Bitmap, since the store lookup uses this Jid and tag.
     */
    public SaveImageTask(Activity activity, Jid data, String tag) {
        activityRef = new WeakReference<Activity>(activity);
        messageData = data;
        this.tag = tag;
    }


    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, AppResources.StringIds.saving_image, Toast.LENGTH_LONG).show();
    }


    @Override
    protected Boolean doInBackground(Bitmap... bitmap) {

        Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }

        File root = new File(Environment.getExternalStorageDirectory() + File.separator +
                activity.getString(AppResources.StringIds.application_name) +
                File.separator);

        if (!root.exists()) {
            root.mkdirs();
        }

        File sdImageMainDirectory = null;
        try {
            // createTempFile adds a unique part to the name, so repeated saves do not overwrite
            // each other.
            sdImageMainDirectory = File.createTempFile(activity.getString(AppResources.StringIds.application_name),
                    ".png", root);
        } catch (IOException e) {
            Log2.error("failed to create file");
            return false;
        }

        Uri outputFileUri = Uri.fromFile(sdImageMainDirectory);
        if (outputFileUri == null) {
            return false;
        }

        OutputStream os = null;
        try {
            os = activity.getContentResolver().openOutputStream(outputFileUri);
            if (os != null) {
                if (bitmap.length > 0) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap[0].compress(Bitmap.CompressFormat.PNG, 100, os);
                } else {
                    // Without a Bitmap, the stored bytes are written as they are under the .png
                    // name.
                    byte[] data = ((ImageStore) ServiceContainer.resolve(SecureStorage.class)).load(messageData, tag);
                    os.write(data);
                }
            }
        } catch (FileNotFoundException e) {
            // Failing to open the stream, resolve the store or write yields false and the failure
            // toast; the finally block closes the stream in each case.
            return false;
        } catch (InstantiationException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (IOException ex) {
            return false;
        } finally {
            eu.janmuller.android.simplecropimage.Util.closeSilently(os);
        }

        // The media scan makes the new file visible to gallery apps.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]
                {sdImageMainDirectory.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log2.log("galery have been refresh");
                    }
                });
        return true;

    }


    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }


    /**
     * Shows the success or failure toast, or nothing once the activity has been collected.
     */
    protected void showResult(Boolean result) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (result) {
            Toast.makeText(activity, AppResources.StringIds.label_successfuly_save_image_to_gallery, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, AppResources.StringIds.message_failed_save_image, Toast.LENGTH_LONG).show();
        }
    }
}
