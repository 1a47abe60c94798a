/*
 * Wraps three platform tasks for activities: checking Google Play services and showing a dialog on
 * failure, creating a timestamped JPEG file in app storage, and opening a URI in another app with
 * read access. The methods are static and independent of each other.
 */
package app.ui.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.melreno.astrachat.AppResources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {

    /**
     * Returns true only on SUCCESS; on failure a dialog is shown but false is returned at once,
     * whatever the user does next.
     */
    public static boolean checkPlayServices(final Activity activity) {

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {

            if (googleAPI.isUserRecoverableError(result)) {

                // This dialog from Google can guide the user to fix the problem; 9000 is the
                // request code passed back to the activity's onActivityResult.
                googleAPI.getErrorDialog(activity, result, 9000).show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(AppResources.StringIds.message_required_google_play_service_to_run_the_feature))
                        .setPositiveButton(activity.getString(AppResources.StringIds.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }

            return false;
        }

        return true;
    }

    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile inserts random characters between prefix and suffix and creates the empty
        // file, so two calls in the same second still get different names; a null storageDir falls
        // back to the system temp directory.
        File imageFile = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return imageFile;
    }

    public static void openFile(Context context, Uri path, String mime) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (mime != null) {

                intent.setDataAndType(path, mime);
                // setFlags replaces any other flags with just the read grant, which lets the
                // target app read a content URI it has no permission for.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);

            } else {

                Toast.makeText(context, AppResources.StringIds.message_no_application_for_open_this_file, Toast.LENGTH_SHORT).show();
            }

        } catch (ActivityNotFoundException e) {

            Toast.makeText(context, AppResources.StringIds.message_no_application_for_open_this_file, Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {

            // Any other failure is printed and swallowed, so the caller gets no signal of it.
            e.printStackTrace();
        }
    }

}
