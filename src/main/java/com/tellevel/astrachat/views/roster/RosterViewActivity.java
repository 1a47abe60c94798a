/*
 * Hosts a three-page tabbed screen: contacts on page 0, active chats on page 1 and group chats on
 * page 2. Each page has a list adapter held in a static field, so the adapters outlive a single
 * activity instance. getFragments reuses an adapter when the presenter's transport and chat counts
 * still match, and rebuilds it when they do not. Commands are injected through setters before the
 * first updateViewFromModel call, which builds the pager, passes the commands to the fragments and
 * wires the floating button. The current page index then picks the search listener, the menu
 * resource, the button icon and the button's action.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tellevel.astrachat.views.CustomMenu;
import com.tellevel.astrachat.views.FragmentTabAdapter;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ImageLoader;
import app.ui.helpers.PermissionDialogs;
import app.ui.helpers.VoipCallHelper;
import presenter.ChatOptions;
import presenter.ChatPresenter;
import com.melreno.astrachat.AppResources;
import app.share.ShareIntents;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.Account2;
import unnamed.AccountTypes;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.BitmapImage;
import unnamed.AccountStatusTracker;
import unnamed.Contact2;
import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.RepositoryHolder;
import unnamed.ServiceContainer;
import unnamed.ValueProvider;

public class RosterViewActivity extends ViewActivityBase 
	implements ViewPager.OnPageChangeListener, CustomMenu.MenuItemListener {

	/**
	 * Static, so a recreated activity can reuse it; getFragments destroys and rebuilds it when the
	 * contact-manager or groupchat-manager counts no longer match the presenter.
	 */
	private static ActiveChatsAdapter activeChatAdapter;
	/**
	 * Static roster adapter, rebuilt in getFragments when the account count or the offline flag
	 * changes, and again whenever the presence filter is toggled from the menu.
	 */
	protected static RosterAdapter2 rosterAdapter;
	/**
	 * Static group adapter, rebuilt only when its group count differs from the presenter's chat
	 * count.
	 */
	protected static RosterAdapter3 groupViewAdapter;
	
	/**
	 * Starts at 0 unless setCurrentPageIndex changes it; a negative value makes
	 * updateViewFromModel select page 0 without moving the pager.
	 */
	private int currentPageIndex;
	protected ParameterizedCommand addContactCommand;
	private ParameterizedCommand blockContactCommand;
	private ParameterizedCommand deleteChatCommand;
	private ParameterizedCommand deleteContactCommand;
	private ParameterizedCommand editProfileCommand;
	private ParameterizedCommand exitGroupchatCommand;
	protected ParameterizedCommand deleteGroupchatCommand, editGroupchatCommand; 
	protected ExecutableCommand newGroupChatCommand;
	private ParameterizedCommand openChatCommand;
	protected ParameterizedCommand acceptSubscriptionCommand;
	protected ParameterizedCommand rejectSubscriptionCommand;
	protected ParameterizedCommand cancelSubscriptionCommand;
	private ParameterizedCommand callCommand;
	protected ParameterizedCommand markReadCommand;
	protected ExecutableCommand markReadAllCommand;
	protected ParameterizedCommand purchaseSubscriptionCommand;
	private ParameterizedCommand updateContactCommand;
	private ExecutableCommand newChatCommand;
	protected ExecutableCommand refreshPhonebookCommand;
	protected ExecutableCommand invitePhonebookCommand;
	private ExecutableCommand settingsCommand;
	protected ViewPager pager;
	/**
	 * Kept so addFragment can tell whether the fragment manager may already hold restored page
	 * fragments.
	 */
	private Bundle savedInstanceState;
	protected FragmentTabAdapter adapter;
	protected ChatPresenter model;
	protected ExecutableCommand attachRepositoryCommand;
	protected CompositeDisposable disposables;
	protected RxPermissions rxPermissions;
	/**
	 * Static record of the primary account's isRequiresAuth value at the time rosterAdapter was
	 * built; a mismatch on the next getFragments call forces a rebuild.
	 */
	private static boolean showOfflineMangga;

	private FloatingActionButton fab;

	private TabLayout tabLayout;
	private ParameterizedCommand retryCreateGroupChatCommand;
	private ParameterizedCommand rejoinGroupCommand;


	/* -- Lifecycle -- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored before super.onCreate, because the base class may ask for the view from the model
		// during its own onCreate, and addFragment reads this field.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		rxPermissions = new RxPermissions(this);	
		disposables = new CompositeDisposable();
	}


	@Override
	protected void onStop() {

		super.onStop();
		rosterAdapter.clearCache();
		groupViewAdapter.onResume();
	}


	@Override
	protected void onDestroy() {
		// Disposing first cancels any pending permission request, so its callback cannot open a
		// dialog on a destroyed activity.
		disposables.dispose();
		super.onDestroy();

		// The visible page is saved to the model before the pager is cleared below; afterwards
		// nothing holds the index.
		if (model != null && pager != null) {
			model.setViewMode(pager.getCurrentItem());
			model.detachPresence();
		}
		adapter = null;
		addContactCommand = null;
		blockContactCommand = null;
		deleteChatCommand = null;
		deleteContactCommand = null;
		editProfileCommand = null;
		handler.removeCallbacksAndMessages(null);
		model = null;
		newChatCommand = null;
		openChatCommand = null;
		callCommand = null;
		if (pager != null) {
			pager.removeOnPageChangeListener(this);
			pager.removeAllViews();
			pager = null;
		}
		purchaseSubscriptionCommand = null;
		refreshPhonebookCommand = null;
		savedInstanceState = null;
		settingsCommand = null;
		updateContactCommand = null;			

		// Also clears callbacks queued on the decor view's handler, so posted work cannot run
		// after the activity is gone.
		final Window window = getWindow();
		if(window != null) {
			final View decorView = window.getDecorView();
			if(decorView != null) {
				final Handler handler = decorView.getHandler();
				if(handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
			}
		}
	}

	/**
	 * Get a list of the fragments for this activity
	 */
	private List<Fragment> getFragments() {
		
		// Builds the page list in a fixed order, roster then chats then groups. The casts to
		// fragments.get(0), get(1) and get(2) below depend on that order.
		final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		final boolean showOffline;
		
		Account2 primaryAccount = model.findPrimaryAccount();
		if (primaryAccount != null) {
			// With no primary account, showOffline is false.
			showOffline = primaryAccount.isRequiresAuth();
		} else {
			showOffline = false;
		}
		
		// Example: an adapter built for two transports is discarded when the presenter now reports
		// three. It is also discarded when the auth flag differs from the stored
		// showOfflineMangga.
		if (rosterAdapter != null && 
			(rosterAdapter.getAccounts().length != model.getTransports().length ||
			showOffline != showOfflineMangga)) {
			
			rosterAdapter.unregisterAccounts();
			rosterAdapter = null;
		}

		if (rosterAdapter == null) {
			rosterAdapter = new RosterAdapter2(this, 
					model.getTransports(), model.getMenuItems(), model.isSettingEnabled());
		} else {
			// A reused static adapter still points at the previous activity instance, so it is
			// rebound to this one.
			rosterAdapter.setActivity(this);
		}
		// Recorded only after the roster adapter has been built or reused, so the next comparison
		// uses the flag that adapter was made with.
		showOfflineMangga = showOffline;
		addFragment(fragments, RosterFragment.class, rosterAdapter);
		
		if (activeChatAdapter != null && 
				(activeChatAdapter.getContactsManagers().length != model.getTransports().length ||
				activeChatAdapter.getGroupchatManagers().length != model.getChats().length)) {
			activeChatAdapter.destroy();
			activeChatAdapter = null;
		}
		if (activeChatAdapter == null) {
			activeChatAdapter = new ActiveChatsAdapter(this, model.getProtocols(), model.getServices(), model.getTransports(), model.getChats());
		} else {
			activeChatAdapter.setActivity(this);
		}

		addFragment(fragments, ChatsFragment.class, activeChatAdapter);

		// Unlike the other two adapters, this check only compares the group count with the
		// presenter's chat count.
		if (groupViewAdapter != null && 
				groupViewAdapter.getGroups().length != model.getChats().length) {
					
				groupViewAdapter.unregisterFromGroups();
				groupViewAdapter = null;
			}

			if (groupViewAdapter == null) {
				groupViewAdapter = new RosterAdapter3(this, model.getChats(),
						model.getServices());
			} else {
				groupViewAdapter.setActivity(this);
			}

		addFragment(fragments, GroupFragment.class, groupViewAdapter);

		((RosterFragment) fragments.get(0))
			.setClickHandler(openChatCommand);
		((RosterFragment) fragments.get(0))
			.setCallListener(callCommand);
		((RosterFragment) fragments.get(0))
			.setEditListener(updateContactCommand);
		((RosterFragment) fragments.get(0))
			.setDeleteListener(deleteContactCommand);
		((RosterFragment) fragments.get(0))
			.setBlockListener(blockContactCommand);
		((RosterFragment) fragments.get(0))
			.setAcceptListener(acceptSubscriptionCommand);
		((RosterFragment) fragments.get(0))
			.setRejectListener(rejectSubscriptionCommand);
		((RosterFragment) fragments.get(0))
			.setCancelListener(cancelSubscriptionCommand);

		((ChatsFragment) fragments.get(1)).setOpenChatCommand(openChatCommand);
		((ChatsFragment) fragments.get(1)).setEndChatCommand(deleteChatCommand);
		((ChatsFragment) fragments.get(1)).setMarkReadCommand(markReadCommand);
		((ChatsFragment) fragments.get(1)).setCallCommand(callCommand);
		((ChatsFragment) fragments.get(1)).setRejoinGroupCommand(rejoinGroupCommand);
		
		((GroupFragment) fragments.get(2)).setEditCommand(editGroupchatCommand);
		((GroupFragment) fragments.get(2)).setOpenGroupCommand(openChatCommand);
		((GroupFragment) fragments.get(2)).setDeleteCommand(deleteGroupchatCommand);
		((GroupFragment) fragments.get(2)).setExitCommand(exitGroupchatCommand);
		((GroupFragment) fragments.get(2)).setRejoinCommand(retryCreateGroupChatCommand);
		
		return fragments;
	}

	/**
	 * Adds one fragment per call; fragments.size() before the add is the page position, so the
	 * first call uses position 0.
	 */
	private void addFragment(ArrayList<Fragment> fragments, Class<? extends Fragment> clazz, RecyclerView.Adapter adapter) {
		
		Fragment f = null;

        // After a restore, the fragment manager may still hold the page fragment under a tag built
        // from the pager id and the position. Example: with two fragments already in the list, the
        // lookup tag ends in ":2".
        if(savedInstanceState != null){
            f = getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                    AppResources.Ids.view_pager + ":" + fragments.size());
        }

        if(f == null){
            // Only reached when nothing was restored; new fragments are retained across
            // configuration changes.
            f = Fragment.instantiate(this,
            		clazz.getName());
            f.setRetainInstance(true);
        }

        // The adapter is set on restored fragments as well as new ones, because a restored
        // fragment does not have the current static adapter.
        if (f instanceof ChatsFragment) {
        	((ChatsFragment) f).setChatsAdapter((ActiveChatsAdapter) adapter);
        }
        if (f instanceof RosterFragment) {
        	((RosterFragment) f).setAdapter((RosterAdapter2) adapter);
        }
        if (f instanceof GroupFragment) {
        	((GroupFragment) f).setGroupAdapter((RosterAdapter3) adapter);
        }
        fragments.add(f);
	}
	
	@Override
	protected void updateMenu(final Menu menu) {
		
		super.updateMenu(menu);
		// The search view is created on demand when the menu item has no action view yet.
		MenuItem searchItem = menu.findItem(AppResources.Ids.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		if (searchView == null) {
			searchView = new SearchView(this);
			MenuItemCompat.setActionView(searchItem, searchView);
		}

		// Each adapter is used as the query listener, so searching filters only the visible page.
		// Any other index falls back to the roster adapter.
		switch (pager != null ? pager.getCurrentItem() : 0) {
			
			case 0 :
				searchView.setOnQueryTextListener(rosterAdapter);
				break;
			case 1 :
				searchView.setOnQueryTextListener(activeChatAdapter);
				break;
			case 2 :
				searchView.setOnQueryTextListener(groupViewAdapter);
				break;
			default :
				searchView.setOnQueryTextListener(rosterAdapter);
				break;
		}
		
		// re-submit the current query so the newly attached listener filters it
		searchView.setQuery(searchView.getQuery(), true);
	}



	@Override
	protected void updateViewFromModel() {
		
		// A null pager marks the first call. The pager, tabs and click handlers are wired only
		// once, while the header and presence below refresh on every call.
		if (pager == null) {
			
			fab = (FloatingActionButton) findViewById(AppResources.Ids.fab);
			pager = (ViewPager) findViewById(AppResources.Ids.view_pager);
			
			List<Fragment> fragments = getFragments();
			setupViewPager(pager, fragments);
			tabLayout = (TabLayout) findViewById(AppResources.Ids.tabs);
			tabLayout.setupWithViewPager(pager);
	        pager.addOnPageChangeListener(this);
	        // The limit equals the page count (three), so no page fragment is torn down while the
	        // user swipes between tabs.
	        pager.setOffscreenPageLimit(fragments.size());
			
			if (currentPageIndex >= 0) {
				pager.setCurrentItem(currentPageIndex, false);
				// Called directly so the fab icon, action bar and menu match the starting page
				// whether or not the pager reports that selection itself.
				RosterViewActivity.this.onPageSelected(currentPageIndex);
			} else {
				RosterViewActivity.this.onPageSelected(0);
			}
			ab_middle_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					if (AndroidApplication.isEncrypted()) {						
						routeToOpenScreenLock();
					} else {
						// The provider reads the first account only when the command asks for it,
						// so it sees the model's accounts at click time.
						ValueProvider provider = new ValueProvider() {
							
							@Override
							public Object getValue() {
								return model.getAccounts()[0];
							}
						};
						if (editProfileCommand.canRun(provider)) {
							editProfileCommand.run(provider);
						}
					}
				}
			});
			
			// The battery prompt is only offered while unlocked. createPrompt returning null means
			// there is nothing to show.
			if (!AndroidApplication.isEncrypted()) {
				ChatOptions notification = RosterViewActivity.this
						.getNotificationQueue().createPrompt();
	
				if (notification != null) {
					showNotification(notification);
				}
			}
			
			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					
					if (AndroidApplication.isEncrypted()) {						
						
						routeToOpenScreenLock();
					} else {
						
						// The same page index that picks the fab icon in updateFabButton also
						// picks the action; any other index does nothing.
						switch (pager != null ? pager.getCurrentItem() : 0) {
							
							case 0 : addContact(); break;
							case 1 : startNewChat(); break;
							case 2 : createGroup(); break;
							default :
						}
					}
				}
			});
		}
		
		updateAccountView();

		updatePresence(model.getStatus()); 
	}
	
	/**
	 * Refreshes the header: avatar, name and a subtitle built from the first account's status
	 * info.
	 */
	private void updateAccountView() {
		
		updateAvatar();
		
		ab_title.setVisibility(View.VISIBLE);
		updateProfileName();
		
		String statusInfo = ImageLoader.presenceText(this, 
				model.getAccounts()[0].getStatusInfo(), false); 
		
		// An empty status text hides the subtitle instead of showing a blank line.
		if (StringUtils.isEmpty(statusInfo)) {
			
			ab_subtitle.setVisibility(View.GONE);
		} else {
			
			ab_subtitle.setVisibility(View.VISIBLE);
			ab_subtitle.setText(statusInfo);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (model != null) {
			
			// The filter item's title shows the action the next tap will take. When the setting is
			// off it offers to display offline contacts, and when it is on it offers to hide them.
			final MenuItem item = menu.findItem(AppResources.StringIds.filter_presence);

			if (item != null) {

				if (!model.isSettingEnabled()) {

					item.setTitle(AppResources.StringIds.label_displayOffline);
				} else {

					item.setTitle(AppResources.StringIds.label_hide_offline);
				}
				
				// Only runs when the filter item exists, so the search listener is rebound only on
				// menus that include it.
				updateMenu(menu);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Tab titles are added in the same order as the fragments from getFragments.
	 */
	private void setupViewPager(ViewPager viewPager, List<Fragment> fragments) {
		
		adapter = new FragmentTabAdapter(getSupportFragmentManager());
		adapter.addFragment(fragments.get(0), getString(AppResources.StringIds.label_contact));
		adapter.addFragment(fragments.get(1), getString(AppResources.StringIds.label_chat));
		adapter.addFragment(fragments.get(2), getString(AppResources.StringIds.label_GroupChat));
		viewPager.setAdapter(adapter);
	}


	private void updateProfileName() {
		
		// While encrypted, the title shows a value derived from the first account's display name
		// and the primary account's username, instead of the plain display name.
		if (AndroidApplication.isEncrypted()) {
			String s = model.getAccounts()[0].getDisplayName() + model.findPrimaryAccount().getUsername();
			ab_title.setText(HashUtil.derivePassword(model.getAccounts()[0].getDisplayName(), null, s));
		} else {
			
			ab_title.setText(model.getAccounts()[0].getDisplayName());
		}
	}

	private void updatePresence(AccountStatusTracker.ConnectionState status) {

		if (model == null) {
			return;
		}
		// A null status is treated like DISCONNECTED. CONNECTING adds the tween animation on top
		// of the chat background, and CONNECTED shows the same background without animation.
		if (status == AccountStatusTracker.ConnectionState.DISCONNECTED || status == null) {
			
			ab_presence.setBackgroundResource(AppResources.DrawableIds.offline);
			ab_presence.clearAnimation();
		} else if (status == AccountStatusTracker.ConnectionState.CONNECTING) {
			
			ab_presence.setBackgroundResource(AppResources.DrawableIds.chat);
			Animation a = AnimationUtils.loadAnimation(this, AppResources.AnimationIds.tween);
			ab_presence.setAnimation(a);
		} else if (status == AccountStatusTracker.ConnectionState.CONNECTED) {
			
			ab_presence.setBackgroundResource(AppResources.DrawableIds.chat);
			ab_presence.clearAnimation();
		}
	}


	private void updateAvatar() {

		if (model == null) {
			return;
		}
		// While encrypted, the stored avatar image is never decoded; a default rounded avatar is
		// shown instead.
		if (AndroidApplication.isEncrypted()) {
			
			Bitmap bitmap = AvatarDrawables.createRoundedDefaultAvatar(this, true);
			ab_icon.setImageBitmap(bitmap);
		} else {

			BitmapImage bitmap = (BitmapImage) model.getAccounts()[0].getKeyStore().decodeImage();
			// The stored image is scaled to a square whose side is the default avatar's intrinsic
			// width. Example: a width of 96 gives a 96 by 96 bitmap before rounding.
			final int size = getResources().getDrawable(AppResources.DrawableIds.default_avatar).getIntrinsicWidth();

			if (bitmap == null) {
				
				// With no stored image, a text avatar is built from the effective display name at
				// the default avatar's intrinsic size.
				String name = model.getAccounts()[0].getEffectiveDisplayName();
				final Drawable d = ContextCompat.getDrawable(this, AppResources.DrawableIds.default_avatar);
				Bitmap avatar = AvatarDrawables.createTextAvatar(this, name, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ab_icon.setImageBitmap(avatar);
			} else {
				
				ab_icon.setImageDrawable(new BitmapDrawable(
						getResources(), 
						RoundedImageView.createRoundedBadgedBitmap(
								Bitmap.createScaledBitmap(bitmap.getBitmap(), size, size, true), 
								null, 
								0)
						)
					);
			}
		}
	}

	
	/**
	 * Each call builds and configures a new prompt object; nothing is cached between calls.
	 */
	protected PromptStep getNotificationQueue() {
		
		BatteryWhitelistPrompt queue = new BatteryWhitelistPrompt();
		
		queue.setResources(getResources());
		queue.setStore(AppConfig.getInstance());
		queue.setContext(this);
		
		return queue;
	}


	/* -- Mutators -- */


	@Override
	public int getContentViewId() {
		return AppResources.LayoutIds.roster;
	}
	
	public void setModel(ChatPresenter model) {
		this.model = model;
	}

	public void setNewRoomConfigurationCommand(ExecutableCommand newGroupChatCommand) {
		this.newGroupChatCommand = newGroupChatCommand;
	}

	public void setNewChatCommand(ExecutableCommand newChatCommand) {
		this.newChatCommand = newChatCommand;
	}

	public void setOpenChatCommand(ParameterizedCommand openChatCommand) {
		this.openChatCommand = openChatCommand;
	}	

	public void setCallCommand(ParameterizedCommand callCommand) {
		this.callCommand = callCommand;
	}

	public void setDeleteChatCommand(ParameterizedCommand deleteChatCommand) {
		this.deleteChatCommand = deleteChatCommand;
	}

	public void setAddContactCommand(ParameterizedCommand addContactCommand) {
		this.addContactCommand = addContactCommand;
	}
	
	public void setUpdateContactCommand(ParameterizedCommand updateContactCommand) {
		this.updateContactCommand = updateContactCommand;
	}	
	
	public void setEditProfileCommand(ParameterizedCommand editProfileCommand) {
		this.editProfileCommand = editProfileCommand;
	}

	public void setSettingsCommand(ExecutableCommand settingsCommand) {
		this.settingsCommand = settingsCommand;
	}

	public void setPurchaseSubscriptionCommand(ParameterizedCommand purchaseSubscriptionCommand) {
		this.purchaseSubscriptionCommand = purchaseSubscriptionCommand;
	}

	public void setDeleteContactCommand(ParameterizedCommand deleteContactCommand) {
		
		this.deleteContactCommand = deleteContactCommand;
	}

	public void setBlockContactCommand(ParameterizedCommand blockContactCommand) {
		
		this.blockContactCommand = blockContactCommand;
	}

	public void setRefreshPhonebookCommand(ExecutableCommand refreshPhonebookCommand) {
		
		this.refreshPhonebookCommand = refreshPhonebookCommand;
	}

	public void setInvitePhonebookCommand(ExecutableCommand invitePhonebookCommand) {
		
		this.invitePhonebookCommand = invitePhonebookCommand;
	}

	public void setAcceptSubscriptionCommand(ParameterizedCommand acceptSubscriptionCommand) {
		
		this.acceptSubscriptionCommand = acceptSubscriptionCommand;
	}

	public void setRejectSubscriptionCommand(ParameterizedCommand rejectSubscriptionCommand) {
		
		this.rejectSubscriptionCommand = rejectSubscriptionCommand;
	}
	
	public void setCancelSubscriptionCommand(ParameterizedCommand cancelSubscriptionCommand) {
		
		this.cancelSubscriptionCommand = cancelSubscriptionCommand;
	}
	
	public void setMarkReadCommand(ParameterizedCommand markReadCommand) {
		this.markReadCommand = markReadCommand;
	}	
	
	public void setMarkReadAllCommand(ExecutableCommand markReadAllCommand) {
		this.markReadAllCommand = markReadAllCommand;
	}	
	
	public void setEditGroupchatCommand(ParameterizedCommand editGroupchatCommand) {
		this.editGroupchatCommand = editGroupchatCommand;
	}
	
	public void setDeleteGroupchatCommand(ParameterizedCommand deleteGroupchatCommand) {
		this.deleteGroupchatCommand = deleteGroupchatCommand;
	}
	
	public void setExitGroupchatCommand(ParameterizedCommand exitGroupchatCommand) {
		this.exitGroupchatCommand = exitGroupchatCommand;
	}
	
	
	/* -- Listeners -- */

	@Override
	public void onPageScrollStateChanged(int arg0) {}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}


	/**
	 * Invalidating the menu makes getMenuRes and updateMenu run again for the new page. The action
	 * bar is shown again in case it was hidden.
	 */
	@Override
	public void onPageSelected(int position) {

		supportInvalidateOptionsMenu();
		getSupportActionBar().show();
		updateFabButton(position);
	}
	
	private void updateFabButton(int position) {
		// While encrypted, every page shows the lock icon and the fab routes to the lock screen.
		if (AndroidApplication.isEncrypted()) {
			
			fab.setImageResource(AppResources.DrawableIds.ic_lock_white_36dp);
		} else {
			
			switch (position) {
				
				case 0 : fab.setImageResource(AppResources.DrawableIds.ic_add_contact); break;
				case 1 : fab.setImageResource(AppResources.DrawableIds.ic_start_new_chat); break;
				case 2 : fab.setImageResource(AppResources.DrawableIds.ic_add_new_groupchat); break;
				default : fab.setImageResource(AppResources.DrawableIds.ic_add_contact); break;
			}
		}
	}


	@Override
	protected int getMenuRes() {
		
		// Pages 1 and 2 have their own menus; page 0 and any other index use the roster menu.
		switch (pager != null ? pager.getCurrentItem() : 0) {
			
			case 1 : return AppResources.MenuIds.active_chat_menu;
			case 2 : return AppResources.MenuIds.group_menu;
		}
		return AppResources.MenuIds.roster_menu;
	}


	@Override
	public void MenuItemSelectedEvent(MenuItem item) {

		onMenuSelected(item);
	}
	
	
	/**
	 * Returns true when the item was handled here, which stops onOptionsItemSelected from passing
	 * it to the base class.
	 */
	private boolean onMenuSelected(final MenuItem item) {
		
		final int menuId = item.getItemId();
		
		if (menuId == AppResources.StringIds.filter_presence) {

			// Flips the stored setting, then replaces the roster adapter so it is rebuilt with the
			// new value. The new adapter is attached to the page-0 fragment found by its switcher
			// tag.
			model.saveSetting(!model.isSettingEnabled());
			
			rosterAdapter.unregisterAccounts();
			rosterAdapter.clearCache();
			rosterAdapter = new RosterAdapter2(RosterViewActivity.this, 
					model.getTransports(), model.getMenuItems(), model.isSettingEnabled());
			
			((RosterFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                    AppResources.Ids.view_pager + ":0"))
				.setAdapter(rosterAdapter);
			
			return true;
		}
		if (menuId == AppResources.StringIds.setting) {

			if (settingsCommand.canExecute()) {

				settingsCommand.execute();
			}
			return true;
		}
		
		if (menuId == android.R.id.home) {
			
			return true;
		}
		
		if (menuId == AppResources.StringIds.title_share) {

			shareMangga();
			return true;		
		}
		if (menuId == AppResources.StringIds.menu_refresh_phonebook) {
			
			// Asks for READ_CONTACTS. The subscription is kept in disposables so onDestroy can
			// cancel it.
			final Disposable disposable = rxPermissions
				    .requestEachCombined(new String[]{"android.permission.READ_CONTACTS"})
				    .subscribe(new Consumer<Permission>() {
		    	
		    	@Override
		    	public void accept(final Permission permission) throws Exception {
		    		
		    		
		    		if (permission.granted) {
		        
		    			StringBuilder content = new StringBuilder(
		    					getString(AppResources.StringIds.message_refresh_phonebook));
		    			
		    			try {
		    				
		    				RepositoryHolder holder = (RepositoryHolder) ServiceContainer.resolve(RepositoryHolder.class);
		    				
		    				// A timestamp of 0 or less adds no "last sync" line. Otherwise the
		    				// time is formatted as day/month/year, hours:minutes:seconds in the
		    				// device locale.
		    				if (holder.getTimestamp() > 0) {
		    		    		
		    		    		String date = new SimpleDateFormat(
			    						"d/MM/yyyy, HH:mm:ss", Locale.getDefault())
			    						.format(new Date(holder.getTimestamp()));
			    				content.append("\n\n")
			    					.append(getString(AppResources.StringIds.last_sync))
			    					.append(" ")
			    					.append(date);
		    				}
			    		} catch (IllegalAccessException e) {
			    			
			    			e.printStackTrace();
			    		} catch (InstantiationException e) {
			    			
			    			e.printStackTrace();
			    		}
		    			
		    			setDialog(new AlertDialog.Builder(RosterViewActivity.this)
			    			.setMessage(content.toString())
			    			.setPositiveButton(
			    					AppResources.StringIds.button_ok, 
			    					new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											
							    			try {
							    				((Analytics) ServiceContainer.resolve(Analytics.class))
							    					.trackEvent("RosterViewActivity", "Refresh Phonebook", null, null);
							    			} catch (IllegalAccessException e) {
							    				
							    				e.printStackTrace();
							    			} catch (InstantiationException e) {
							    				
							    				e.printStackTrace();
							    			}			
							    			// The tracked dialog is cleared before the refresh
							    			// runs; a null refresh command makes OK do nothing
							    			// more.
							    			setDialog(null);
							    			
							    			if (refreshPhonebookCommand != null) {
							    				refreshPhonebookCommand.execute();
							    			}
										}
									}
			    				)
			    			.setNegativeButton(
			    					AppResources.StringIds.button_cancel,
			    					new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											dialog.dismiss();
										}
									}
			    				)
			    			.show());
		    		} else {
		                
		    			// When denied and the system would not show a rationale, the app's own
		    			// permission dialog is shown instead. Otherwise nothing is shown.
		    			if(!permission.shouldShowRequestPermissionRationale) {
		                	
		                	PermissionDialogs.showPermissionDialogDefault(RosterViewActivity.this);
		                }
		    		}
		    	}
		    });
			disposables.add(disposable);
		
			return true;		
		}
		if (menuId == AppResources.StringIds.mark_read) {

			if (AndroidApplication.isEncrypted()) {
				
				routeToOpenScreenLock();
			} else {
				// Mark-all-read asks for confirmation first; only OK runs markReadAllCommand.
				setDialog(new AlertDialog.Builder(RosterViewActivity.this)
					.setMessage(AppResources.StringIds.mark_read_all_message)
					.setPositiveButton(
							AppResources.StringIds.button_ok, 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									markReadAllCommand.execute();
								}
							})
					.setNegativeButton(
							AppResources.StringIds.button_cancel,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									setDialog(null);
								}
							})
					.show());
			}
			return true;
		}	
		
		return false;
	}
	
	protected void addContact() {
		
		if (AndroidApplication.isEncrypted()) {
			
			routeToOpenScreenLock();
		} else {
			// Passes the first account lazily, and runs the command only if canRun accepts it.
			ValueProvider provider = new ValueProvider() {
				
				@Override
				public Object getValue() {
					return model.getAccounts()[0];
				}
			};
			if (addContactCommand.canRun(provider)) {
				addContactCommand.run(provider);
			}	
		}
	}
	public void createGroup() {
		if (AndroidApplication.isEncrypted()) {
			
			routeToOpenScreenLock();
		} else {
			if (newGroupChatCommand.canExecute()) {
				
				newGroupChatCommand.execute();
			}	
		}
	}
	
	private void startNewChat() {
		
		if (AndroidApplication.isEncrypted()) {
			
			routeToOpenScreenLock();
		} else {
			if (newChatCommand.canExecute()) {
				
				newChatCommand.execute();
			}	
		}
	}

	/**
	 * Get the primary account.
	 */
	protected Account2 getPrimaryAccount() {
		
		// Returns the first account whose type equals AccountTypes.typeCount, or null if no
		// account matches.
		Account2 account = null;
		
		for (Account2 a : model.getAccounts()) {
			
			if (a.getAccountType() == AccountTypes.typeCount) {
				
				account = a;
				break;
			}
		}
		return account;			
	}
	
	/**
	 * Returns the first account whose type is 3, or null if none matches.
	 */
	protected Account2 getXMPPAccount() {
		
		Account2 account = null;
		
		for (Account2 a : model.getAccounts()) {
			
			if (a.getAccountType() == 3) {
				
				account = a;
				break;
			}
		}
		return account;			
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Once finishing, no menu item is handled and false is returned.
		if (!isFinishing()) {

			if (onMenuSelected(item)) {

				return true;
			}

			return super.onOptionsItemSelected(item);
		}

		return false;
	}
	
	private void shareMangga() {
		
		// A failure to resolve analytics is printed and the share chooser still opens.
		try {
			((Analytics) ServiceContainer.resolve(Analytics.class))
				.trackEvent("RosterViewActivity", "Share Mangga", null, null);
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
		} catch (InstantiationException e) {
			
			e.printStackTrace();
		}			
		startActivity(Intent.createChooser(ShareIntents.createShareTextIntent(this, null), 
				getString(AppResources.StringIds.title_share_using)));
	}

	/**
	 * Only takes effect if called before the first updateViewFromModel, where the starting page is
	 * applied.
	 */
	public void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
	}	
	
	
	/**
	 * Show a dialog for the given notification.
	 */
	protected void showNotification(final ChatOptions options) {
		
		// No dialog is created once the activity is finishing.
		if (isFinishing()) {
			
			return;
		}
		setDialog(DialogFactory.createDialog(this, options, 
			new DialogFactory.ConfirmAction() {
				
				@Override
				public boolean allowAction(Dialog dialog) {
					
					// Confirming clears the tracked dialog, and the action is allowed only if the
					// activity is not finishing by then.
					setDialog(null);
					return !isFinishing();
				}
			}));
	}
	
	/* -- Activity -- */

	@Override
	public void encrypt() {
		
		// Each existing adapter is reset and refreshed so its rows redraw in locked form. Adapters
		// that were never built are skipped.
		if (rosterAdapter != null) {
			rosterAdapter.reset();
			rosterAdapter.refresh();
		}
		if (activeChatAdapter != null) {
			activeChatAdapter.reset();
			activeChatAdapter.refresh();
		}
		if (groupViewAdapter != null) {
			groupViewAdapter.reset();
			groupViewAdapter.refresh();
		}
		// Clears any open dialog before the header and fab switch to their locked look.
		setDialog(null);
		updateAvatar();
		updateProfileName();
		// Reads the current page from the pager, so this requires updateViewFromModel to have
		// built the pager.
		updateFabButton(pager.getCurrentItem());
		super.encrypt();
	}

	@Override
	public void decrypt() {
		
		// Mirrors encrypt, but leaves any open dialog in place.
		if (rosterAdapter != null) {
			rosterAdapter.reset();
			rosterAdapter.refresh();
		}
		if (activeChatAdapter != null) {
			activeChatAdapter.reset();
			activeChatAdapter.refresh();
		}
		if (groupViewAdapter != null) {
			groupViewAdapter.reset();
			groupViewAdapter.refresh();
		}
		updateAvatar();
		updateProfileName();
		updateFabButton(pager.getCurrentItem());
		super.decrypt();
	}
	
	public void changeRefreshNotification(boolean toShow) {
		
		// Looks up the page-0 fragment by its switcher tag. The instanceof check also covers the
		// case where no fragment is registered yet and the lookup returns null.
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                AppResources.Ids.view_pager + ":0");
		
		if (f instanceof RosterFragment) {
			
			((RosterFragment) f).setNotificationVisible(toShow);
		}
	}
	
	public void messageArchiveNotification(boolean toShow) {
		
		// Same lookup as above, for the chats fragment on page 1.
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                AppResources.Ids.view_pager + ":1");
		
		if (f instanceof ChatsFragment) {
			
			((ChatsFragment) f).setNotificationVisible(toShow);
		}
	}
	
	public void setRetryCreateGroupChatCommand(ParameterizedCommand retryCreateGroupChatCommand) {
		this
			.retryCreateGroupChatCommand = retryCreateGroupChatCommand;
	}

	public void setRejoinGroupChatCommand(final ParameterizedCommand rejoinGroupChatCommand) {
		this
			.rejoinGroupCommand = rejoinGroupChatCommand;
	}

	public void showVoipError(final Contact2 contact) {
		
		// Only the CONNECTED state counts as connected. CONNECTING, DISCONNECTED and null are all
		// passed as false.
		boolean connected = (model.getStatus() == AccountStatusTracker.ConnectionState.CONNECTED);
		VoipCallHelper.startVoipCall(contact, connected, this);
	}

	public void setAttachRepositoryCommand(ExecutableCommand attachRepositoryCommand) {
			
		this.attachRepositoryCommand = attachRepositoryCommand;
	}


	@Override
	protected boolean canUnlockFromThisActivity() {

		return true;
	}
}
