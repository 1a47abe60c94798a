/*
 * Decides whether to ask the user to exempt the app from battery optimization, and builds that
 * request as a ChatOptions for DialogFactory. Otherwise it hands off to the next PromptStep in the
 * chain. setContext, setStore and setResources must all be called before createPrompt, because
 * both the check and the option callbacks use context, store and resources. The stored timestamp
 * controls when the prompt can show again: plain yes/no answers push it one day ahead, and answers
 * given with the checkbox ticked set it to Long.MAX_VALUE. Both yes paths open the system
 * exemption screen; both no paths show an informational dialog instead.
 */
package com.tellevel.astrachat.views.roster;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import presenter.ChatOptions;
import com.melreno.astrachat.AppResources.StringIds;
import unnamed.AppConfig;

public class BatteryWhitelistPrompt extends PromptStep {
	private Context context;
		
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public ChatOptions createPrompt() {
		PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		String packageName = context.getPackageName();
		// The prompt needs API 23, where isIgnoringBatteryOptimizations exists, an app not yet
		// exempted, and a stored timestamp already in the past. For example, answering at 10:00
		// stores 10:00 the next day, so the prompt stays hidden for 24 hours. Long.MAX_VALUE is
		// never less than now, so it hides the prompt for good.
		if(Build.VERSION.SDK_INT >= 23 && !mgr.isIgnoringBatteryOptimizations(packageName) && store.getTimestamp() < now()) {			
			return createWhitelistPrompt();
		} else {
			// When this step does not apply, the next step in the chain decides; the result is
			// null only at the end of the chain.
			if(next != null)
				return next.createPrompt();
			return null;
		}		
	}

	ChatOptions createWhitelistPrompt() {
		final ChatOptions options = new ChatOptions() {
			
			@Override
			public int getPosition() {
				// DialogFactory treats position 0 as no icon and hides the image view.
				return 0;
			}
			
			@Override
			public String getTitle() {
				return resources.getString(StringIds.request_whitelist);
			}
			
			@Override
			public String getSubtitle() {
				return resources.getString(StringIds.message_ignore_battery_optimization,
						AppConfig.appName);
			}
			
			@Override
			public String getStatusText() {
				return resources.getString(StringIds.button_no);
			}
			
			@Override
			public void onSelect() {
				// The timestamp is pushed one day ahead and saved before leaving for the settings
				// screen. This keeps the prompt from reappearing at once if the user backs out
				// without granting the exemption.
				store.setTimestamp(now() + DateUtils.DAY_IN_MILLIS);
				store.save();
				String packageName = context.getPackageName();
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				context.startActivity(intent);
			}
			
			@Override
			public void onRefresh() {
				store.setTimestamp(now() + DateUtils.DAY_IN_MILLIS);
				store.save();
				AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(StringIds.message_information_whitelist_from_app_setting)					
					.setCancelable(false)
					.setPositiveButton(StringIds.button_ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create();
				dialog.show();
			}
			
			@Override
			public void onDismiss() {
				// Long.MAX_VALUE keeps the timestamp check in createPrompt false from now on.
				store.setTimestamp(Long.MAX_VALUE);
				store.save();
				AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(StringIds.message_information_whitelist_from_app_setting)					
					.setCancelable(false)
					.setPositiveButton(StringIds.button_ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create();
				dialog.show();
			}
			
			@Override
			public String getDisplayName() {
				// A non-empty label makes DialogFactory show the checkbox that chooses between the
				// two pairs of callbacks.
				return resources.getString(StringIds.dont_show_again);
			}
			
			@Override
			public void onClose() {
				store.setTimestamp(Long.MAX_VALUE);
				store.save();
				String packageName = context.getPackageName();
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				context.startActivity(intent);
			}
			
			@Override
			public String getAvatarUrl() {				
				// DialogFactory uses this value as the confirm button's label.
				return resources.getString(StringIds.button_yes);
			}
		};
		
		return options;
	}
	
}
