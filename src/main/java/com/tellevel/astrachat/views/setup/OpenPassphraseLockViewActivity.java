/*
 * Unlock screen that passes a typed passphrase to an injected command and shows the attempt count
 * from a LockRoute model. Pressing Done or Enter in the field calls openLock, which wraps the
 * field text in a ValueProvider and either runs nextCommand when canRun accepts it, or shows a
 * retry toast and shakes the field. On the first route, a link in the footer opens a dialog whose
 * passphrase goes through the picture-lock switch command the same way. updateViewFromModel wires
 * the views once, then refreshes the counter on every call.
 */
package com.tellevel.astrachat.views.setup;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.astrachat.widget.RevealablePasswordEditText;

import unnamed.ExecutableCommand;
import unnamed.LockRoute;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

public class OpenPassphraseLockViewActivity extends ViewActivityBase implements TextView.OnEditorActionListener {
	private ExecutableCommand backCommand;
	private ParameterizedCommand nextCommand;
	private ParameterizedCommand switchToPictureLockCommand;
	private EditText passphraseLock;
	private LockRoute model;
	private TextView numberAttempted;
	/**
	 * The first update looks up views and wires listeners; later updates only refresh the attempt
	 * counter.
	 */
	private boolean initialized = false;

	@Override
	protected void updateViewFromModel() {
		if (!initialized) {
			passphraseLock = (EditText) findViewById(AppResources.Ids.txtPassphraseLock);
			passphraseLock.setOnEditorActionListener(this);
			numberAttempted = (TextView) findViewById(AppResources.Ids.numberAttempted);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(getString(AppResources.StringIds.open_passphrase_lock));
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
			}

			// The keyboard is asked to show now, and the window's soft input state is set visible
			// so it also opens with the window.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) imm.showSoftInput(passphraseLock, InputMethodManager.SHOW_IMPLICIT);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			passphraseLock.requestFocus();
			TextView switchToPictureLock = (TextView) findViewById(AppResources.Ids.switchToPictureLock);
			// The picture-unlock link is offered only on the first route; otherwise the footer is
			// hidden.
			if (model.getFirstRoute()) {
				// Setting a movement method first makes the TextView hold its text as a Spannable,
				// which the cast below relies on.
				switchToPictureLock.setMovementMethod(LinkMovementMethod.getInstance());
				Spannable text = (Spannable) switchToPictureLock.getText();
				// The clickable range starts where the "here" string occurs inside
				// try_using_picture_unlock and runs to the end; for "Try picture unlock here" it
				// covers 19 to 23.
				text.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						passwordConfirmation();
					}
				}, getString(AppResources.StringIds.try_using_picture_unlock).indexOf(getString(AppResources.StringIds.here)), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			} else {
				switchToPictureLock.setVisibility(View.GONE);
			}

			initialized = true;
		}
		// For 2 attempts out of 5 this reads "(<label_attempted> 2/5)".
		String numberAttemptedStr = "(" + getResources().getString(AppResources.StringIds.label_attempted) + " " + model.getAttempts() + "/" + model.getMaxAttempts() + ")";
		numberAttempted.setText(numberAttemptedStr);
	}

	/**
	 * OK passes the dialog text to the switch command when canRun accepts it, else toasts and
	 * shakes the input; Cancel or a touch outside dismisses the dialog.
	 */
	public void passwordConfirmation() {
		ViewGroup viewGroup = null;
		// A null parent inflates the view detached, as AlertDialog.Builder.setView needs.
		View dialogView = getLayoutInflater().inflate(AppResources.Layouts.password_confirmation, viewGroup);
		final RevealablePasswordEditText passphraseInput = (RevealablePasswordEditText) dialogView.findViewById(AppResources.Ids.dialogPassphraseLock);
		Button buttonOK = (Button) dialogView.findViewById(AppResources.Ids.buttonOK);
		Button buttonCancel = (Button) dialogView.findViewById(AppResources.Ids.buttonCancel);
		final AlertDialog.Builder builder = new AlertDialog.Builder(OpenPassphraseLockViewActivity.this);
		builder.setView(dialogView);
		final Dialog confirmationPassphraseDialog = builder.create();
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The provider reads the text only when getValue is called, so the command sees
				// the field's current content.
				ValueProvider o = new ValueProvider() {
					@Override
					public Object getValue() {
						return passphraseInput.getText().toString();
					}
				};
				if (switchToPictureLockCommand.canRun(o)) {
					switchToPictureLockCommand.run(o);
				} else {
					Toast.makeText(getApplicationContext(), getString(AppResources.StringIds.label_unlock_try_again), Toast.LENGTH_SHORT).show();
					Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), AppResources.AnimationIds.shake);
					passphraseInput.startAnimation(shake);
				}
			}

		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmationPassphraseDialog.dismiss();
			}
		});
		confirmationPassphraseDialog.setCanceledOnTouchOutside(true);
		confirmationPassphraseDialog.show();
	}

	@Override
	public int getContentViewId() {
		return AppResources.Layouts.open_passphrase_lock;
	}

	public void setBackCommand(ExecutableCommand backCommand) {
		this.backCommand = backCommand;
	}

	public void setSwithToPictureLockCommand(ParameterizedCommand switchToPictureLockCommand) {
		this.switchToPictureLockCommand = switchToPictureLockCommand;
	}

	public void setNextCommand(ParameterizedCommand nextCommand) {
		this.nextCommand = nextCommand;
	}

	public void setModel(LockRoute model) {
		this.model = model;
	}

	/**
	 * Takes a View as android:onClick handlers do; onEditorAction calls it with null.
	 */
	public void openLock(View v) {

		ValueProvider o = new ValueProvider() {
			@Override
			public Object getValue() {
				return passphraseLock.getText().toString();
			}
		};
		if (nextCommand.canRun(o)) {
			nextCommand.run(o);
		} else {
			Toast.makeText(this, getString(AppResources.StringIds.label_unlock_try_again), Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(this, AppResources.AnimationIds.shake);
			passphraseLock.startAnimation(shake);
		}
	}

	@Override
	public void onBackPressed() {
		// When the injected command cannot execute, the default back handling runs.
		if (backCommand.canExecute()) {
			backCommand.execute();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Editor actions are ignored while finishing or before a model is set.
		if (isFinishing() || model == null) return false;
		// IME Done actions may arrive with a null event, so the Enter key check guards the event
		// first.
		if (v == passphraseLock && (actionId == EditorInfo.IME_ACTION_DONE ||
				(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			openLock(null);
			// Returning true marks the action as handled, so the default Done handling does not
			// run.
			return true;
		}
		return false;

	}

}
