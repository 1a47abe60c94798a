package com.tellevel.astrachat.views.options;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;

import app.account.AccountSettings;
import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

/**
 * Security settings: choose the screen lock, the default burn (self-destruct) timer of messages and the auto-lock
 * timeout. The model keeps the burn timer as its balance and the timeout as its last-updated value (ChatOptionsController).
 */
public class SecuritySettingsViewActivity extends ViewActivityBase {

    private AccountSettings model;
    private ExecutableCommand backCommand;
    private ExecutableCommand chooseScreenLockCommand;
    private ParameterizedCommand setBurnTimerCommand;
    private ParameterizedCommand setTimeoutCommand;
    private boolean initialized;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.security_settings;
    }

    @Override
    protected void updateViewFromModel() {
        if (initialized || model == null) {
            return;
        }
        initialized = true;

        Button chooseLock = (Button) findViewById(AppResources.Ids.screen_lock_option);
        chooseLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chooseScreenLockCommand != null && chooseScreenLockCommand.canExecute()) {
                    chooseScreenLockCommand.execute();
                }
            }
        });

        final String[] values = getResources().getStringArray(com.melreno.astrachat.R.array.array_burnMessagesValues);
        Spinner burnTimer = (Spinner) findViewById(AppResources.Ids.burn_timer_option);
        burnTimer.setAdapter(ArrayAdapter.createFromResource(this, com.melreno.astrachat.R.array.array_burnMessagesEntries,
                android.R.layout.simple_spinner_dropdown_item));
        for (int i = 0; i < values.length; i++) {
            if (Long.parseLong(values[i]) == model.getBalance()) {
                burnTimer.setSelection(i);
            }
        }
        burnTimer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                runWith(setBurnTimerCommand, Long.parseLong(values[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText timeout = (EditText) findViewById(AppResources.Ids.timeout_option);
        timeout.setText(String.valueOf(model.getLastUpdated()));
        timeout.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        runWith(setTimeoutCommand, Long.parseLong(timeout.getText().toString().trim()));
                    } catch (NumberFormatException e) {
                        timeout.setText(String.valueOf(model.getLastUpdated()));
                    }
                }
                return false;
            }
        });
    }

    private void runWith(ParameterizedCommand command, final Long value) {
        ValueProvider provider = new ValueProvider() {
            @Override
            public Object getValue() {
                return value;
            }
        };
        if (command != null && command.canRun(provider)) {
            command.run(provider);
        }
    }

    public void setModel(AccountSettings model) {
        this.model = model;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setChooseScreenLockCommand(ExecutableCommand chooseScreenLockCommand) {
        this.chooseScreenLockCommand = chooseScreenLockCommand;
    }

    public void setSetBurnTimerCommand(ParameterizedCommand setBurnTimerCommand) {
        this.setBurnTimerCommand = setBurnTimerCommand;
    }

    public void setSetTimeoutCommand(ParameterizedCommand setTimeoutCommand) {
        this.setTimeoutCommand = setTimeoutCommand;
    }

    @Override
    public void onBackPressed() {
        if (backCommand != null && backCommand.canExecute()) {
            backCommand.execute();
        } else {
            super.onBackPressed();
        }
    }
}
