/*
 * Screen for creating a group chat. It reads a GroupCreationRequest model and shows the group
 * name, the conference server and a grid of selected participants. Each edit goes back through an
 * injected command, and then the menu is rebuilt so that the create action shows only while
 * createNewGroupCommand can execute. The model and commands must be set before updateViewFromModel
 * builds the UI. While the app reports encryption, actions go to the screen lock instead, and
 * encrypt and decrypt swap the editable fields for fields showing derived text.
 */
package com.tellevel.astrachat.views.groupChat;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.groupchat.GroupCreationRequest;

import app.ui.helpers.AvatarDrawables;

import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.AppResources;

import unnamed.ParameterizedCommand;
import unnamed.ExecutableCommand;
import unnamed.ValueProvider;
import unnamed.AppConfig;
import unnamed.Contact2;

public class CreateGroupChatViewActivity extends ViewActivityBase implements AdapterEventListener, GroupChatAdapter.OnItemChangedListener {
    private TextWatcher etGroupNameTextWatcher;
    private TextWatcher etServerTextWatcher;
    private EditText etGroupName;
    private EditText etServer;
    private EditText etEncryptedGroupName;
    private EditText encryptedGroupServer;

    private ExecutableCommand backCommand;
    private ExecutableCommand createNewGroupCommand;
    private ParameterizedCommand setGroupChatNameCommand;
    private ParameterizedCommand setConferenceServerCommand;
    private ParameterizedCommand setParticipantCommand;
    private ExecutableCommand selectCommand;

    /**
     * Filled with a bare Object entry followed by the model's contacts, and released in onStop.
     */
    private GroupChatAdapter selectedContactAdapter;

    private GroupCreationRequest model;

    /**
     * Guards the one-time setup in updateViewFromModel, so later model updates do not re-read
     * fields or attach duplicate listeners.
     */
    private boolean isInitialized;

    @Override
    protected void updateViewFromModel() {
        if (!isInitialized) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(AppResources.StringIds.label_new_group);
                getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            }
            RoundedImageView roundedImageView = (RoundedImageView) findViewById(AppResources.Ids.ivAvatar);

            final Bitmap bitmap = AvatarDrawables.getGroupAvatar(CreateGroupChatViewActivity.this);
            roundedImageView.setImageBitmap(bitmap);

            etGroupName = (EditText) findViewById(AppResources.Ids.etGroupName);
            etServer = (EditText) findViewById(AppResources.Ids.etServer);
            TextView tvParticipant = (TextView) findViewById(AppResources.Ids.tvParticipant);
            RecyclerView gvParticipant = (RecyclerView) findViewById(AppResources.Ids.gvParticipant);
            etEncryptedGroupName = (EditText) findViewById(AppResources.Ids.etEncryptedGroupName);
            encryptedGroupServer = (EditText) findViewById(AppResources.Ids.encryptedGroupServer);

            etGroupName.setText(model.getGroupName());
            // Moves the cursor to the end of the prefilled text. The server field gets the same
            // treatment.
            etGroupName.setSelection(etGroupName.getText().length());

            etServer.setText(model.getFirstRoute());
            etServer.setSelection(etServer.getText().length());

            // Lays out four participant cells per grid row.
            GridLayoutManager gvLayoutManager = new GridLayoutManager(CreateGroupChatViewActivity.this, 4);
            gvParticipant.setLayoutManager(gvLayoutManager);
            if (selectedContactAdapter == null) {
                selectedContactAdapter = new GroupChatAdapter(this, model.getHandler(), true, CreateGroupChatViewActivity.this, CreateGroupChatViewActivity.this);
                selectedContactAdapter.setActivity(CreateGroupChatViewActivity.this);
                gvParticipant.setAdapter(selectedContactAdapter);
                // A bare Object goes in before the contacts, so the adapter holds one more entry
                // than there are contacts. For example, three contacts give four entries.
                selectedContactAdapter.addItem(new Object());
                for (Contact2 contact : model.getContacts()) {
                    selectedContactAdapter.addItem(contact);
                }
                selectedContactAdapter.refresh();
                // Re-evaluates the create menu item now that the participants are loaded.
                supportInvalidateOptionsMenu();
            }

            // The count comes from the model's contact list, not the adapter, so the extra Object
            // entry is not counted.
            tvParticipant.setText(String.format(getString(AppResources.StringIds.label_participant), String.valueOf(model.getContacts().size())));

            etGroupNameTextWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Captures the text at the moment it changes, so the ValueProvider hands that
                    // fixed string to the command.
                    final String name = s.toString();
                    ValueProvider valueProvider = new ValueProvider() {
                        @Override
                        public Object getValue() {
                            return name;
                        }
                    };
                    setGroupChatNameCommand.run(valueProvider);
                    // A name edit can change whether creation is allowed, so the menu is rebuilt
                    // to recompute the create item.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            etGroupName.addTextChangedListener(etGroupNameTextWatcher);

            // When configuration hides the server, no watcher is created and etServerTextWatcher
            // stays null.
            if (AppConfig.hideConferenceServer) {
                etServer.setVisibility(View.GONE);
            } else {
                etServerTextWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final String name = s.toString();
                        ValueProvider valueProvider = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return name;
                            }
                        };
                        setConferenceServerCommand.run(valueProvider);
                        supportInvalidateOptionsMenu();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };

                etServer.addTextChangedListener(etServerTextWatcher);
            }

            // While encrypted, any focus change on this field opens the screen lock. The hasFocus
            // value is not checked, so gaining and losing focus both trigger it.
            etEncryptedGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (AndroidApplication.isEncrypted()) {
                        routeToOpenScreenLock();
                    }
                }
            });

            encryptedGroupServer.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (AndroidApplication.isEncrypted()) {
                        routeToOpenScreenLock();
                    }
                }
            });
            // Set only after every listener is attached, so a later call skips the whole block.
            isInitialized = true;
        }
    }

    @Override
    public void onBackPressed() {
    	 // Back asks for confirmation instead of leaving at once. Only Yes runs backCommand, and
    	 // both buttons call setDialog(null) first.
    	 AlertDialog dialog;
		 AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupChatViewActivity.this)
		 .setTitle(AppResources.StringIds.label_confirmation).setMessage(AppResources.StringIds.message_confirmation_reset_all_changes)
		 .setPositiveButton(AppResources.StringIds.button_yes,
		 new DialogInterface.OnClickListener() {
		
		 @Override
		 public void onClick(DialogInterface dialogInterface, int which) {
	         setDialog(null);
		 	backCommand.execute();
		 }
		 }).setNegativeButton(AppResources.StringIds.button_no,
		 new DialogInterface.OnClickListener() {
		
		 @Override
		 public void onClick(DialogInterface dialogInterface, int which) {
			 setDialog(null);
		 }
		 });
		 dialog = builder.create();
		 dialog.show();
    }

    @Override
    protected int getMenuRes() {
        return AppResources.MenuIds.new_group_menu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The create item is looked up by a string id. When present, it is visible only while
        // createNewGroupCommand.canExecute() returns true.
        if (menu.findItem(AppResources.StringIds.label_create) != null) {
            menu.findItem(AppResources.StringIds.label_create).setVisible(createNewGroupCommand.canExecute());
            updateMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.StringIds.label_create) {
            // While encrypted, the create item opens the screen lock instead of creating anything.
            // Otherwise the group is created first and then backCommand runs.
            if (AndroidApplication.isEncrypted()) {
                routeToOpenScreenLock();
            } else {
                createNewGroupCommand.execute();
                backCommand.execute();
            }
            return true;
        } else {
        return super.onOptionsItemSelected(item);
    }
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return  true;
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.create_group_chat;
    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton buttonView) {}

    @Override
    public void onAdapterClickHandler(int position) {
        // the last cell is the "add participant" entry
        if (position == selectedContactAdapter.getItemCount() - 1) {
            // While encrypted, this cell opens the screen lock instead of running the selection
            // command.
            if (AndroidApplication.isEncrypted()) {
                routeToOpenScreenLock();
            } else {
                selectCommand.execute();
            }
        }

    }

    @Override
    public void onAdapterLongClickHandler(int position) {}

    @Override
    public void onItemChanged() {
        // The participants are read from the adapter when the command calls getValue, not when
        // this provider is built. The create item's visibility is then recomputed.
        setParticipantCommand.run(new ValueProvider() {
            @Override
            public Object getValue() {
                return selectedContactAdapter.getParticipants();
            }
        });
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Requires that updateViewFromModel has already created the adapter before the activity
        // stops.
        selectedContactAdapter.release();
    }

    /**
     * The setters only store references. Each takes effect the next time a watcher, the menu or a
     * click handler runs.
     */
    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setCreateNewGroupCommand(ExecutableCommand createNewGroupCommand) {
        this.createNewGroupCommand = createNewGroupCommand;
    }

    public void setSetGroupChatNameCommand(ParameterizedCommand setGroupChatNameCommand) {
        this.setGroupChatNameCommand = setGroupChatNameCommand;
    }

    public void setSetConferenceServerCommand(ParameterizedCommand setConferenceServerCommand) {
        this.setConferenceServerCommand = setConferenceServerCommand;
    }

    public void setSetParticipantCommand(ParameterizedCommand setParticipantCommand) {
        this.setParticipantCommand = setParticipantCommand;
    }

    public void setSelectCommand(ExecutableCommand selectCommand) {
        this.selectCommand = selectCommand;
    }

    public void setModel(GroupCreationRequest model) {
        this.model = model;
    }

    @Override
    public void encrypt() {
        super.encrypt();
        // The name is derived with the account username plus the request id as key. The server is
        // derived with the username plus the server value itself. The editable fields are then
        // hidden.
        etEncryptedGroupName.setText(HashUtil.derivePassword(model.getGroupName(), null, model.getAccount().getUsername() + model.getRequestId()));
        etEncryptedGroupName.setVisibility(View.VISIBLE);
        encryptedGroupServer.setText(HashUtil.derivePassword(model.getFirstRoute(), null, model.getAccount().getUsername() + model.getFirstRoute()));
        encryptedGroupServer.setVisibility(View.VISIBLE);
        etGroupName.setVisibility(View.GONE);
        etServer.setVisibility(View.GONE);
        selectedContactAdapter.refresh();
    }

    @Override
    public void decrypt() {
        super.decrypt();
        // Reverses encrypt's visibility swap. The derived text stays in the hidden encrypted
        // fields.
        etEncryptedGroupName.setVisibility(View.GONE);
        etGroupName.setVisibility(View.VISIBLE);
        encryptedGroupServer.setVisibility(View.GONE);
        etServer.setVisibility(View.VISIBLE);
        selectedContactAdapter.refresh();
    }

    @Override
    protected void routeToOpenScreenLock() {
        AndroidApplication application = (AndroidApplication)getApplication();
        // Stores the plain group name under the "group name" key of the current route's options
        // before the base class opens the screen lock.
        application.getCurrentRoute().getOptions().put("group name", (Object) model.getGroupName());
        super.routeToOpenScreenLock();
    }

    @Override
    protected void onDestroy() {
        // Clears the command references and detaches the watchers. The null checks cover the case
        // where updateViewFromModel never ran.
        backCommand = null;
        createNewGroupCommand = null;
        setGroupChatNameCommand = null;
        setConferenceServerCommand = null;
        setParticipantCommand = null;
        if (etGroupName != null) {
            etGroupName.removeTextChangedListener(etGroupNameTextWatcher);
        }
        if (etServer != null) {
            etServer.removeTextChangedListener(etServerTextWatcher);
        }

        super.onDestroy();
    }
}
