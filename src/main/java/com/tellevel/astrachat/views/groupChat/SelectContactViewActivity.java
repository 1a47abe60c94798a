/*
 * Lets the user pick contacts to add to a group chat, backed by a ParticipantSelection model and
 * injected commands. The first updateViewFromModel builds a SelectContactAdapter from the model's
 * handler, tokens and contacts and attaches it to a SelectContactFragment; the adapter also
 * filters on the menu's search query. selectContact and unSelectContact change the model's
 * selection and invalidate the menu, so the add item follows addSelectedContactCommand.canExecute.
 * In encrypted mode adding routes to the screen lock, and encrypt and decrypt toggle the floating
 * button.
 */
package com.tellevel.astrachat.views.groupChat;

import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.groupchat.ParticipantSelection;
import app.ui.helpers.FragmentHelper;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.SelectItemViewActivity;
import com.tellevel.astrachat.views.contact.SelectContactAdapter;
import com.tellevel.astrachat.views.contact.SelectContactFragment;
import com.tellevel.mangga.AndroidApplication;

import java.util.LinkedHashSet;

import unnamed.AppConfig;
import unnamed.ChatSessionService;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

public class SelectContactViewActivity extends SelectItemViewActivity<Contact2> {

    private ParticipantSelection model;
    private ExecutableCommand backCommand;
    private ExecutableCommand addSelectedContactCommand;
    private SelectContactAdapter selectContactAdapter;
    private boolean isInitialized;
    private FloatingActionButton fab;
    private ParameterizedCommand unblockContactCommand;

    @Override
    protected void onDestroy() {
        // After the base teardown the adapter unregisters from its accounts, clears its cache and
        // is dropped.
        super.onDestroy();
        if (selectContactAdapter != null) {
            selectContactAdapter.unregisterAccounts();
            selectContactAdapter.clearCache();
            selectContactAdapter = null;
        }
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.select_contact;
    }

    @Override
    public void onBackPressed() {
        backCommand.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item is consumed in both modes. In encrypted mode it routes to the screen lock,
        // and the selection is not added.
        if (item.getItemId() == AppResources.StringIds.add) {
            if(AndroidApplication.isEncrypted()){
                routeToOpenScreenLock();
            }else {
                addSelectedContactCommand.execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateMenu(Menu menu) {
        super.updateMenu(menu);
        MenuItem searchMenuItem = menu
            .findItem(AppResources.Ids.action_search);
        SearchView searchView = (SearchView) MenuItemCompat
            .getActionView(searchMenuItem);
        // A SearchView is created and attached when the menu item has none. The adapter handles
        // query changes, and re-submitting the current query reapplies the filter after each menu
        // rebuild.
        if (searchView == null) {
            searchView = new SearchView(
                this);
            MenuItemCompat.setActionView(searchMenuItem, searchView);
        }
        searchView.setOnQueryTextListener(selectContactAdapter);
        searchView
            .setQuery(searchView.getQuery(), true);
    }

    @Override
    protected int getMenuRes() {
        return AppResources.MenuIds.select_contact_menu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(AppResources.StringIds.add) != null) {
            // Add is visible only while addSelectedContactCommand can execute. The
            // supportInvalidateOptionsMenu calls in selectContact and unSelectContact re-run this
            // check after each selection change.
            menu.findItem(AppResources.StringIds.add).setVisible(addSelectedContactCommand.canExecute());
            updateMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void updateViewFromModel() {
        if (!isInitialized) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setIcon(
                    AppResources.DrawableIds.ic_launcher);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(AppResources.StringIds.label_add_participant);
                activateToolbarTitleMarquee();
            }
            // A surviving adapter is reattached to this activity instead of being rebuilt; a new
            // one starts with an empty LinkedHashSet.
            if (selectContactAdapter == null) {
                selectContactAdapter = new SelectContactAdapter(this,
                    new ChatSessionService[]{model.getHandler()},
                    model.getTokens(),
                    model.getContacts(),
                    new LinkedHashSet<>());
            } else {
                selectContactAdapter.setActivity(this);
            }

            SelectContactFragment selectContactFragment = (SelectContactFragment) getSupportFragmentManager()
                .findFragmentById(AppResources.Ids.contacts_fragment);
            // The fragment is looked up by its container id first, so only one instance is added
            // to that container.
            if (selectContactFragment == null) {
                selectContactFragment = new SelectContactFragment();
                FragmentHelper.addFragment(
                    getSupportFragmentManager(), selectContactFragment, AppResources.Ids.contacts_fragment);
            }

            selectContactFragment.setAdapter(selectContactAdapter);

            // Stored for encrypt and decrypt, which dereference it and therefore rely on
            // initialization having run.
            fab = (FloatingActionButton) findViewById(AppResources.Ids.fab);
            isInitialized = true;
        }

    }

    public void setModel(ParticipantSelection model) {
        this.model = model;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setAddSelectedContactCommand(
        ExecutableCommand addSelectedContactCommand) {
        this.addSelectedContactCommand = addSelectedContactCommand;
    }

    public void alertInviteBlockedContact(final Contact contact) {
        // Yes runs unblockContactCommand with the contact, and No clears the dialog.
        setDialog(new AlertDialog.Builder(this)
            .setMessage(AppResources.StringIds.you_invite_blocked_contact_to_a_group_unblock_it_first)
            .setPositiveButton(AppResources.StringIds.button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    ValueProvider valueProvider = new ValueProvider() {
                        @Override
                        public Object getValue() {
                            return contact;
                        }
                    };

                    unblockContactCommand.run(valueProvider);
                }
            })
            .setNegativeButton(AppResources.StringIds.button_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDialog(null);
                }
            })
            .create());
    }

    public void showDialog(String message) {
        setDialog(new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface p1, int p2) {
                    setDialog(null);
                }
            }).create());
    }

    @Override
    public void encrypt() {
        // Encrypted mode shows the floating button and decrypt hides it. Both refresh the adapter,
        // when it exists, before calling the base class.
        fab.setVisibility(View.VISIBLE);
        if(selectContactAdapter!=null){
            selectContactAdapter.refresh();
            selectContactAdapter.refresh();
        }
        super.encrypt();
    }

    @Override
    public void decrypt() {
        fab.setVisibility(View.GONE);
        if(selectContactAdapter!=null){
            selectContactAdapter.refresh();
            selectContactAdapter.refresh();
        }
        super.decrypt();
    }

    public void setUnblockContactCommand(ParameterizedCommand command) {
        unblockContactCommand = command;
    }

    @Override
    public boolean selectContact(Contact2 c) {
        Contact contact = (Contact) c;
        if (contact.isSelected()) {
            alertInviteBlockedContact(contact);
            return false;
        }

        if (AppConfig.requireAvailable) {
            if (!contact.isAvailable()) {
                showDialog(getString(AppResources.StringIds.message_cant_invite_contact_no_otr));
                return false;
            }
        }

        model.selectContact(contact);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public void unSelectContact(Contact2 c) {
        Contact contact = (Contact) c;
        // Removes the contact from the model's selection and invalidates the menu so the add
        // item's visibility is checked again.
        model.deselectContact(contact);
        supportInvalidateOptionsMenu();
    }

    /**
     * Takes a View so it can serve as a click handler. It only acts in encrypted mode, where it
     * routes to the screen lock.
     */
    public void unlockScreen(View v) {
        if(AndroidApplication.isEncrypted()){
            routeToOpenScreenLock();
        }
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }
}
