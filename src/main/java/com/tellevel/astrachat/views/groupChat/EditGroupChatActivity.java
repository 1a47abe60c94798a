/*
 * Shows a group chat's details and participant grid, and passes user actions on to injected
 * commands. The model and the commands are set through the setters. Each updateViewFromModel call
 * then builds the views once, drains the model's queued participant changes into GroupChatAdapter,
 * refreshes the name, server, avatar and count, and invalidates the options menu. The edit and
 * save items and the enabled state of the name field follow enableEditGroupChatNameCommand and
 * saveGroupChatNameCommand. Tapping a participant opens an option dialog shaped by the user's
 * affiliation and the contact, and encrypt and decrypt swap the plain fields for derived strings.
 */
package com.tellevel.astrachat.views.groupChat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.AppResources;

import app.groupchat.Affiliation;
import app.groupchat.ChatSession;
import app.groupchat.GroupChatParticipant;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.VoipCallHelper;

import imaging.AvatarTarget;

import java.util.AbstractMap;

import unnamed.AccountStatusTracker;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.Contact2;
import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

public class EditGroupChatActivity extends ViewActivityBase implements AdapterEventListener,
    GroupChatAdapter.OnItemChangedListener {
    
    private EditText etGroupName;
    private EditText etEncryptedGroupName;
    private EditText etEncryptedGroupServer;
    private EditText etServer;
    private TextView tvParticipant;
    /**
     * Created on first initialization, and released and nulled in onDestroy. encrypt, decrypt and
     * the encrypted branch of updateViewFromModel call refresh on it, so they rely on
     * initialization having run.
     */
    GroupChatAdapter groupChatParticipantAdapter;
    ChatSession model;
    private RoundedImageView ivAvatar;
    /**
     * Kept in a field so onDestroy can remove this same listener instance from etGroupName.
     */
    private TextWatcher etGroupNameTextWatcher;
    
    /**
     * Guards the one-time view lookup, adapter setup, text watcher and invite dialog. It stays
     * false when the action bar is missing, so the next update retries.
     */
    private boolean isInitialized;
    private ExecutableCommand backCommand;
    private ExecutableCommand saveGroupChatNameCommand;
    private ExecutableCommand enableEditGroupChatNameCommand;
    private ParameterizedCommand editGroupChatNameCommand;
    private ExecutableCommand selectContactCommand;
    private ExecutableCommand addNewGroupChatParticipantCommand;
    private ParameterizedCommand inviteOtherClientCommand;
    private ParameterizedCommand chatContactCommand;
    private ParameterizedCommand callContactCommand;
    private ParameterizedCommand unblockContactCommand;
    private ParameterizedCommand grantAdminCommand;
    
    @Override
    protected void updateViewFromModel() {
        if (!isInitialized) {
            // Without an action bar the method returns before draining model updates, so queued
            // participant changes stay in the model until a later call gets through.
            if (getSupportActionBar() == null) {
                return;
            }

            getSupportActionBar().show();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            getSupportActionBar().setTitle(AppResources.StringIds.label_group_detail);
            etGroupName = (EditText) findViewById(AppResources.Ids.etGroupName);
            etServer = (EditText) findViewById(AppResources.Ids.etServer);
            tvParticipant = (TextView) findViewById(AppResources.Ids.tvParticipant);
            RecyclerView gvParticipant = (RecyclerView) findViewById(AppResources.Ids.gvParticipant);
            ivAvatar = (RoundedImageView) findViewById(AppResources.Ids.ivAvatar);
            etEncryptedGroupName=(EditText)findViewById(AppResources.Ids.etEncryptedGroupName);
            etEncryptedGroupServer=(EditText)findViewById(AppResources.Ids.encryptedGroupServer);

            if (groupChatParticipantAdapter == null) {
                groupChatParticipantAdapter = new GroupChatAdapter(this, model.getFirstRoute(),
                    false, this, this);
                // Four columns, so for example nine items lay out as three rows.
                gvParticipant.setLayoutManager(new GridLayoutManager(this, 4));
                gvParticipant.setAdapter(groupChatParticipantAdapter);

                // Owners and admins get an extra placeholder Object item ahead of the contacts.
                // onAdapterClickHandler treats a click by such a user on the last position as a
                // request to pick new participants.
                if (model.getChat().hasAffiliation(Affiliation.OWNER)
                    || model.getChat().hasAffiliation(Affiliation.ADMIN)) {
                    groupChatParticipantAdapter.addItem(new Object());
                }
                for (Contact2 contact : model.getContacts()) {
                    groupChatParticipantAdapter.addItem(contact);
                }
            }

            // Each change snapshots the text into a final String and hands it to
            // editGroupChatNameCommand through a ValueProvider. The watcher is registered before
            // the setText calls further down, so programmatic name updates also reach the command.
            etGroupNameTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                    int before,
                    int count) {
                    final String text = s.toString();
                    ValueProvider valP = new ValueProvider() {
                        @Override
                        public Object getValue() {
                            return text;
                        }
                    };
                    editGroupChatNameCommand.run(valP);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            etGroupName.addTextChangedListener(etGroupNameTextWatcher);

            // When the add-participant command is ready, the user must confirm first. OK executes
            // the command, while Cancel makes the model drop its previous contacts and clears the
            // dialog.
            if (addNewGroupChatParticipantCommand.canExecute()) {
                setDialog(new AlertDialog.Builder(this).setMessage(AppResources.StringIds.message_confirm_invite_new_participant)
                    .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addNewGroupChatParticipantCommand.execute();
                        }
                    }).setNegativeButton(AppResources.StringIds.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface p1, int p2) {
                            model.clearPreviousContacts();
                            setDialog(null);
                        }
                    }).create());
            }

            // With AppConfig.requireAvailable set the server field is hidden; decrypt makes it
            // visible again.
            if (AppConfig.requireAvailable) {
                etServer.setVisibility(View.GONE);
            }

            isInitialized = true;
        }

        // Apply queued participant changes to the adapter
        AbstractMap.SimpleEntry<Integer, GroupChatParticipant> participantAction = null;
        // pollUpdate is drained until it returns null. Key 1 adds the participant, 2 updates it, 3
        // removes it, and any other key is dropped; for example the queue (1,A),(3,B) adds A and
        // then removes B.
        while ((participantAction = model.pollUpdate()) != null) {
            Integer idx = participantAction.getKey();
            GroupChatParticipant p = participantAction.getValue();
            if (idx == 1) {
                groupChatParticipantAdapter.addItem(p);
            } else if (idx == 2) {
                groupChatParticipantAdapter.updateEvent(p);
            } else if (idx == 3) {
                groupChatParticipantAdapter.removeEvent(p);
            }
        }

        // The name stays read-only while the edit action can still be executed. It becomes
        // editable once enableEditGroupChatNameCommand.canExecute returns false.
        etGroupName.setEnabled(!enableEditGroupChatNameCommand.canExecute());

        // In encrypted mode the name and server are replaced by HashUtil.derivePassword strings,
        // each taking the account username concatenated with the chat address. The avatar becomes
        // the generated group bitmap, and the plain name and server fields are hidden.
        if(AndroidApplication.isEncrypted()){
            etEncryptedGroupName.setText(HashUtil.derivePassword(model.getNickname(),null,(model.getAccount().getUsername()+model.getChat().getAddress()) ));
            etEncryptedGroupName.setVisibility(View.VISIBLE);
            etGroupName.setVisibility(View.GONE);
            groupChatParticipantAdapter.refresh();
            Bitmap content = AvatarDrawables.createGroupAvatarBitmap(EditGroupChatActivity.this, true);
            ivAvatar.setImageBitmap(content);
            etServer.setVisibility(View.GONE);
            etEncryptedGroupServer.setVisibility(View.VISIBLE);
            etEncryptedGroupServer.setText(HashUtil.derivePassword(model.getGroupSubject(),null,(model.getAccount().getUsername()+model.getChat().getAddress()) ));
        }else {
            etGroupName.setText(model.getNickname());
            // Puts the cursor after the last character, e.g. at index 4 for a four-letter name.
            etGroupName.setSelection(model.getNickname().length());
            etServer.setText(model.getGroupSubject());
            etServer.setEnabled(false);
            // Fills the participant label with the current contact count and the model's maximum
            // text.
            tvParticipant.setText(
                    getString(AppResources.StringIds.label_participant_per_max_participant, model.getContactCount(), model.getMaxContactsText()));
            ContactAvatarLoader.loadAvatar(new AvatarTarget(ivAvatar), model.getChat(), this, null);
        }

        // Makes the system run onPrepareOptionsMenu again, so edit and save visibility follow the
        // command states after every update.
        invalidateOptionsMenu();
    }

    @Override
    protected int getMenuRes() {
        return AppResources.MenuIds.edit_groupchat_view_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In encrypted mode this first routes to the screen lock and then still handles the item. It
     * runs the edit or save command for a matching id and always returns the result of
     * super.onOptionsItemSelected.
     */
    public boolean onMenuSelected(MenuItem item) {
        if(AndroidApplication.isEncrypted()){
            routeToOpenScreenLock();
        }
        if (item.getItemId() == AppResources.StringIds.edit) {
            enableEditGroupChatNameCommand.execute();
        } else if (item.getItemId() == AppResources.StringIds.save) {
            saveGroupChatNameCommand.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit is visible while enableEditGroupChatNameCommand can execute, and save while
        // saveGroupChatNameCommand can. Each item that is present in the menu also triggers
        // updateMenu.
        if (menu.findItem(AppResources.StringIds.edit) != null) {
            menu.findItem(AppResources.StringIds.edit).setVisible(enableEditGroupChatNameCommand.canExecute());
            updateMenu(menu);
        }
        if (menu.findItem(AppResources.StringIds.save) != null) {
            menu.findItem(AppResources.StringIds.save).setVisible(saveGroupChatNameCommand.canExecute());
            updateMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.create_group_chat;
    }

    @Override
    public void onBackPressed() {
        // Back is delegated entirely to backCommand and the base handling is not called, so
        // backCommand has to be set before the user can press back.
        backCommand.execute();
    }

    /**
     * The model and commands must be set before the first updateViewFromModel, which dereferences
     * model, editGroupChatNameCommand, addNewGroupChatParticipantCommand and
     * enableEditGroupChatNameCommand.
     */
    public void setModel(ChatSession model) {
        this.model = model;
    }

    public void setBackCommand(ExecutableCommand command) {
        backCommand = command;
    }

    public void setChangeGroupChatNameCommand(ExecutableCommand command) {
        saveGroupChatNameCommand = command;
    }

    public void setSelectContactCommand(ExecutableCommand command) {
        selectContactCommand = command;
    }

    public void setEditGroupChatNameCommand(ParameterizedCommand command) {
        editGroupChatNameCommand = command;
    }

    public void setEnableEditGroupChatNameCommand(ExecutableCommand command) {
        enableEditGroupChatNameCommand = command;
    }

    public void setAddNewGroupChatParticipantCommand(ExecutableCommand command) {
        addNewGroupChatParticipantCommand = command;
    }

    public void setInviteOtherClient(ParameterizedCommand command) {
        inviteOtherClientCommand = command;
    }

    public void setChatContactCommand(ParameterizedCommand command) {
        chatContactCommand = command;
    }

    public void setCallContactCommand(ParameterizedCommand command) {
        callContactCommand = command;
    }

    @Override
    public void onAdapterClickHandler(int position) {
        // Clicks that carry no valid position are ignored.
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        if(AndroidApplication.isEncrypted()){
            routeToOpenScreenLock();
        }
        // For owners and admins the last grid position starts contact selection, and every other
        // position is cast to Contact2 for the option dialog. With six items, position 5 selects
        // contacts and position 2 opens the dialog for that item.
        if (position == groupChatParticipantAdapter.getItemCount() - 1
            && (model.getChat().hasAffiliation(Affiliation.OWNER) || model.getChat()
            .hasAffiliation(Affiliation.ADMIN))) {
            selectContactCommand.execute();
        } else {
            showOptionDialog((Contact2) groupChatParticipantAdapter.getItem(position));
        }
    }

    private void showOptionDialog(final Contact2 contact) {
        // Only the option rows made visible below get click handlers, and the finished dialog is
        // handed to setDialog at the end.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.Layouts.edit_groupchat_participant_option_dialog);
        dialog.setCanceledOnTouchOutside(true);

        ImageView avatar = (ImageView) dialog.findViewById(AppResources.Ids.avatar);
        LinearLayout optionReinvite = (LinearLayout) dialog.findViewById(AppResources.Ids.option_reinvite);
        LinearLayout optionChat = (LinearLayout) dialog.findViewById(AppResources.Ids.option_chat);
        LinearLayout optionCall = (LinearLayout) dialog.findViewById(AppResources.Ids.option_call);
        LinearLayout optionUnblock = (LinearLayout) dialog.findViewById(AppResources.Ids.option_unblock);
        LinearLayout optionGrantAdmin = (LinearLayout) dialog.findViewById(AppResources.Ids.option_grant_admin);

        TextView nickname = (TextView) dialog.findViewById(AppResources.Ids.nickname);
        nickname.setText(contact.getDisplayName());
        ContactAvatarLoader.loadAvatar(new AvatarTarget(avatar), contact, this, model.getFirstRoute().getConnection());
        TextView invite = (TextView) dialog.findViewById(AppResources.Ids.invite);
        invite.setText(AppResources.StringIds.label_reinvite);

        // When contact.isSelected() is true, unblock is the only option offered and every other
        // branch is skipped.
        if (contact.isSelected()) {
            optionUnblock.setVisibility(View.VISIBLE);
            optionUnblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValueProvider valueProvider = new ValueProvider() {
                        @Override
                        public Object getValue() {
                            return contact;
                        }
                    };

                    unblockContactCommand.run(valueProvider);
                    setDialog(null);
                }
            });
        } else {
            // Reinvite is offered to owners and admins, and also when the contact is the current
            // account itself (bare JID equal to the account username). The command receives the
            // bare JID rather than the contact.
            if (model.getChat().hasAffiliation(Affiliation.OWNER) || model.getChat().hasAffiliation(Affiliation.ADMIN)
                || contact.getJid().toBareJid().equals(model.getAccount().getUsername())) {
                optionReinvite.setVisibility(View.VISIBLE);
                optionReinvite.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ValueProvider valueProvider = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return contact.getJid().toBareJid();
                            }
                        };

                        inviteOtherClientCommand.run(valueProvider);
                        dialog.dismiss();
                        Toast.makeText(EditGroupChatActivity.this, AppResources.StringIds.sending_invitation, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Granting admin requires the current user to be owner and the contact to be a
            // GroupChatParticipant that is neither owner nor admin and whose getType() is 3.
            if (model.getChat().hasAffiliation(Affiliation.OWNER) &&
                contact instanceof GroupChatParticipant) {
                GroupChatParticipant participant = (GroupChatParticipant) contact;
                if (!participant.hasAffiliation(Affiliation.OWNER) && !participant.hasAffiliation(Affiliation.ADMIN) && participant.getType() == 3) {
                    optionGrantAdmin.setVisibility(View.VISIBLE);
                    optionGrantAdmin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ValueProvider valueProvider = new ValueProvider() {
                                @Override
                                public Object getValue() {
                                    return contact;
                                }
                            };

                            grantAdminCommand.run(valueProvider);
                            dialog.dismiss();
                            Toast.makeText(EditGroupChatActivity.this, AppResources.StringIds.message_grant_admin, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // Call and chat are hidden for the current account's own entry.
            if (!contact.getJid().toBareJid().equals(model.getAccount().getUsername())) {
                optionCall.setVisibility(View.VISIBLE);
                optionCall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ValueProvider valP = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return contact;
                            }
                        };
                        // If callContactCommand refuses the contact, VoipCallHelper starts the
                        // call instead, told whether the account's connection state is CONNECTED.
                        if (callContactCommand.canRun(valP)) {
                            callContactCommand.run(valP);
                        } else {
                            AccountStatusTracker.ConnectionState state =
                                unnamed.ConnectionManager.getCredentials(model.getAccount()).getState(
                                    model.getAccount());
                            VoipCallHelper.startVoipCall(contact,
                                state == AccountStatusTracker.ConnectionState.CONNECTED, EditGroupChatActivity.this);
                        }
                    }
                });
            }

            if (!contact.getJid().toBareJid().equals(model.getAccount().getUsername())) {
                optionChat.setVisibility(View.VISIBLE);
                optionChat.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ValueProvider valP = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return contact;
                            }
                        };
                        chatContactCommand.run(valP);
                    }
                });
            }
        }
        setDialog(dialog);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void encrypt() {
        // Mirrors the encrypted branch of updateViewFromModel, but the encrypted server field is
        // only filled and shown when AppConfig.appName differs from one specific name. It touches
        // the views and adapter directly, so it relies on initialization having run.
        super.encrypt();
        etEncryptedGroupName.setText(HashUtil.derivePassword(model.getNickname(),null,(model.getAccount().getUsername()+model.getChat().getAddress()) ));
        etEncryptedGroupName.setVisibility(View.VISIBLE);
        etGroupName.setVisibility(View.GONE);
        groupChatParticipantAdapter.refresh();
        etServer.setVisibility(View.GONE);
        if (!AppConfig.appName.equals("StealthChat")) {
            etEncryptedGroupServer.setVisibility(View.VISIBLE);
            etEncryptedGroupServer.setText(HashUtil.derivePassword(model.getGroupSubject(),null,(model.getAccount().getUsername()+model.getChat().getAddress()) ));
        }

        Bitmap content = AvatarDrawables.createGroupAvatarBitmap(this, true);
        ivAvatar.setImageBitmap(content);
    }

    @Override
    public void decrypt() {
        super.decrypt();
        // Restores the plain name and server fields and refreshes the adapter so participant
        // entries can redraw.
        etEncryptedGroupName.setVisibility(View.GONE);
        etGroupName.setVisibility(View.VISIBLE);
        etServer.setVisibility(View.VISIBLE);
        groupChatParticipantAdapter.refresh();
    }

    @Override
    protected void onDestroy() {
        // Drops the command references and detaches the name watcher, so later text events no
        // longer reach editGroupChatNameCommand. The adapter is released before the base class
        // teardown.
        backCommand = null;
        saveGroupChatNameCommand = null;
        enableEditGroupChatNameCommand = null;
        editGroupChatNameCommand = null;
        selectContactCommand = null;
        addNewGroupChatParticipantCommand = null;
        inviteOtherClientCommand = null;
        chatContactCommand = null;

        if (etGroupName != null) {
            etGroupName.removeTextChangedListener(etGroupNameTextWatcher);
        }
        if (groupChatParticipantAdapter != null) {
            groupChatParticipantAdapter.release();
            groupChatParticipantAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton v) {
    }

    @Override
    public void onAdapterLongClickHandler(int position) {

    }

    @Override
    public void onItemChanged() {

    }

    public void setUnblockContactCommand(ParameterizedCommand command) {
        unblockContactCommand = command;
    }

    public void setGrantAdminCommand(ParameterizedCommand command) {
        grantAdminCommand = command;
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }
}
