/*
 * Screen that edits a contact's alias and shows its username or email, avatar and profile name.
 * The presenter sets the model and commands first. The first updateViewFromModel looks up the
 * views and wires them, and later calls only resync the text fields from the model. Alias edits go
 * straight into the model through a text watcher, Save runs the save command and back runs the
 * back command. The delete and block commands are only stored.
 */
package com.tellevel.astrachat.views.contact;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;

import imaging.AvatarTarget;

import util.StringUtils;

import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;

import unnamed.AppConfig;
import unnamed.ContactRoutes;
import unnamed.ExecutableCommand;

public class UpdateContactViewActivity extends ViewActivityBase {

    private TextView phoneNumberField;
    private EditText aliasField;
    private ContactRoutes model;
    ExecutableCommand backCommand;
    ExecutableCommand saveCommand;
    ExecutableCommand deleteContactCommand;
    ExecutableCommand blockContactCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            getSupportActionBar().setTitle(AppResources.StringIds.menu_addContact_update);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    protected void updateViewFromModel() {
        loadViews();
        String alias = model.getContactDisplayName();
        String phoneNumber = model.getEmail();
        // When the configured flavor equals the app name, the username derived from the email is
        // shown instead of the email.
        if(AppConfig.flavor.equals(AppConfig.appName)) {
            phoneNumber = model.getUsernameFromEmail();
        }
        // Text is written only when it differs, since setting the alias field fires the watcher,
        // which writes the display name back into the model. A null value clears the field.
        if (phoneNumberField != null &&
                phoneNumber != null &&
                !phoneNumber.equals(phoneNumberField.getText().toString())) {
            phoneNumberField.setText(phoneNumber);
        } else if (phoneNumber == null && phoneNumberField != null) {
            phoneNumberField.setText("");
        }
        if (aliasField != null &&
                alias != null &&
                !alias.equals(aliasField.getText().toString())) {
            aliasField.setText(alias);
        } else if (alias == null && aliasField != null) {
            aliasField.setText("");
        }
    }

    private void loadViews() {
        // Both fields being null acts as the first-run flag, so the wiring below happens once.
        if (phoneNumberField == null && aliasField == null) {
            phoneNumberField = (TextView) this.findViewById(AppResources.Ids.phone);
            // This starting text may be replaced right away by updateViewFromModel with the email.
            phoneNumberField.setText(model.getUsernameFromEmail());
            ((AppCompatButton) this.findViewById(AppResources.Ids.btnSave)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateContactViewActivity.this.onSave();
                }
            });
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit sends the whole current text to the model as the new display
                    // name.
                    model.setDisplayName(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            aliasField = (EditText) this.findViewById(AppResources.Ids.alias);
            aliasField.addTextChangedListener(watcher);
            // The watcher is already attached here, so this initial setText also passes the same
            // name back to the model.
            aliasField.setText(model.getContactDisplayName());
            // Puts the cursor at the end of the loaded alias.
            aliasField.setSelection(aliasField.getText().length());

            RoundedImageView avatar = (RoundedImageView) findViewById(AppResources.Ids.avatar_button);
            ContactAvatarLoader.loadAvatar(new AvatarTarget(avatar), model.getContact(), UpdateContactViewActivity.this, model.getAccountSettings());
            AppCompatTextView profile = (AppCompatTextView) findViewById(AppResources.Ids.pm_field);
            Drawable wrappedDrawable = DrawableCompat.wrap(profile.getBackground());
            // mutate keeps the tint from spreading to other views that share the same background
            // drawable.
            DrawableCompat.setTint(wrappedDrawable.mutate(), AvatarDrawables.getAccentColor(UpdateContactViewActivity.this));
            String profileName = model.getProfileName();
            // An empty or missing profile name hides the profile label.
            if(!StringUtils.isEmpty(profileName)) {
                profile.setVisibility(View.VISIBLE);
                profile.setText(profileName);
            } else {
                profile.setVisibility(View.GONE);
            }
        }
    }

    public void onSave() {
        // Requires saveCommand to have been set by the presenter.
        saveCommand.execute();
    }


    @Override
    public int getContentViewId() {
        return AppResources.Layouts.update_contact;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setSaveCommand(ExecutableCommand saveCommand) {
        this.saveCommand = saveCommand;
    }

    public void setDeleteContactCommand(ExecutableCommand deleteContactCommand) {
        this.deleteContactCommand = deleteContactCommand;
    }

    public void setBlockContactCommand(ExecutableCommand blockContactCommand) {
        this.blockContactCommand = blockContactCommand;
    }

    @Override
    public void onBackPressed() {
        // Back runs the back command instead of the default finish, so backCommand must be set.
        this.backCommand.execute();
    }

    public void setModel(ContactRoutes model) {
        this.model = model;
    }
}
