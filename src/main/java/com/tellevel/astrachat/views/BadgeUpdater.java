/*
 * Picks a launcher badge writer from the device maker name and records the launch activity's class
 * name in a static that both subclasses read when they build their requests. create returns null
 * for any other maker, or when building the subclass throws.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class BadgeUpdater {
	protected Context context;
	protected static String activityClassName;

	public BadgeUpdater(Context context){
		this.context = context;
	}

	public abstract void setBadgeCount(int count);

	public static BadgeUpdater create(Context context){
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		activityClassName = launchIntent.resolveActivity(context.getPackageManager()).getClassName();

		try{
			// Matching is by substring on the lower-cased maker name, so any letter case in the
			// build value still matches.
			if (manufacturer.contains("samsung")) {
				return new SamsungBadgeUpdater(context);
			} else if (manufacturer.contains("sony")) {
				return new SonyBadgeUpdater(context);
			}
		}catch(Exception e){e.getStackTrace();}

		return null;

	}
}
