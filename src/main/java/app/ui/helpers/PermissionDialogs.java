/*
 * Shows an OK-only dialog telling the user that a permission can be enabled later in the phone
 * settings, and calls an optional listener when OK is tapped.
 */
package app.ui.helpers;

import android.content.Context;
import android.content.DialogInterface;

import com.melreno.astrachat.AppResources;

public class PermissionDialogs {
    /**
     * The listener may be null. onGranted runs after the dismiss, and only on the OK button;
     * closing the dialog another way does not call it.
     */
    public static void showPermissionDialog(Context context, final PermissionGrantListener listener) {
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(AppResources.StringIds.message_you_can_go_to_phone_setting_for_enable_permission_later)
                .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        if(listener != null) {
                            listener.onGranted();
                        }
                    }
                }).create().show();
    }

    public static void showPermissionDialogDefault(Context context) {
        showPermissionDialog(context, null);
    }

    public static interface PermissionGrantListener {
        void onGranted();
    }
}
