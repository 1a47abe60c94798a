/*
 * Shows a one-time message built from a localized template and the model's creation time, under a
 * title and launcher icon set in onCreate. Call setModel before the view is updated, and
 * setBackCommand before the first back press.
 */
package com.tellevel.astrachat.views.setup;

import android.os.Bundle;
import android.widget.TextView;

import com.tellevel.astrachat.views.ViewActivityBase;

import app.emoticon.MessageTimeFormat;
import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import com.melreno.astrachat.AppResources.StringIds;
import unnamed.ChatStateModel;
import unnamed.ExecutableCommand;

public class DisabledScreenLockViewActivity extends ViewActivityBase {

	private boolean initialized;
	private ChatStateModel model;
	private ExecutableCommand backCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(getString(StringIds.screen_lock));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setIcon(DrawableIds.ic_launcher);
	}

	@Override
	protected void updateViewFromModel() {
		// The text is filled only on the first call, so later updates leave it as it is.
		if (!initialized) {
			TextView view = (TextView) findViewById(Ids.screen_lock_disabled);
			// The formatted creation time is put into the template's placeholder with
			// String.format.
			view.setText(String.format(getString(StringIds.label_screen_lock_disabled), MessageTimeFormat.formatTime(model.getCreatedAt(), this)));
			initialized = true;
		}
	}

	@Override
	public int getContentViewId() {
		return Layouts.screen_lock_disabled;
	}

	public void setBackCommand(ExecutableCommand backCommand) {
		this.backCommand = backCommand;
	}

	public void setModel(ChatStateModel model) {
		this.model = model;
	}

	@Override
	public void onBackPressed() {
		// When the command cannot run, the default back handling takes over.
		if (backCommand.canExecute()) {
			backCommand.execute();
		} else {
			super.onBackPressed();
		}
	}
}
