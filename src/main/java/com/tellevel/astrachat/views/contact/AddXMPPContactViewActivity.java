/*
 * Screen that collects a contact's username, stored as the model's email, and an alias, then adds
 * them through addCommand after a confirmation dialog. updateViewFromModel binds the fields once
 * and attaches watchers that copy edits into the ContactModel. It then copies non-empty model
 * values back into the fields and shows an already-a-contact dialog while the state is 1. When the
 * app reports encryption, encrypt hides the editable fields behind derived text. Focus on those
 * derived fields, or pressing add, routes to the screen lock with the entered values stored in the
 * route options. setModel, setAddCommand and setBackCommand must be called before the first
 * updateViewFromModel or any back press, because those paths use them without null checks.
 */
package com.tellevel.astrachat.views.contact;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import util.StringUtils;

import app.ui.helpers.AvatarDrawables;

import com.melreno.astrachat.R;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;

import unnamed.ExecutableCommand;
import unnamed.ContactModel;

import android.support.v4.view.ViewCompat;

/**
 * Interacts with the user to add a contact to the contact list.
 */
public class AddXMPPContactViewActivity extends ViewActivityBase {
    /**
     * Becomes true once the views are bound and the watchers attached.
     */
    private boolean isInitialized;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fields are still null if updateViewFromModel never ran; otherwise the watchers added
        // there are detached.
        if ( usernameField != null ) {
            usernameField.removeTextChangedListener(usernameWatcher);
        }

        if ( aliasField != null ) {
            aliasField.removeTextChangedListener(aliasWatcher);
        }
    }


    public void setAddCommand(final ExecutableCommand inCommand) {
        addCommand = inCommand;
    }


    public void setBackCommand(final ExecutableCommand inCommand) {
        backCommand = inCommand;
    }


    public void setModel(ContactModel inModel) {
        model = inModel;
    }


    /*
         * (non-Javadoc)
         * 
         * @see
         * ViewActivityBase#updateViewFromModel()
         */

    @Override
    protected void updateViewFromModel() {
        if (!isInitialized) {
            usernameField = (EditText) findViewById(R.id.username_field);
            aliasField = (EditText) findViewById(R.id.alias_field);
            encryptedUsernameField = (EditText) findViewById(R.id.encrypted_username_field);
            encryptedAliasField = (EditText) findViewById(R.id.encrypted_alias_field);

            // email watcher
            usernameWatcher = new TextWatcher() {

                // Each username edit becomes the model's email and re-evaluates the add button.
                @Override
                public void afterTextChanged(final Editable s) {
                    model.setEmail(s.toString());
                    validateAddButton();

                }


                @Override
                public void beforeTextChanged(final CharSequence s,
                                              final int start, final int count, final int after) {}


                @Override
                public void onTextChanged(final CharSequence s,
                                          final int start, final int before, final int count) {}
            };

            // Alias watcher
            aliasWatcher = new TextWatcher() {

                // Alias edits are stored as the model's name, and the add button is not
                // re-evaluated for them.
                @Override
                public void afterTextChanged(final Editable s) {
                    model.setName(s.toString());
                }


                @Override
                public void beforeTextChanged(final CharSequence s,
                                              final int start, final int count, final int after) {}


                @Override
                public void onTextChanged(final CharSequence s,
                                          final int start, final int before, final int count) {}
            };

            // assign them
            usernameField.addTextChangedListener(usernameWatcher);
            aliasField.addTextChangedListener(aliasWatcher);

            // Runs on both gaining and losing focus; while the app is encrypted, either one routes
            // to the screen lock.
            encryptedUsernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if( AndroidApplication.isEncrypted() ){
                        routeToOpenScreenLock();
                    }
                }
            });

            encryptedAliasField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if( AndroidApplication.isEncrypted() ){
                        routeToOpenScreenLock();
                    }
                }
            });

            // assign buttons
            addButton = (Button) findViewById(R.id.add_button);

            // setBackground exists from API 16, and older versions use the deprecated setter.
            if (Build.VERSION.SDK_INT >= 16) {
                addButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));
            } else {
                addButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
            }

            validateAddButton();
            isInitialized = true;
        }

        // apply the values of the model
        if (!StringUtils.isEmpty(model.getEmail())) {
            usernameField.setText(model.getEmail());
            usernameField.setSelection(model.getEmail().length());
        }

        if (!StringUtils.isEmpty(model.getGroupName())) {
            aliasField.setText(model.getGroupName());
            aliasField.setSelection(model.getGroupName().length());
        }

        // state 1 means the contact is already in the contact list
        if (model.getState() == 1) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.message_addManggaContact_alreadyContact)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    setDialog(null);
                                }
                            });
            setDialog(builder.show());
        }
    }


    /**
     * Called when the add button was clicked; asks for confirmation before
     * the contact is added.
     * 
     * @param inButton
     *            - the add button
     */

    public void onAdd(final View inButton) {
        // While the app is encrypted, nothing is added and the screen lock opens instead.
        if( AndroidApplication.isEncrypted() ){
            routeToOpenScreenLock();
            return;
        }

        if (addCommand.canExecute()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_dialog_confirm)
                    .setMessage(getString(R.string.message_confirmAdd,model.getEmail()))
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addCommand.execute();
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }else if (StringUtils.isEmpty(model.getEmail())) {
            usernameField.setError(getString(R.string.error_required_username));
        } else if(model.getEmail().length() <= 3){
            usernameField.setError(getString(R.string.error_min_character, 3));
        } else if (!model.getEmail().contains("@")){
            usernameField.setError(getString(R.string.error_required_character, "@"));
        }
    }


    private void validateAddButton() {
        // Only the alpha changes; the button stays clickable so that onAdd can still show the
        // validation errors.
        if (!addCommand.canExecute()) {
            ViewCompat.animate(addButton).setDuration(200L).alpha(0.5f);
        } else {
            ViewCompat.animate(addButton).setDuration(200L).alpha(1.0f);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always runs backCommand, with no null or canExecute check.
        backCommand.execute();
    }

    @Override
    public void encrypt(){
        super.encrypt();

        // Each value is replaced on screen by HashUtil.derivePassword of the model value, with the
        // value joined to the account username as the third argument. The derived field is then
        // shown and the editable one hidden.
        String encryptedUsernameText = HashUtil.derivePassword(model.getEmail(),
                null,
                model.getEmail() + model.getAccount().getUsername());
        encryptedUsernameField.setText(encryptedUsernameText);
        encryptedUsernameField.setVisibility(View.VISIBLE);
        usernameField.setVisibility(View.GONE);

        String encryptedAliasText = HashUtil.derivePassword(model.getGroupName(),
                null,
                model.getGroupName() + model.getAccount().getUsername());
        encryptedAliasField.setText(encryptedAliasText);
        encryptedAliasField.setVisibility(View.VISIBLE);
        aliasField.setVisibility(View.GONE);
    }

    @Override
    public void decrypt(){
        super.decrypt();

        // Restores the editable fields. The derived fields keep their last text but are hidden.
        encryptedUsernameField.setVisibility(View.GONE);
        usernameField.setVisibility(View.VISIBLE);

        encryptedAliasField.setVisibility(View.GONE);
        aliasField.setVisibility(View.VISIBLE);
    }

    @Override
    protected void routeToOpenScreenLock() {
        // A non-empty email and a non-empty group name are stored under "username" and "alias" in
        // the current route's options before the base routing runs.
        if( !StringUtils.isEmpty(model.getEmail())) {
            ((AndroidApplication)getApplication()).getCurrentRoute().getOptions().put("username", (Object) model.getEmail());
        }
        if( !StringUtils.isEmpty(model.getGroupName())) {
            ((AndroidApplication)getApplication()).getCurrentRoute().getOptions().put("alias", (Object) model.getGroupName());
        }
        super.routeToOpenScreenLock();
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.add_xmpp_contact;
    }


    private EditText aliasField;
    private EditText usernameField;
    private EditText encryptedAliasField;
    private EditText encryptedUsernameField;

    private Button addButton;


    private TextWatcher usernameWatcher;

    private TextWatcher aliasWatcher;

    private ContactModel model;

    private ExecutableCommand backCommand;

    private ExecutableCommand addCommand;

}
