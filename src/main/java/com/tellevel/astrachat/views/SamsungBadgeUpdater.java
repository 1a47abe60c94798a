/*
 * Writes the badge count into a launcher content provider row keyed by package name. Construction
 * inserts a row holding the package, the launch activity class and a count of 0. setBadgeCount
 * updates the row for this package and falls back to inserting a new row when the update throws.
 */
package com.tellevel.astrachat.views;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class SamsungBadgeUpdater extends BadgeUpdater {

	private static Uri providerUri = Uri.parse("content://com.sec.badge/apps");
	private static String packageKey = "package";
	private static String classKey = "class";
	private static String badgeCountKey = "badgecount";

	public SamsungBadgeUpdater(Context context) {
		super(context);
		insertBadge(0);
	}

	@Override
	public void setBadgeCount(int count) {
		try {
			ContentValues values = new ContentValues();
			values.put(badgeCountKey, count);
			String packageName = this.context.getPackageName();
			// Only rows whose package column equals this app's package name are updated.
			this.context.getContentResolver().update(providerUri, values, "package=?", new String[] {packageName});
		} catch (Exception e1) {
			insertBadge(count);
		}
	}

	private void insertBadge(int count){
		ContentValues values = new ContentValues();
		values.put(packageKey, this.context.getPackageName());
		// activityClassName is the static that BadgeUpdater.create sets before it builds this
		// object.
		values.put(classKey, this.activityClassName);
		values.put(badgeCountKey, count);
		this.context.getContentResolver().insert(providerUri, values);
	}
}
