/*
 * Binds an XMPP account setup form to an AccountSetupModel and turns the model's connection state
 * into dialogs. The first updateViewFromModel call looks up the views, attaches listeners and text
 * watchers that write each edit into the model, and hides parts that do not apply. Later calls
 * copy model values back into the fields, changing only the ones whose text differs. Login, back,
 * save, certificate acceptance and the archive start date are handed to commands injected through
 * setters, so the model and those commands must be set before the view is first updated. When the
 * model's state number changes, handleState shows a progress dialog, an error alert or a
 * certificate prompt, or runs the save command.
 */
package com.tellevel.astrachat.views.setup.astrachatclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.helpers.AvatarDrawables;

import app.xmpp.account.AccountSetupModel;

import util.StringUtils;

import sasl.Jid;

import com.melreno.astrachat.R;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import unnamed.ExecutableCommand;
import unnamed.Log2;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

/**
 * Views are looked up once and kept in fields because the watchers, the focus listener and every
 * later sync reach them; onDestroy detaches the watchers and drops the model and most commands.
 */
public class AstraChatSetupViewActivity extends ViewActivityBase {

    /**
     * Last model state that was handled. Starting at -1 means the first sync handles whatever
     * state the model reports, unless the model also reports -1.
     */
    private int state = -1;

    private EditText usernameField;
    private EditText passwordField;
    private EditText nicknameField;
    private EditText hostField;
    private EditText portField;
    private EditText resourceField;
    private EditText startArchiveDateField;
    private LinearLayout advanceSettingContainer;
    private LinearLayout hostPortContainer;
    private DiscreteSeekBar prioritySeekbar;
    private TextView priorityValue;

    private TextWatcher usernameWatcher;
    private TextWatcher passwordWatcher;
    private TextWatcher nicknameWatcher;
    private TextWatcher hostWatcher;
    private TextWatcher portWatcher;
    private TextWatcher resourceWatcher;
    private ParameterizedCommand startArchiveDateCommand;

    private ExecutableCommand loginCommand;
    private ExecutableCommand backCommand;
    private ExecutableCommand saveCommand;
    private ExecutableCommand acceptCertificateCommand;

    /**
     * Set at the end of the first updateViewFromModel so views are looked up and listeners
     * attached only once, however often a refresh is triggered.
     */
    private boolean initialized;

    /**
     * Every listener and watcher below dereferences this, so it must be set before the first
     * update; onDestroy nulls it.
     */
    protected AccountSetupModel model;

    @Override
    public int getContentViewId() {
        return R.layout.setup;
    }

    @Override
    protected void onDestroy() {
        // Detaches each watcher from its field. The null checks cover an activity destroyed before
        // the first update assigned the fields.
        super.onDestroy();

        if (usernameField != null) {
            usernameField.removeTextChangedListener(usernameWatcher);
        }

        if (passwordField != null) {
            passwordField.removeTextChangedListener(passwordWatcher);
        }

        if (nicknameField != null) {
            nicknameField.removeTextChangedListener(nicknameWatcher);
        }

        if (hostField != null) {
            hostField.removeTextChangedListener(hostWatcher);
        }

        if (portField != null) {
            portField.removeTextChangedListener(portWatcher);
        }

        if (resourceField != null) {
            resourceField.removeTextChangedListener(resourceWatcher);
        }

        backCommand = null;
        loginCommand = null;
        saveCommand = null;
        model = null;
    }

    @Override
    protected void updateViewFromModel() {

        if (!initialized) {
            // Keeps the soft keyboard hidden when the form first opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
                getSupportActionBar().setTitle(R.string.label_account_detail);
            }

            TextView accountName = (TextView) findViewById(R.id.AccountTypeName);
            // get a reference to the view fields
            usernameField = findViewById(R.id.username_field);
            passwordField = findViewById(R.id.password_field);
            nicknameField = findViewById(R.id.description_field);

            hostField = findViewById(R.id.host_field);
            portField = findViewById(R.id.port_field);
            resourceField = findViewById(R.id.resource_field);
            //use tls
            CheckBox tls = findViewById(R.id.tls);
            //compression
            CheckBox compression = findViewById(R.id.compression);
            //allow plain text authentication
            CheckBox nonSaslLogin = findViewById(R.id.non_sasl_logins);
            //priority
            prioritySeekbar = findViewById(R.id.priority_seekbar);
            priorityValue = findViewById(R.id.priorityValue);
            //advance setting
            advanceSettingContainer = findViewById(R.id.advanceSettingContainer);

            hostPortContainer = findViewById(R.id.host_port_container);
            CheckBox overrideHost = findViewById(R.id.overrideHost);

            final CheckBox enableLogin = findViewById(R.id.enable_login);

            View btnLoginCancel = findViewById(R.id.login_cancel);
            View btnLogin = findViewById(R.id.login_button);

            // setBackground only exists from API 16, so older releases fall back to
            // setBackgroundDrawable with the same accent drawable.
            if (Build.VERSION.SDK_INT >= 16) {
                btnLoginCancel.setBackground(AvatarDrawables.createAccentStateDrawable(this));
                btnLogin.setBackground(AvatarDrawables.createAccentStateDrawable(this));
            } else {
                btnLoginCancel.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
                btnLogin.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
            }


            // The advanced checkbox only shows or hides the advanced container and writes nothing
            // to the model.
            CheckBox advance = findViewById(R.id.advanceSetting);
            advance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    if (isChecked)
                        advanceSettingContainer.setVisibility(View.VISIBLE);
                    else
                        advanceSettingContainer.setVisibility(View.GONE);
                }
            });

            // The override box decides whether host and port are entered by hand. Checking it
            // enables SRV in the model, derives the host from the username and reveals the host
            // and port fields. Unchecking it clears the host and resets the port to 5222, the
            // standard XMPP client port. Once the watchers are attached, these setText calls also
            // reach the model through hostWatcher and portWatcher.
            overrideHost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    model.setSrvEnabled(isChecked);

                    if (isChecked) {
                        getServerFromUsername(); // call this before set get model host
                        hostField.setText(model.getHost());
                        hostPortContainer.setVisibility(View.VISIBLE);
                    } else {
                        hostField.setText("");
                        portField.setText(String.valueOf(5222));
                        hostPortContainer.setVisibility(View.GONE);
                    }
                }
            });

            // Writes each progress value into the model and the label without checking fromUser,
            // so the programmatic setProgress in the sync below also passes through here, with the
            // value the model already holds.
            prioritySeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    model.setPriority(value);
                    priorityValue.setText(String.valueOf(value));
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // The username can only be edited when the model reports it as enabled.
            usernameField.setEnabled(model.isEnabled());

            // Only saved accounts may toggle host override. A new account gets the box hidden and
            // forced checked. If the box was unchecked, this fires the listener above before any
            // text watcher is attached.
            if (model.isSaved()) {
                overrideHost.setVisibility(View.VISIBLE);
            } else {
                overrideHost.setVisibility(View.GONE);
                overrideHost.setChecked(true); // a saved account's form shows and keeps its host and port
            }

            usernameWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skips writing once the activity is finishing, so text changes during
                    // teardown do not reach the model.
                    if (isFinishing()) {
                        return;
                    }

                    model.setUsername(s.toString());
                }
            };

            // Leaving the username field derives the model's host again from what was typed.
            usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        getServerFromUsername();
                    }

                }
            });

            passwordWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isFinishing()) {
                        return;
                    }

                    model.setPassword(s.toString());
                }
            };

            nicknameWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isFinishing()) {
                        return;
                    }

                    // The nickname field feeds the model's resource value, while resourceField
                    // feeds setResourceName. updateViewFromModel reads them back in the same
                    // pairing.
                    model.setResource(s.toString());
                }
            };

            hostWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isFinishing()) {
                        return;
                    }

                    model.setServiceName(s.toString());
                }
            };

            portWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isFinishing()) {
                        return;
                    }

                    // Empty or non-numeric text makes Integer.valueOf throw, so the port becomes
                    // null. For example, "" or "52a" gives null, and "5222" gives 5222. The sync
                    // then shows an empty field, and onLogin flags it when SRV is enabled.
                    try {
                        model.setPort(Integer.valueOf(s.toString()));
                    } catch (NumberFormatException e) {
                        model.setPort(null);
                    }
                }
            };

            resourceWatcher = new TextWatcher() {
                // Works in onTextChanged, where the changed span is known. It passes the new text,
                // the range from start to start + count, and whether characters were inserted
                // (count > 0), so the model can judge the edit.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (isFinishing()) {
                        return;
                    }

                    try {
                        model.setResourceName(s.toString(), start, start + count, count > 0);
                    } catch (IllegalArgumentException e) {
                        // On a rejected edit, the model's message is shown as a toast and the
                        // field is reset to the model's value, with the cursor moved to the end.
                        // This setText fires the watcher again, now with the model's own value.
                        Toast.makeText(AstraChatSetupViewActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        resourceField.setText(model.getResourceName());

                        if (model.getResourceName() != null) {
                            resourceField.setSelection(model.getResourceName().length());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            // Each checkbox is set from the model before its listener is attached, so the initial
            // setChecked does not write back into the model.
            tls.setChecked(model.isUseTls());
            tls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    model.setUseTls(isChecked);
                }
            });

            compression.setChecked(model.isUseSasl());
            compression.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    model.setUseSasl(isChecked);
                }
            });

            nonSaslLogin.setChecked(model.isUseCompression());
            nonSaslLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    model.setUseCompression(isChecked);
                }
            });

            // The enable-login box appears only when the model reports keep-alive, and then it
            // mirrors the model's global flag.
            if (model.isKeepAlive()) {
                enableLogin.setVisibility(View.VISIBLE);
                enableLogin.setChecked(model.isGlobalFlag());
                enableLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        model.setGlobalFlag(isChecked);
                    }
                });
            } else {
                enableLogin.setVisibility(View.GONE);
            }

            // Watchers are attached only after the code above has set field text, so those earlier
            // setText calls do not write into the model. From here on, every edit does.
            usernameField.addTextChangedListener(usernameWatcher);
            passwordField.addTextChangedListener(passwordWatcher);
            nicknameField.addTextChangedListener(nicknameWatcher);

            hostField.addTextChangedListener(hostWatcher);
            portField.addTextChangedListener(portWatcher);
            resourceField.addTextChangedListener(resourceWatcher);
            accountName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.xmpp, 0, 0, 0);
            accountName.setText(getString(R.string.xmpp));

            // The account name label gets a stroke background on API 17 and above; on older
            // releases it is hidden.
            if (Build.VERSION.SDK_INT > 16) {
                accountName.setBackground(AvatarDrawables.createStrokeDrawable(AstraChatSetupViewActivity.this));
            } else {
                accountName.setVisibility(View.GONE);
            }

            // Holds the current moment and is shared by both date providers and the picker's
            // maximum date. The auto-connect provider below resets it to today at 00:00 when its
            // value is read.
            Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            // The picked day at 00:00 reaches the start-archive command through a provider. A day
            // later than calendar, such as tomorrow, is clamped to calendar's time, while an
            // earlier day is passed as picked.
            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                    startArchiveDateCommand.run(new ValueProvider() {
                        @Override
                        public Object getValue() {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth, 0, 0);

                            if (newDate.getTime().getTime() > calendar.getTime().getTime()) {
                                // if choose greater than current date maintain
                                return calendar.getTime();
                            } else {
                                Log2.log("JJ", new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.US).format(newDate.getTime()));
                                return newDate.getTime();
                            }

                        }
                    });

                    // The field is filled from the model's last connect time after the command
                    // runs, so it shows what the model kept rather than the raw pick.
                    startArchiveDateField.setText(dateFormatter.format(model.getLastConnectTime()));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            startArchiveDateField = findViewById(R.id.start_archive_date);
            Button btnStartArchiveDate = findViewById(R.id.btn_set_start_archive_date);

            // The archive start date controls exist only for auto-connect models. The command is
            // seeded at once with today at 00:00, so it must be set before the first update.
            // Otherwise the field, the button and the label are all hidden.
            if (model.isAutoConnect()) {
                startArchiveDateCommand.run(new ValueProvider() {
                    @Override
                    public Object getValue() {
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0);
                        return calendar.getTime();
                    }
                });

                startArchiveDateField.setText(dateFormatter.format(model.getLastConnectTime()));

                btnStartArchiveDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        datePickerDialog.vibrate(true);
                        // Caps the picker at calendar so later days cannot be chosen; the clamp in
                        // the listener still bounds the value it passes on.
                        datePickerDialog.setMaxDate(calendar);
                        datePickerDialog.show(getFragmentManager(), "date picker");
                    }
                });
            } else {
                startArchiveDateField.setVisibility(View.GONE);
                btnStartArchiveDate.setVisibility(View.GONE);
                findViewById(R.id.start_archive_date_lbl).setVisibility(View.GONE);
            }

            // Marks setup done so later refreshes only run the sync below.
            initialized = true;
        }

        // Each field is rewritten only when its text differs from the model, because setText fires
        // the field's watcher, which would write the same value back into the model.
        String username = model.getUsername();
        String nickname = model.getResource();
        String host = model.getServiceName();
        // A null port becomes an empty field, matching how portWatcher turns empty text into null.
        String port = model.getPort() == null ? "" : String.valueOf(model.getPort());
        String resource = model.getResourceName();
        int priority = model.getPriority();

        if (usernameField != null && !usernameField.getText().toString().equals(username)) {
            usernameField.setText(username);
        }

        if (nicknameField != null && !nicknameField.getText().toString().equals(nickname)) {
            nicknameField.setText(nickname);
        }

        if (hostField != null && !hostField.getText().toString().equals(host)) {
            hostField.setText(host);
        }

        if (portField != null && !portField.getText().toString().equals(port)) {
            portField.setText(port);
        }

        if (resourceField != null && !resourceField.getText().toString().equals(resource)) {
            resourceField.setText(resource);
        }

        if (priorityValue != null && !priorityValue.getText().equals(String.valueOf(priority))) {
            priorityValue.setText(String.valueOf(priority));
        }

        if (prioritySeekbar != null && prioritySeekbar.getProgress() != priority) {
            prioritySeekbar.setProgress(priority);
        }

        // Dialogs follow state changes only, so repeated syncs with the same state do not reopen a
        // dialog.
        if (state != model.getState()) {
            state = model.getState();

            handleState(state);
        }
    }

    /**
     * Maps a model state number to the UI. States 1 and 2 show a cancelable signing-in progress
     * dialog whose cancel runs backCommand. States 3 and 5 to 9 show an error alert with the
     * matching message. State 4 shows the certificate prompt, and state 10 runs saveCommand. Any
     * other value leaves the current dialog as it is.
     */
    private void handleState(int state) {
        switch (state) {
            // signing in
            case 1:
            case 2:
                setDialog(ProgressDialog.show(this, "", getResources().getString(R.string.signing_in), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                backCommand.execute();
                            }
                        }));

                break;

            case 3:
                setDialog(createLoginAlertBuilder(R.string.label_cant_connect_content));
                break;

            // server certificate is not trusted
            case 4:

                // With no certificates, only a communication failure is reported. Otherwise the
                // first certificate's subject, type and validity window go into the message, with
                // dates in a fixed US pattern. Accept runs acceptCertificateCommand and Back runs
                // backCommand.
                if (model.getCertificates() == null) {
                    setDialog(createLoginAlertBuilder(R.string.label_failed_to_communicate_with_the_server));
                } else {

                    X509Certificate cert = model.getCertificates()[0];
                    DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                    String subject = cert.getSubjectDN().getName();
                    Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.title_login_error)
                            .setMessage(String.format(getString(R.string.message_certificate_not_trusted),
                                    subject, cert.getType(), format.format(cert.getNotBefore()),
                                    format.format(cert.getNotAfter())))
                            .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    acceptCertificateCommand.execute();
                                }
                            })
                            .setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backCommand.execute();
                                }
                            })
                            .show();

                    // The dialog is shown by the builder and also handed to setDialog, so the base
                    // activity holds the current one.
                    setDialog(alertDialog);
                }

                break;

            case 5:
                setDialog(createLoginAlertBuilder(R.string.label_not_authorized));
                break;

            case 6:
                setDialog(createLoginAlertBuilder(R.string.label_tls_not_supported));
                break;

            case 7:
                setDialog(createLoginAlertBuilder(R.string.label_non_sasl_not_supported));
                break;

            case 8:
                setDialog(createLoginAlertBuilder(R.string.label_resource_conflict));
                break;

            case 9:
                setDialog(createLoginAlertBuilder(R.string.label_compression_not_supported));
                break;

            // save the account
            case 10:
                saveCommand.execute();
                break;

            default:
                break;

        }
    }

    /**
     * Builds and shows a login error alert. Both its button and cancelling it run backCommand, so
     * every error state leaves the same way. The shown dialog is returned for setDialog.
     */
    private Dialog createLoginAlertBuilder(int resourceId) {

        return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.title_login_error)
                .setMessage(resourceId)
                .setPositiveButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backCommand.execute();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        backCommand.execute();
                    }
                })
                .show();

    }

    /**
     * Derives the model host from the username text. When the domain Jid reports differs from the
     * whole text, that domain becomes the host. When it equals the whole text, or Jid rejects the
     * text with IllegalArgumentException, the host is set to "". Empty text leaves the host
     * unchanged.
     */
    private void getServerFromUsername() {

        String jidTxt = usernameField.getText().toString();

        if (!StringUtils.isEmpty(jidTxt)) {

            try {
                Jid jid = new Jid(jidTxt);

                if (!jid.getDomain().equals(jidTxt)) {
                    String host = jid.getDomain();
                    model.setHost(host);
                } else {
                    model.setHost("");
                }
            } catch (IllegalArgumentException ex) {
                model.setHost("");
            }
        }
    }

    /**
     * The model and every command are injected from outside; the listeners created in
     * updateViewFromModel call them later, so they are all needed before the user acts.
     */
    public void setModel(AccountSetupModel model) {
        this.model = model;
    }

    public void setLoginCommand(ExecutableCommand loginCommand) {
        this.loginCommand = loginCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setSaveCommand(ExecutableCommand saveCommand) {
        this.saveCommand = saveCommand;
    }

    public void setAcceptCertificateCommand(ExecutableCommand acceptCertificateCommand) {
        this.acceptCertificateCommand = acceptCertificateCommand;
    }

    /**
     * Refreshes the host from the username first, so canExecute judges the current text. If login
     * can run and the model reports getFirstRoute, a warning must be confirmed first: OK clears
     * the dialog and logs in, while Cancel only clears it. If login cannot run, an error is set on
     * each field that explains why.
     */
    public void onLogin(View view) {
        getServerFromUsername();

        if (loginCommand.canExecute()) {
            if (model.getFirstRoute()) {
                Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.title_dialog_warning)
                        .setMessage(getString(R.string.message_warning_edit_account))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDialog(null);
                                loginCommand.execute();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDialog(null);
                            }
                        })
                        .show();

                setDialog(alertDialog);
            } else {
                loginCommand.execute();
            }
        } else {
            // A missing server is reported on the username field because the host is derived from
            // it; an empty username takes precedence over it.
            if (StringUtils.isEmpty(model.getUsername())) {
                usernameField.setError(getString(R.string.label_empty_username));
            } else  if (StringUtils.isEmpty(model.getHost())) {
                usernameField.setError(getString(R.string.label_empty_server));
            }

            if (StringUtils.isEmpty(model.getPassword())) {
                passwordField.setError(getString(R.string.label_empty_password));
            }

            // Host and port errors apply only with SRV enabled, when the host and port fields are
            // in use.
            if (StringUtils.isEmpty(model.getServiceName()) && model.isSrvEnabled()) {
                hostField.setError(getString(R.string.label_empty_host));
            }

            if (model.getPort() == null && model.isSrvEnabled()) {
                portField.setError(getString(R.string.label_empty_port));
            }
        }
    }

    /**
     * Hardware back and the cancel button share one confirmation, so leaving the form always asks
     * first.
     */
    @Override
    public void onBackPressed() {
        ShowBackConfirmation();
    }

    public void onCancel(View view) {
        ShowBackConfirmation();

    }

    /**
     * OK runs backCommand only when it can execute; otherwise the alert just closes. Cancel clears
     * the held dialog.
     */
    public void ShowBackConfirmation() {

        setDialog(new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(R.string.message_confirmation_reset_all_changes)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (backCommand.canExecute()) {
                            backCommand.execute();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDialog(null);
                    }
                })
                .show());
    }

    /**
     * Needed before the first update for auto-connect models, because the archive branch runs it
     * right away and again after each pick.
     */
    public void setStartArchiveDateCommand(ParameterizedCommand startArchiveDateCommand) {
        this.startArchiveDateCommand = startArchiveDateCommand;
    }
}
