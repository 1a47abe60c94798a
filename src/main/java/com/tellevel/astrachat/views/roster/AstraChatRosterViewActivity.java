/*
 * Roster screen that can lay a full-screen tutorial overlay over the roster before running the
 * inherited update. Back cancels the overlay and also backs out of the activity, while a long
 * press on the overlay opens the screen lock. Encryption calls pass straight to the parent, and
 * unlockScreen opens the screen lock only while the app reports itself encrypted.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melreno.astrachat.R;
import com.tellevel.mangga.AndroidApplication;

import app.ui.helpers.AvatarDrawables;

public class AstraChatRosterViewActivity extends RosterViewActivity
{
	@Override
	protected void updateViewFromModel() {
		// The tutorial appears only while no pager exists and the model is set to auto-connect;
		// super.updateViewFromModel still runs afterwards in every case.
		if (pager == null && model.isAutoConnect()) {
			final Dialog tutorialDialog = new Dialog(this);
			tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tutorialDialog.setContentView(R.layout.tutorial);
			tutorialDialog.setCanceledOnTouchOutside(false);
			tutorialDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					tutorialDialog.dismiss();
					AstraChatRosterViewActivity.this.onBackPressed();
				}
			});
			LinearLayout layout = (LinearLayout) tutorialDialog.findViewById(R.id.tutorial_overlay);
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AstraChatRosterViewActivity.this.routeToOpenScreenLock();
					tutorialDialog.dismiss();
					return true;
				}
			});
			Window window = tutorialDialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			// Nothing is dimmed behind the overlay, and its background is the accent colour at
			// alpha 120 of 255, about 47% opaque, so the roster shows through.
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			ColorDrawable colorDrawable = new ColorDrawable(AvatarDrawables.getAccentColor(this));
			colorDrawable.setAlpha(120);
			window.setBackgroundDrawable(colorDrawable);
			tutorialDialog.show();
		}
		super.updateViewFromModel();
	}

	@Override
	public void encrypt() {
		super.encrypt();
	}

	@Override
	public void decrypt() {
		super.decrypt();
	}

	public void unlockScreen(View v) {
		if (AndroidApplication.isEncrypted()) {
			routeToOpenScreenLock();
		}
	}
}
