/*
 * Checks whether a VoIP call with a contact can go ahead and tells the user why not, using an
 * alert for an unavailable contact and a toast for offline states.
 */
package app.ui.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;
import unnamed.AppConfig;
import unnamed.Contact2;
import util.StringUtils;

/**
 * Centralize logic to decide whether a voip call can be made with contact and show helpful alert if not.
 */

public class VoipCallHelper {

    /**
     * The checks run in order and stop at the first failure: a contact that is unavailable while
     * AppConfig.requireAvailable is set gets an alert, then the user being offline, then the
     * contact's presence choose a toast message. When no check fails, errorMessage stays null and
     * the isEmpty check ends the method.
     */
    public static void startVoipCall(Contact2 contact, boolean isOnline, Context context) {
        if (AppConfig.requireAvailable && !contact.isAvailable()) {
            new android.support.v7.app.AlertDialog.Builder(context).setMessage(AppResources.StringIds.message_cant_call_contact_no_otr)
                    .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    }).create().show();

            return;
        }

        String errorMessage = null;

        if (!isOnline) {
            errorMessage = context.getString(AppResources.StringIds.you_are_offline_now_you_need_to_online_to_make_voip_call);
        } else if (!contact.getPresence().isAvailable()) {
            // The contact's display name is formatted into the string resource, so the message
            // names who is offline.
            errorMessage = context.getString(AppResources.StringIds.is_offline_cant_make_voip_call,  contact.getDisplayName());
        }

        if (StringUtils.isEmpty(errorMessage)) return;

        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }
}
