package com.tellevel.xmppservice;

import com.melreno.astrachat.AppResources;

import app.ui.helpers.NotificationChannels;

/** The XMPP service started as a foreground service (Android O and later) */
public class AndroidXMPPForegroundService extends AndroidXMPPService {

	@Override
	protected void startForegrounServiceNotification() {
		startForeground(FOREGROUND_NOTIFICATION_ID, NotificationChannels.foregroundBuilder(this)
				.setContentTitle(getString(AppResources.StringIds.foreground_service))
				.setContentText(getString(AppResources.StringIds.label_foreground_service_notification))
				.setSmallIcon(AppResources.DrawableIds.application_tag)
				.setOngoing(true)
				.build());
	}
}
