/*
 * Builds a title-less dialog from a ChatOptions: it fills in icon, title, body, checkbox and two
 * buttons, then routes clicks back into the options callbacks. The confirm button calls onClose
 * when the checkbox is ticked and onSelect when it is not. The other button calls onDismiss or
 * onRefresh the same way, and cancelling always calls onRefresh. An optional ConfirmAction can
 * veto any of these before the callback runs. The factory never dismisses the dialog itself.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helpers.AvatarDrawables;
import com.melreno.astrachat.AppResources;
import util.StringUtils;

public class DialogFactory {
	public interface ConfirmAction {
		boolean allowAction(final Dialog dlg);
	}
	
	public static Dialog createDialog(Context context,
			final presenter.ChatOptions options, final ConfirmAction confirm) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(AppResources.Layouts.notification_dialog);
		dialog.setCanceledOnTouchOutside(true);

		ImageView icon = (ImageView) dialog.findViewById(AppResources.Ids.icon);
		// getPosition is used as a drawable resource id, so 0 means no icon and the view is
		// hidden.
		if (options.getPosition() == 0)
			icon.setVisibility(View.GONE);
		else
			icon.setImageResource(options.getPosition());

		((TextView) dialog.findViewById(AppResources.Ids.dialog_title))
				.setText(options.getTitle());
		((TextView) dialog.findViewById(AppResources.Ids.dialog_content))
				.setText(options.getSubtitle());

		CheckBox dontShow = (CheckBox) dialog
				.findViewById(AppResources.Ids.dont_show);

		String checkedText = options.getDisplayName();
		// An empty label hides the checkbox entirely.
		if (StringUtils.isEmpty(checkedText))
			dontShow.setVisibility(View.GONE);
		else
			dontShow.setText(checkedText);

		Button yesButton = (Button) dialog
				.findViewById(AppResources.Ids.yes_button);
		Button noButton = (Button) dialog
				.findViewById(AppResources.Ids.no_button);

		yesButton.setText(options.getAvatarUrl());
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable with the same drawable.
		if(Build.VERSION.SDK_INT >= 16)
			yesButton.setBackground(AvatarDrawables.createAccentStateDrawable(context));
		else yesButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(context));
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null confirm lets every click through. A false answer stops the click before
				// any options callback runs.
				if (confirm != null)
					if (!confirm.allowAction(dialog))
						return;
				// The checkbox is read again at click time, so its state at the moment of the
				// click picks the callback.
				if (((CheckBox) dialog.findViewById(AppResources.Ids.dont_show))
						.isChecked())
					options.onClose();
				else
					options.onSelect();
			}
		});

		String dismiss = options.getStatusText();

		// An empty label hides this button, so only the confirm button remains.
		if (StringUtils.isEmpty(dismiss))
			noButton.setVisibility(View.GONE);
		else {
			noButton.setText(dismiss);
			noButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (confirm != null)
						if (!confirm.allowAction(dialog))
							return;
					if (((CheckBox) dialog
							.findViewById(AppResources.Ids.dont_show))
							.isChecked())
						options.onDismiss();
					else
						options.onRefresh();
				}
			});
		}

		// Cancelling, including a touch outside since setCanceledOnTouchOutside is true, passes
		// through the same confirm gate. It then calls onRefresh whatever the checkbox state.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (confirm != null)
					if (!confirm.allowAction(dialog))
						return;
				options.onRefresh();
			}
		});

		return dialog;
	}

}
