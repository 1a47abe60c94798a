/*
 * Broadcast receiver that starts the XMPP service whenever it receives a broadcast, using
 * startForegroundService from Android O on and startService on older versions. It ignores the
 * intent's contents and binds nothing; binding is done by AndroidApplication.
 */
package com.tellevel.mangga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tellevel.xmppservice.AndroidXMPPForegroundService;
import com.tellevel.xmppservice.AndroidXMPPService;

import unnamed.Log2;

public class PackageListener extends BroadcastReceiver {

    public PackageListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.log("PackageListener","Start our service after updating");
        // From Android O on, a service started from the background must be a foreground service,
        // hence the separate service class there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent fintent = new Intent(context.getApplicationContext(), AndroidXMPPForegroundService.class);
            context.startForegroundService(fintent);
        } else {
            Intent finuIntent = new Intent(context.getApplicationContext(), AndroidXMPPService.class);
            context.startService(finuIntent);
        }

        Log2.log("PackageListener","Start our service after updating ending");
    }
}
