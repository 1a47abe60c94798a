/*
 * Screen where the user picks contacts into a ContactSelectionModel and confirms sending, with a
 * contacts tab and a groups tab, each a SelectContactFragment over its own adapter. The presenter
 * supplies the model and the send and back commands through the setters. updateViewFromModel then
 * builds the tabs once and opens the confirmation dialog when the selection reaches the limit. The
 * two adapters are static fields shared across activity instances: getFragments reuses them while
 * their sizes still match the model, and onDestroy releases them. Most actions send the user to
 * the lock screen first while the application reports that it is encrypted.
 */
package com.tellevel.astrachat.views.contact;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;

import app.ui.helpers.AvatarDrawables;

import com.tellevel.astrachat.views.FragmentTabAdapter;
import com.tellevel.astrachat.views.SelectItemViewActivity;
import com.tellevel.astrachat.views.roster.RosterAdapter;
import com.tellevel.mangga.AndroidApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.Contact;
import unnamed.ContactSelectionModel;
import unnamed.ExecutableCommand;
import unnamed.Contact2;

public class SendMessageActivity extends SelectItemViewActivity<Contact2> implements ViewPager.OnPageChangeListener {
    protected FragmentTabAdapter adapter;
    protected ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Static, so a recreated activity can pick up the same adapter instead of rebuilding it.
     */
    protected static SelectContactListAdapter groupViewAdapter;
    private static SelectContactAdapter selectContactAdapter;
    /**
     * Guards the one-time tab, pager and toolbar setup in updateViewFromModel.
     */
    protected boolean initialized;
    /**
     * Kept so addFragment can tell a restored activity from a fresh one.
     */
    private Bundle savedInstanceState;
    private FloatingActionButton fab;

    protected ContactSelectionModel model;
    private ExecutableCommand sendInvitationCommand;
    private ExecutableCommand backCommand;

    public void setModel(ContactSelectionModel model) {
        this.model = model;
    }

    public void setSendInvitationCommand(ExecutableCommand sendInvitationCommand) {
        this.sendInvitationCommand = sendInvitationCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateMenu(Menu menu) {
        super.updateMenu(menu);
        // The search listener follows the visible tab: page 0 uses the contact adapter, page 1 the
        // group adapter, and any other page falls back to the contact adapter.
        MenuItem searchItem = menu.findItem(AppResources.Ids.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView == null) {
            searchView = new SearchView(this);
            MenuItemCompat.setActionView(searchItem, searchView);
        }
        SearchView.OnQueryTextListener searchListener = null;
        // Before the pager exists, the contact tab is assumed.
        int index = 0;
        if(pager != null) {
            index = pager.getCurrentItem();
        }
        switch (index){
            case 0:
                searchListener = selectContactAdapter;
                break;
            case 1:
                searchListener = groupViewAdapter;
                break;
            default:
                searchListener = selectContactAdapter;
        }
        searchView.setOnQueryTextListener(searchListener);
        // Re-submits the current query so the newly chosen adapter applies the same filter text.
        searchView.setQuery(searchView.getQuery(), true);
    }

    @Override
    protected void updateViewFromModel() {
        if(!initialized) {
            tabLayout  = (TabLayout) findViewById(AppResources.Ids.tabs);
            pager = (ViewPager) findViewById(AppResources.Ids.view_pager);

            tabLayout .setupWithViewPager(pager);

            List<Fragment> fragmentList = getFragments();
            setupViewPager(pager, fragmentList);
            // A limit equal to the fragment count (two here) keeps both tabs alive when the other
            // one is shown.
            pager.setOffscreenPageLimit(fragmentList.size());
            pager.addOnPageChangeListener(this);
            getSupportActionBar().show();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            // setBackground needs API 16; older devices use the deprecated setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findViewById(AppResources.Ids.btnOk).setBackground((AvatarDrawables.createAccentStateDrawable(this)));
            }else {
                findViewById(AppResources.Ids.btnOk).setBackgroundDrawable((AvatarDrawables.createAccentStateDrawable(this)));
            }
            fab = (FloatingActionButton) findViewById(AppResources.Ids.fab);
            updateOkBUtton();
            initialized = true;
        }
        // A maximum of 0 means no limit. Otherwise the dialog opens only at an exact match, for
        // example when 3 of a maximum of 3 are selected.
        if(model.getMaxContacts() > 0 && model.getSelectedCount() == model.getMaxContacts()) {
            showConfirmationDialog();
        }
    }

    /**
     * Builds the confirmation dialog. The text names the contact when exactly one is selected and
     * shows the count otherwise.
     */
    private void showConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendMessageActivity.this);
        if (model.getSelectedCount() == 1) {
            builder.setMessage(getString(AppResources.StringIds.label_share_with_single, model.getSingleContactName()));
        } else {
            builder.setMessage(getString(AppResources.StringIds.label_share_with_multiple, model.getSelectedCount()));
        }

        builder.setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // OK does nothing without a contact adapter. In encrypted mode it routes to the
                // lock screen. With nothing selected it only shows a toast. If sending is allowed
                // it runs the send command; otherwise it reports failure and leaves through
                // onCancel.
                if (getAdapter() != null) {
                    if(AndroidApplication.isEncrypted()){
                        routeToOpenScreenLock();
                    }else{
                        if(SendMessageActivity.this.model.getSelectedCount() == 0){
                            Toast.makeText(SendMessageActivity.this, getString(AppResources.StringIds.message_no_contact), Toast.LENGTH_SHORT).show();
                        } else if(sendInvitationCommand.canExecute()){
                            Toast.makeText(SendMessageActivity.this, AppResources.StringIds.message_sent, Toast.LENGTH_SHORT).show();
                            sendInvitationCommand.execute();
                            adapter = null;
                        } else {
                            Toast.makeText(SendMessageActivity.this, getString(AppResources.StringIds.message_can_not_share), Toast.LENGTH_SHORT).show();
                            onCancel(null);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(AppResources.StringIds.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.setDialog(builder.create());
    }

    private List<Fragment> getFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // An adapter whose account count no longer matches model.getFiles() is unregistered and
        // rebuilt. For example, an adapter built for 2 accounts is replaced when the model now has
        // 3; a matching one is just pointed at this activity.
        if(this.selectContactAdapter != null &&
                selectContactAdapter.getAccounts().length != model.getFiles().length) {
            this.selectContactAdapter.unregisterAccounts();
            this.selectContactAdapter = null;
        }
        if(this.selectContactAdapter == null) {
            this.selectContactAdapter = new SelectContactAdapter(this, model.getFiles(), model.getFileNames(), new LinkedList<Contact2>(), model.getSelectedContacts());
        } else {
            this.selectContactAdapter.setActivity(this);
        }
        // The contacts fragment is added first and the groups fragment second. This order must
        // match the tab titles in setupViewPager and the page indices in updateMenu.
        addFragment(fragments, SelectContactFragment.class, selectContactAdapter);

        if(this.groupViewAdapter != null &&
                this.groupViewAdapter.getGroups().length != model.getAttachments().length) {
            this.groupViewAdapter.unregisterFromGroups();
            this.groupViewAdapter = null;
        }
        if(this.groupViewAdapter == null) {
            this.groupViewAdapter = new SelectContactListAdapter(this, model.getAttachments(), model.getSelectedContacts());
        } else {
            this.groupViewAdapter.setActivity(this);
        }
        addFragment(fragments, SelectContactFragment.class, groupViewAdapter);
        return fragments;
    }

    private void addFragment(ArrayList<Fragment> fragments, Class<? extends Fragment> c, RecyclerView.Adapter adapter) {
        Fragment oldFragment = null;
        // fragments.size() is the position the next fragment will take in the pager.
        if(savedInstanceState != null){
            // Reuse the fragment the ViewPager restored under its default tag
            oldFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:"+ AppResources.Ids.view_pager +":" + fragments.size());
        }
        if(oldFragment == null){
            oldFragment = Fragment.instantiate(this, c.getName());
            // Retained fragments survive configuration changes.
            oldFragment.setRetainInstance(true);
        }
        // Restored fragments also get the adapter again, because a fragment holds no adapter of
        // its own across recreation.
        if(oldFragment instanceof SelectContactFragment) {
            ((SelectContactFragment) oldFragment).setAdapter((RosterAdapter) adapter);
        }
        fragments.add(oldFragment);
    }
    /**
     * Expects at least two fragments, in the order getFragments produces.
     */
    private void setupViewPager(ViewPager viewPager, List<Fragment> fragments) {
        adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(fragments.get(0), getString(AppResources.StringIds.label_contact));
        adapter.addFragment(fragments.get(1), getString(AppResources.StringIds.label_GroupChat));
        viewPager.setAdapter(adapter);
    }


    @Override
    public int getContentViewId() {
        return AppResources.Layouts.share_to_contact;
    }

    @Override
    public void onBackPressed() {
        // Back always goes through onCancel, which runs the back command.
        this.onCancel(null);
    }

    public void onOK(View v) {
        // In encrypted mode, OK leads to the lock screen instead of the confirmation dialog.
        if(AndroidApplication.isEncrypted()){
            routeToOpenScreenLock();
        }else{
            showConfirmationDialog();
        }
    }

    @Override
    protected int getMenuRes() {
        return AppResources.MenuIds.share_to_contact;
    }

    public void onCancel(View v) {
        // Requires the presenter to have set backCommand; onDestroy clears it.
        this.backCommand.execute();
        adapter = null;
    }

    protected SelectContactAdapter getAdapter(){
        return selectContactAdapter;
    }

    @Override
    public void encrypt() {
        super.encrypt();
        // fab is assigned in the first updateViewFromModel, so this expects that setup to have
        // run. decrypt hides the fab, and both methods refresh both adapters.
        fab.setVisibility(View.VISIBLE);
        if(selectContactAdapter != null) {
            selectContactAdapter.refresh();
            selectContactAdapter.notifyDataSetChanged();
        }
        if(groupViewAdapter != null) {
            groupViewAdapter.refresh();
            groupViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void decrypt() {
        super.decrypt();
        fab.setVisibility(View.GONE);
        if(selectContactAdapter != null) {
            selectContactAdapter.refresh();
            selectContactAdapter.notifyDataSetChanged();
        }
        if(groupViewAdapter != null) {
            groupViewAdapter.refresh();
            groupViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean selectContact(Contact2 contact) {
        // Refuses any selection while encrypted; the fragment then unchecks the box.
        if(AndroidApplication.isEncrypted()){
            routeToOpenScreenLock();
            return false;
        }
        if(contact instanceof Contact){
            Contact addressBookContact = (Contact)contact;

            // Address-book contacts with isSelected set are refused with an explanatory dialog.
            if(addressBookContact.isSelected()) {
                this.setDialog(
                        new AlertDialog.Builder(this)
                                .setMessage(AppResources.StringIds.you_cannot_share_to_block_contact_please_unblock_first)
                                .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create());
                return false;
            }
            // When the app config requires availability, unavailable contacts are refused as well.
            if(AppConfig.requireAvailable){
                if(!addressBookContact.isAvailable()) {
                    this.setDialog(
                            new AlertDialog.Builder(this).setMessage(AppResources.StringIds.message_cant_cant_share_picture)
                                    .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create());
                    return false;
                }
            }
        }
        // A false result from the model is reported as the maximum-contacts limit being reached.
        boolean added = this.model.addContact(contact);
        if(!added) {
            Toast.makeText(this, getString(AppResources.StringIds.message_maximum_contacts, this.model.getMaxContacts()), Toast.LENGTH_SHORT).show();
        } else {
            updateOkBUtton();
            // Uses >= here, while updateViewFromModel checks for an exact match.
            if(this.model.getMaxContacts() > 0 && this.model.getSelectedCount() >= this.model.getMaxContacts()) {
                showConfirmationDialog();
            }
        }
        return added;
    }

    @Override
    public void unSelectContact(Contact2 contact) {
        this.model.removeContact(contact);
        updateOkBUtton();
    }

    /**
     * Shows the selection count on the OK button, for example "OK (3)" for three contacts, and
     * plain "OK" for zero.
     */
    public void updateOkBUtton() {
        int numberOfContacts = this.model.getSelectedCount();
        if(numberOfContacts > 0) {
            ((TextView)(findViewById(AppResources.Ids.btnOk))).setText(getString(AppResources.StringIds.menu_ok) + " (" + numberOfContacts + ")");
        } else {
            ((TextView)(findViewById(AppResources.Ids.btnOk))).setText(getString(AppResources.StringIds.menu_ok));
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Invalidates the options menu so it is prepared again for the newly selected tab.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pager != null){
            pager.removeOnPageChangeListener(this);
            pager.removeAllViews();
            pager = null;
        }
        this.adapter = null;
        this.backCommand = null;
        this.sendInvitationCommand = null;
        // Because the adapters are static, clearing them here ends their sharing with any later
        // instance.
        if (selectContactAdapter != null) {
            selectContactAdapter.clearCache();
            selectContactAdapter.unregisterAccounts();
            selectContactAdapter = null;
        }
        if (groupViewAdapter != null) {
            groupViewAdapter.reset();
            groupViewAdapter.unregisterFromGroups();
            groupViewAdapter = null;
        }
    }

    public void unlockScreen(View view) {
        if(AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
        }
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        return true;
    }
}
