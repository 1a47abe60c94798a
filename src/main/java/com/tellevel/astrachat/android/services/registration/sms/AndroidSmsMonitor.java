/*
 * Collects incoming SMS messages into a bounded queue of StatusMessage entries and serves them
 * through the ServerConnection interface. addListener switches listening on and stores a single
 * listener. handleReceivedSms is fed by a broadcast receiver. It queues one entry per message part
 * and then calls the listener's onStateChanged, after which the listener drains entries with
 * getStatus while isConnected reports that some are waiting. connect switches listening off,
 * empties the queue and drops the listener, so messages arriving afterward are ignored.
 */
package com.tellevel.astrachat.android.services.registration.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import ap.BoundedQueue;

import unnamed.ConnectionListener;
import unnamed.Log2;
import unnamed.ServerConnection;
import unnamed.StatusMessage;

public class AndroidSmsMonitor implements ServerConnection {
	private Context context;
    /**
     * Holds received messages until getStatus polls them; it is constructed with 10 as its bound.
     */
    private BoundedQueue messageQueue = new BoundedQueue(10);
    private boolean listening;
    private ConnectionListener listener;
    private final int maxQueueSize = 1000;

	public AndroidSmsMonitor(Context context) {

		this.context = context;
	}

    @Override
    public void addListener(ConnectionListener listener) {
        // A second call while already listening is ignored, so the first listener stays in place.
        if (listening)
            return;

        this.listener = listener;
        listening = true;
        Log2.trace("started listening for incoming SMS messages.");
    }

    @Override
    public void connect() {
        if (!listening)
            return;

        listening = false;
        messageQueue.clear();
        listener = null;
        Log2.trace("Stopped listening for incoming SMS messages.");
    }

    @Override
    public boolean isConnected() {
        // True only while listening with at least one message waiting, so a caller can loop on it
        // while draining getStatus.
        return listening && messageQueue.size() > 0;
    }

    @Override
    public StatusMessage getStatus() {
        if (!listening)
            return null;

        return (StatusMessage) messageQueue.poll();
    }



    public void handleReceivedSms(Context context, Intent intent) {

        Log2.trace("AndroidSMSMonitor.onRecieve");
        // Broadcasts are dropped unless addListener has run and connect has not since cleared the
        // listener.
        if (listening && listener != null) {


            //---get the SMS message passed in---
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    //---retrieve the SMS message received---

                    try {
                        // Each PDU is one part of a message, so a long text split into three parts
                        // gives three separate queue entries. A missing pdus extra leaves pdusObj
                        // null, and the resulting exception is caught and logged below.
                        Object[] pdusObj = (Object[]) bundle.get("pdus");
                        SmsMessage[] messages = new SmsMessage[pdusObj.length];
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            StatusMessage statusMessage =
                                    new StatusMessage
                                            (messages[i].getOriginatingAddress(), messages[i].getMessageBody());
                            messageQueue.add(statusMessage);
                            Log2.trace("Added new message to queue " + statusMessage);

                        }
                        // Called once per broadcast, after every part is queued, not once per
                        // part.
                        listener.onStateChanged();
                    } catch (Exception e) {
                        Log2.error("Error receiving SMS.", e);
                    }
                }
            }
        }
    }


	@Override
	public int getPort() {
		return 0;
	}
}
