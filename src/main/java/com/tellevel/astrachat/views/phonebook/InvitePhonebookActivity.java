/*
 * Drives the invite-from-phonebook screen. It builds the contact list once, asks for contacts
 * permission, loads the contacts, tracks selected numbers in the InvitationSession model and sends
 * them as a group SMS invitation. A checked row reports from the adapter's view holder to
 * onAdapterCheckedChangedHandler, which updates the model and the share button label. The adapter
 * lives in a static field, so it outlives an activity instance; it is cleared when the user leaves
 * and re-pointed at the current activity on resume. While the application reports itself
 * encrypted, selecting and sharing go to the screen lock instead.
 */
package com.tellevel.astrachat.views.phonebook;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import android.support.v4.view.ViewCompat;
import app.contacts.Contact;
import app.contacts.InvitationSession;
import com.melreno.astrachat.AppResources;
import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import com.melreno.astrachat.AppResources.MenuIds;
import com.melreno.astrachat.AppResources.StringIds;
import io.reactivex.functions.Consumer;
import app.share.ShareIntents;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.PermissionDialogs;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.CustomMenu;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.ServiceContainer;

public class InvitePhonebookActivity extends ViewActivityBase implements CustomMenu.MenuItemListener, AdapterEventListener {

    private RecyclerView recyclerView;
    protected InvitationSession model;
    protected boolean initialized;
    /**
     * Static, so a recreated activity's onResume can reattach the same adapter; onBackPressed and
     * onCancel set it to null when leaving.
     */
    protected static InvitePhonebookAdapter adapter;
    private ExecutableCommand backCommand;
    private ParameterizedCommand sendInvitationCommand;
    private Button shareButton;
    private int previousState = -1;

    /**
     * Identifies the group SMS activity in onActivityResult; its return closes this screen.
     */
    public static final int SEND_INVITATION_REQUEST_CODE = 1;
    private RxPermissions rxPermissions;

    /**
     * InvitePhonebookPresenter calls these setters when the view attaches; updateViewFromModel
     * reads the model, so the model must be set first.
     */
    public void setModel(InvitationSession model) {
        this.model = model;
    }

    public void setSendInvitationCommand(ParameterizedCommand sendInvitationCommand) {
        this.sendInvitationCommand = sendInvitationCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RxPermissions is bound to this activity here, before loadPhonebook can request anything.
        rxPermissions = new RxPermissions(InvitePhonebookActivity.this);
    }

    /**
     * Lets the adapter show a blocking loading dialog while contacts are read in the background,
     * and remove it afterwards.
     */
    public interface ProgressCallback {
        void showProgress();

        void hideProgress();
    }

    @Override
    protected void updateViewFromModel() {
        // Setup runs once per instance; later model updates do nothing here because initialized
        // stays true.
        if (!initialized) {
            recyclerView = (RecyclerView)this.findViewById(Ids.phonebook_recyclerview);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(linearLayoutManager);
            this.recyclerView.setHasFixedSize(true);

            // The adapter receives the model's own selected-number set, so the rows and the model
            // share one set.
            adapter = new InvitePhonebookAdapter(this, model.getStep(), this,
                    new ProgressCallback() {
                        @Override
                        public void showProgress() {
                            // The dialog cannot be cancelled and is handed to setDialog;
                            // hideProgress clears it through setDialog(null).
                            ProgressDialog dialog = ProgressDialog.show(InvitePhonebookActivity.this, null, getResources().getString(StringIds.label_loading_phonebook), false);
                            setDialog(dialog);
                        }

                        @Override
                        public void hideProgress() {
                            setDialog(null);
                        }
                    },
                    this.model.getPhoneNumbers());
            adapter.setActivity(this);
            adapter.setParentView(this);
            recyclerView.setAdapter(adapter);

            shareButton = (Button)findViewById(Ids.share_button);
            if (Build.VERSION.SDK_INT >= 16) {
                shareButton.setBackgroundColor(AvatarDrawables.getPrimaryDarkColor(InvitePhonebookActivity.this));
            } else {
                shareButton.setBackgroundColor(AvatarDrawables.getPrimaryDarkColor(InvitePhonebookActivity.this));
            }
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    share();
                }
            });

            initialized = true;
            getSupportActionBar().setTitle(AppResources.StringIds.label_invite);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // Contacts load only after the permission answer arrives, while the button label
            // reflects numbers the model already holds.
            loadPhonebook();

            updateButton(model.getPhoneNumberCount());

            activateToolbarTitleMarquee();
        }
    }

    private void loadPhonebook() {
        rxPermissions
                .requestEachCombined(new String[]{Manifest.permission.READ_CONTACTS})
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        // There are three outcomes: a grant loads the contacts; a denial that can
                        // still be asked again leaves the screen; a permanent denial shows a
                        // dialog, and the screen is left once that dialog reports a grant.
                        if (permission.granted) {
                            // reload contacts
                            adapter.loadContacts();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                            backCommand.execute();
                        } else {
                            // Denied permission with ask never again
                            PermissionDialogs.showPermissionDialog(InvitePhonebookActivity.this, new PermissionDialogs.PermissionGrantListener() {
                                @Override
                                public void onGranted() {
                                    backCommand.execute();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected int getMenuRes() {
        return MenuIds.invite_phonebook_menu;
    }

    @Override
    protected void updateMenu(Menu menu) {
        super.updateMenu(menu);

        // A search view is created if the menu item has none, and the adapter filters on each
        // query. Submitting the current query again reapplies the filter after the menu is
        // rebuilt.
        MenuItem item = menu.findItem(StringIds.label_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView == null) {
            searchView = new SearchView(this);
            MenuItemCompat.setActionView(item, searchView);
        }
        searchView.setOnQueryTextListener(this.adapter);
        searchView.setQuery(searchView.getQuery(), true);
    }

    @Override
    public void MenuItemSelectedEvent(MenuItem menuItem) {
        onMenuSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A finishing activity handles no menu items; otherwise this class's items are tried
        // before the base class.
        return !isFinishing() && (onMenuSelected(item) || super.onOptionsItemSelected(item));
    }

    public boolean onMenuSelected(MenuItem item) {
        // Only the share menu item is handled here, and it opens the general share chooser rather
        // than the SMS invitation.
        if (item.getItemId() == StringIds.title_share) {
            share_app();
            return true;
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return Layouts.invite_friends;
    }

    @Override
    public void onBackPressed() {
        // Clears the shared adapter so no later instance reattaches it in onResume.
        adapter = null;
        backCommand.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-points the shared adapter at this instance, since an earlier instance may have
        // created it.
        if (adapter != null) {
            adapter.setActivity(this);
            adapter.setParentView(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the list from the static adapter, which outlives this activity.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void encrypt() {
        // Rows are rebound and the filter reapplied, so the names and numbers shown follow the new
        // encryption state.
        if (adapter != null) {
            adapter.refresh();
            adapter.refreshFilter();
        }
        super.encrypt();
    }

    @Override
    public void decrypt() {
        if (adapter != null) {
            adapter.refresh();
            adapter.refreshFilter();
        }
        super.decrypt();
    }

    public void share() {
        // While encrypted, sharing opens the screen lock instead.
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }

        // With no selected numbers, a toast is shown. Otherwise a confirmation dialog appears, and
        // Yes starts the group SMS intent with the selected numbers and the download link,
        // expecting a result under SEND_INVITATION_REQUEST_CODE.
        if(model.getPhoneNumbers().size() == 0) {
            Toast.makeText(InvitePhonebookActivity.this, getString(StringIds.message_no_contact), Toast.LENGTH_SHORT).show();
        } else {
            setDialog(new AlertDialog.Builder(this)
                    .setTitle(StringIds.message_warning)
                    .setMessage(String.format(getString(StringIds.message_warning_phonebook_option), getString(StringIds.menu_invite)))
                    .setPositiveButton(StringIds.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK button pressed
                            setDialog(null);
                            InvitePhonebookActivity.this.startActivityForResult(ShareIntents.createGroupSmsIntent(InvitePhonebookActivity.this, model.getPhoneNumbers(),true, model.getDownloadUrl()), InvitePhonebookActivity.SEND_INVITATION_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(StringIds.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel Button pressed
                            setDialog(null);
                        }
                    }).show());
        }
    }

    /**
     * Also called with a null view after the SMS activity returns.
     */
    public void onCancel(View v) {
        // Leave the activity
        adapter = null;
        backCommand.execute();
    }

    // Adapter getter
    protected InvitePhonebookAdapter getAdapter() { return adapter; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the SMS invitation, sent or not, leaves this screen; other request codes
        // go to the base class.
        if (requestCode == SEND_INVITATION_REQUEST_CODE) {
            onCancel(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }

    @Override
    public void onAdapterClickHandler(int position) {

    }

    @Override
    public void onAdapterLongClickHandler(int position) {

    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean checked, CompoundButton buttonView) {
        // The position is -1 when the holder is no longer bound to the adapter, and such events
        // are ignored.
        if (position == -1) return;
        // While encrypted, the model stays unchanged and the screen lock opens.
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }
        Contact contact = (Contact) adapter.getItem(position);
        // The row's only number is added or removed; checking a row showing "+15551234567" adds
        // that string, and the button then shows the new count.
        if (checked) {
            model.addPhoneNumber(contact.mobileNumbers[0]);
        } else {
            model.removePhoneNumber(contact.mobileNumbers[0]);
        }

        updateButton(model.getPhoneNumberCount());
    }

    public void share_app() {
        Analytics analyticsService;
        // Analytics failures are only printed, and the share chooser opens regardless.
        try {
            analyticsService = (Analytics) ServiceContainer.resolve(Analytics.class);
            analyticsService.trackEvent(getClass().getSimpleName(), "Share " + AppConfig.appName, null, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Start a chooser for the share intent
        InvitePhonebookActivity.this.startActivity(
                Intent.createChooser(
                        ShareIntents.createShareTextIntent(InvitePhonebookActivity.this, null),
                        getString(StringIds.title_share_using)
                )
        );
    }


    private void updateButton(int nrOfPhones) {
        // Zero selections show the plain share title at half opacity. Any count shows the numbered
        // title at full opacity, faded over 500 ms, so 3 selections give the label with 3.
        if (nrOfPhones <= 0) {
            shareButton.setText(getString(StringIds.title_share));
            ViewCompat.animate(shareButton).setDuration(500).alpha(0.5f);
        } else {
            shareButton.setText(getString(StringIds.title_share_with_num, nrOfPhones));
            ViewCompat.animate(shareButton).setDuration(500).alpha(1f);
        }
    }
}
