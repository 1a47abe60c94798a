/*
 * Android broadcast receiver that looks up the registered ServerConnection in ServiceContainer and
 * hands each received intent to it as an AndroidSmsMonitor.
 */
package com.tellevel.astrachat.android.services.registration.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ServerConnection;
import unnamed.ServiceContainer;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AndroidSmsMonitor connection = null;
        try {
            // The cast requires the registered ServerConnection to be an AndroidSmsMonitor. A
            // lookup exception leaves connection null, and the broadcast is then dropped.
            connection = (AndroidSmsMonitor) ServiceContainer.resolve(ServerConnection.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        if (connection != null) {
            connection.handleReceivedSms(context, intent);
        }


    }
}
