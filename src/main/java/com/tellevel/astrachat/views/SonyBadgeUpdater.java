/*
 * Sets the badge by broadcasting a launcher intent that names the app package and the launch
 * activity class. A count above zero asks for the badge to be shown; zero or a negative count
 * hides it, though the count is still sent as the message.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.content.Intent;

public class SonyBadgeUpdater extends BadgeUpdater {

	public SonyBadgeUpdater(Context context) {
		super(context);
	}

	@Override
	public void setBadgeCount(int count) {
		Intent badgeIntent = new Intent();
		badgeIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		// activityClassName is the static set in BadgeUpdater.create.
		badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", this.activityClassName);
		if (count > 0) {
			badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
		} else {
			badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
		}
		badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", count);
		badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", this.context.getPackageName());
		this.context.sendBroadcast(badgeIntent);
	}

}
