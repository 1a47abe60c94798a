/*
 * Setup form for choosing a passphrase and typing it again, kept in step with a UsernameRoute
 * model through injected commands. Every edit to either field is pushed to the model by its set
 * command, and updateViewFromModel writes model values back only where they differ, then fades the
 * OK button by whether savePassphraseLockCommand can execute. Pressing OK shows an error for the
 * model state recorded at the last update, then runs the save command. The model and all the
 * commands must be set before fields change or an update runs, since none is null-checked.
 */
package com.tellevel.astrachat.views.setup;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melreno.astrachat.AppResources;
import app.ui.helpers.AvatarDrawables;
import com.tellevel.astrachat.views.ViewActivityBase;
import android.support.v4.view.ViewCompat;

import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.UsernameRoute;
import unnamed.ValueProvider;

public class SelectPassphraseLockViewActivity extends ViewActivityBase {

	private ExecutableCommand backCommand;
	private ParameterizedCommand setPassphraseCommand;
	private UsernameRoute model;
	/**
	 * Starts at -1, matching no case in handleState, until the first update copies the model
	 * state.
	 */
	private int state = -1;
	private EditText passphraseLock;
	private EditText confirmPassphraseLock;
	private Button btnOK;
	private ExecutableCommand savePassphraseLockCommand;
	private ParameterizedCommand setConfirmPassphraseLockCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passphraseLock = (EditText) findViewById(AppResources.Ids.txtPassphraseLock);
		confirmPassphraseLock = (EditText) findViewById(AppResources.Ids.txtConfirmPassphraseLock);
		btnOK = (Button) findViewById(AppResources.Ids.btnOK);
		// setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			btnOK.setBackground(AvatarDrawables.createAccentStateDrawable(this));
		} else {
			//noinspection deprecation
			btnOK.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
		}
		getSupportActionBar().setTitle(getString(AppResources.StringIds.select_passphrase_lock));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
		passphraseLock.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(final Editable editable) {
				// Each change pushes the whole field text; the provider reads the editable when
				// the command asks for it.
				setPassphraseCommand.run(new ValueProvider() {
					@Override
					public Object getValue() {
						return editable.toString();
					}
				});
			}
		});
		confirmPassphraseLock.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(final Editable editable) {
				setConfirmPassphraseLockCommand.run(new ValueProvider() {
					@Override
					public Object getValue() {
						return editable.toString();
					}
				});
			}
		});


	}

	@Override
	protected void updateViewFromModel() {
		// Text is written only when it differs, since setText would fire the watcher again and
		// reset the cursor while the user types.
		if (!model.getUsername().equals(passphraseLock.getText().toString())) {
			passphraseLock.setText(model.getUsername());
		}
		if (!model.getChecked().equals(confirmPassphraseLock.getText().toString())) {
			confirmPassphraseLock.setText(model.getChecked());
		}
		validateButtonOk();
		// Recorded here so confirm can show the matching error later.
		if (state != model.getState()) {
			state = model.getState();
		}

	}

	/**
	 * Code 2 puts a too-short error with the minimum length on the first field, 4 a too-long error
	 * with the maximum, and 5 an error on the confirm field; other codes set nothing. With state 2
	 * and a minimum of 8, the message is formatted with 8.
	 */
	private void handleState() {
		switch (state) {
			case 2:
				passphraseLock.setError(getString(AppResources.StringIds.label_passphrase_lock_less,
						model.getMinLength()));
				break;
			case 5:
				confirmPassphraseLock.setError(getString(AppResources.StringIds.label_error_passphrase_lock));
				break;
			case 4:
				passphraseLock.setError(getString(AppResources.StringIds.label_passphrase_lock_more,
						model.getMaxLength()));
				break;
			default:
				break;
		}
	}

	private void validateButtonOk() {
		if (savePassphraseLockCommand.canExecute()) {
			// Only the opacity changes, to 1 or 0.5 over 200 ms; the button stays clickable and
			// confirm still runs.
			ViewCompat.animate(btnOK).setDuration(200).alpha(1);
		} else {
			ViewCompat.animate(btnOK).setDuration(200).alpha((float) 0.5);
		}
	}

	@Override
	public int getContentViewId() {
		return AppResources.Layouts.select_passphrase_lock;
	}

	public void setBackCommand(ExecutableCommand backCommand) {
		this.backCommand = backCommand;
	}

	public void setSetPassphraseCommand(ParameterizedCommand setPassphraseCommand) {
		this.setPassphraseCommand = setPassphraseCommand;
	}

	public void setModel(UsernameRoute model) {
		this.model = model;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onBackPressed() {
		backCommand.execute();
	}

	public void confirm(View view) {
		// The error shown comes from the state copied at the last update, before the save command
		// executes.
		handleState();
		savePassphraseLockCommand.execute();
	}

	public void setSavePassphraseLockCommand(ExecutableCommand savePassphraseLockCommand) {
		this.savePassphraseLockCommand = savePassphraseLockCommand;

	}

	public void setSetConfirmPassphraseLockCommand(ParameterizedCommand setConfirmPassphraseLockCommand) {
		this.setConfirmPassphraseLockCommand = setConfirmPassphraseLockCommand;
	}
}
