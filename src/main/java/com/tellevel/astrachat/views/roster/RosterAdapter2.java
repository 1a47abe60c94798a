/*
 * Keeps a sorted RecyclerView list of section headers and contact rows for a set of chat accounts,
 * and applies roster changes from those accounts on the UI thread. The listener callbacks onAdded,
 * onChanged, onRemoved and onEvent only enqueue tagged operations. The first enqueue posts
 * processQueue, which drains the queue, applies each change, notifies once and reapplies any
 * active search filter. rosterById maps each shown contact's JID string to its current Contact so
 * later events can find the existing row. Rows are placed by binary search over compareItems.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.RoundedImageView;

import app.groupchat.GroupChat;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.xmpp.Packet;
import app.xmpp.Packet.Availability;

import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import com.melreno.astrachat.AppResources.StringIds;
import util.StringUtils;

import unnamed.Account2;
import unnamed.AccountTypes;
import unnamed.AppConfig;
import unnamed.ChatHistoryListener;
import unnamed.ChatSessionService;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ItemListener;
import unnamed.PhonebookRegistrationManager;

import java.util.HashMap;
import java.util.LinkedList;

public class RosterAdapter2 extends RosterAdapter<Object>
	implements ChatHistoryListener, ActivityProvider,  PhonebookRegistrationManager.RegistrationStateListener,
	ItemListener<Contact> {
	/**
	 * Holds at most 50 entries. clearCache evicts them all while holding the cache's own lock.
	 */
	protected final LruCache<Long, Object> avatarCache = new LruCache<>(50);
	protected ChatSessionService[] accounts;

	/**
	 * Maps a JID string to the Contact currently shown for it. addContactItem and
	 * updateContactItem fill it, and onItemRemoved empties it, which is how a repeated add becomes
	 * an update and a remove finds the stored instance.
	 */
	private HashMap<String, Contact> rosterById = new HashMap<>();
	/**
	 * When false, only contacts that are available and not selected get rows, and the empty view
	 * shows the no-online-contact text.
	 */
	private boolean showAllContacts;

	public RosterAdapter2(Activity activity, ChatSessionService[] accounts, String[] groups) {
		this(activity, accounts, groups, true);
	}

	public RosterAdapter2(Activity activity, ChatSessionService[] accounts, String[] groups, boolean showAllContacts) {
		super(activity);
		this.accounts = accounts;

		 // Each group name is looked up as a string resource in the app's package. Names with no
		 // resource return 0 and are skipped; the rest are added as section headers by resource
		 // id.
		 for(String name : groups) {
			final int resId = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			if(resId > 0)
				addItem(resId);
		}

		// Every account registers this adapter as its listener. Accounts of type 1 also set it on
		// their ConnectionManager handler when AppConfig.vibrateEnabled is set. unregisterAccounts
		// releases these listeners.
		for(ChatSessionService account : this.accounts) {
			Account2 a = account.getCurrentAccount();

			if(a.getAccountType() == 1 && AppConfig.vibrateEnabled)
				ConnectionManager.getHandler(a).setListener(this);

			account.registerListener(this);
		}

		this.showAllContacts = showAllContacts;
	}

    @Override
    public void onOwnerRefresh(Account2 owner) {

    }

    @Override
	public void onOwnerChanged(final Account2 owner) {
		// Runs on the UI thread because it touches the item list. It walks only the leading run of
		// SectionHeaderItem entries, stops at the first non-header, and passes section type 4,
		// which SectionHeaderItem binds with its icon hidden.
		activity.runOnUiThread(new Runnable() {
				public void run() {
					int index = 0;

					while(index < countItems()) {
						RosterItem<?> item = getItemAt(index);

						if(item instanceof SectionHeaderItem)
							updateSection((SectionHeaderItem) item, owner, 4);
						else
							break;

						index++;
					}

					notifyDataChanged();
				}
			});
	}

	@Override
	public void onKeyChanged(String email) {

	}

	public Activity getActivity(){
		return this.activity;

	}

	public void clearCache() {
		if(avatarCache != null){
			synchronized(avatarCache){
				avatarCache.evictAll();
			}
		}
	}

	public ChatSessionService[] getAccounts() {
		return accounts;
	}

	@Override
	public void onSubscribeStart() {
		// The refresh indicator changes only when the host is a RosterViewActivity. Start turns it
		// on; success and failure both turn it off.
		if(activity instanceof RosterViewActivity)
			((RosterViewActivity) activity).changeRefreshNotification(true);
	}

	@Override
	public void onSubscribed() {
		if(activity instanceof RosterViewActivity)
			((RosterViewActivity) activity).changeRefreshNotification(false);
	}

	@Override
	public void onSubscribeFailed() {
		if(activity instanceof RosterViewActivity)
			((RosterViewActivity) activity).changeRefreshNotification(false);
	}

	/**
	 * Tags stored in pendingOps. They are boxed Integers, so processQueue compares them with
	 * equals.
	 */
	protected static final Integer ACTION_ADD = 1;
	private static final Integer ACTION_UPDATE = 2;
	private static final Integer ACTION_REMOVE = 3;
	private static final Integer ACTION_RESET = 4;

	/**
	 * Listener threads append to this list and the UI thread polls it. Every access is
	 * synchronized on the list itself.
	 */
	private final LinkedList<Pair<Integer, Object>> pendingOps = new LinkedList<Pair<Integer, Object>>();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View types 0 and 1 both inflate a contact row, and type 2 inflates a section header. Any
		// other type, or a parent that is not a RecyclerView, throws.
		if(parent instanceof RecyclerView) {
			if(viewType == 0) {
				View v = LayoutInflater.from(parent.getContext()).inflate(Layouts.roster_list_entries, parent, false);
				v.setFocusable(true);
				return new ContactViewHolder(v, parentView);
			}
			else if(viewType == 2) {
				View v = LayoutInflater.from(parent.getContext()).inflate(Layouts.divider, parent, false);
				v.setFocusable(true);
				return new SectionHeaderViewHolder(v);
			}
			else if(viewType == 1) {
				View v = LayoutInflater.from(parent.getContext()).inflate(Layouts.roster_list_entries, parent, false);
				v.setFocusable(true);
				return new ContactViewHolder(v, parentView);
			}
		}

		throw new IllegalArgumentException("onCreateViewHolder method" + ", Class: " + RosterAdapter2.class.getSimpleName());
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		getVisibleItemAt(position).bindView(holder);
	}

	@Override
	public int getItemViewType(int position) {
		RosterItem<?> item = getVisibleItemAt(position);
		if(item != null)
			return item.getViewType();
		return -2;
	}

	@Override
	public void onAdded(Contact contact) {
		if(contact == null)
			throw new NullPointerException(getClass().getName() + ".onAdded");

		enqueueOperation(ACTION_ADD, contact);
	}



	/**
	 * Appends to the tail. A drain is posted only when the list goes from empty to one entry, so a
	 * burst of events shares one processQueue run. That run polls until the list is empty, so
	 * later entries are either picked up by it or, once it has emptied the list, cause a new post.
	 */
	protected void enqueueOperation(Integer action, Object data) {
		synchronized(pendingOps) {
			pendingOps.add(new Pair<Integer, Object>(action, data));

			// the first queued operation schedules the drain on the UI thread
			if(pendingOps.size() == 1) {
				activity.runOnUiThread(new Runnable() {
						public void run() {
							processQueue();
						}
					});
			}
		}
	}

	private void processQueue() {
		// Each poll takes the lock only briefly, so listener threads can keep enqueueing while an
		// item is applied. Changes are applied with queueEvent true, and the single
		// notifyDataChanged at the end announces them.
		while(true) {
			Pair<Integer, Object> next;

			synchronized(pendingOps) {
				next = pendingOps.poll();
			}

			if(next == null)
				break;

			if(next.first.equals(ACTION_ADD)) {
				addItem(next.second, true);
			}
			else if (next.first.equals(ACTION_UPDATE)) {
				//noinspection unchecked
				Pair<Contact, Contact> pair = (Pair<Contact, Contact>) next.second;
				// Only the new contact of the old/new pair is used; updateContactItem finds the
				// existing row by JID through rosterById.
				updateContactItem(pair.second, true);
			}
			else if(next.first.equals(ACTION_REMOVE)) {
				removeItem(next.second, true);
			}
			else if(next.first.equals(ACTION_RESET)) {
				removeItemsFor(next.second, true);
			}
		}

		notifyDataChanged();

		// A non-empty search query is run again so rows that were added or moved respect the
		// current filter.
		if(query.length() > 0)
			getFilter().filter(query);
	}

	@Override
	protected void doAddItem(Object item, boolean queueEvent) {
		// Only Contact instances are handled here; any other object is ignored.
		if(item instanceof Contact)
			addContactItem((Contact)item, queueEvent);
	}

	protected void addContactItem(Contact contact, boolean queueEvent) {
		String jid = contact.getJid().toString();
		Contact cached = rosterById.get(jid);

		// If the JID is already shown, the add becomes an update, so repeated add events do not
		// create a second row.
		if(cached != null) {
			updateContactItem(contact, queueEvent);
			return;
		}

		// Pending contacts never get a row.
		if(contact.isPending())
			return;

		// Uses the same visibility rule as updateContactItem: available and not selected, or any
		// contact when showAllContacts is set. The insert position is computed before the map and
		// the list change.
		if((!contact.isSelected() && contact.getPresence().isAvailable()) || showAllContacts) {
			ContactRosterItem item = createItem(0, contact);
			int insertAt = findInsertPosition(contact);
			rosterById.put(jid, contact);
			insertItem(insertAt, item, queueEvent);
		}
	}

	/**
	 * The type argument is passed as ContactRosterItem's stableId.
	 */
	protected ContactRosterItem createItem(int type, Contact contact) {
		return new ContactRosterItem(this, type, contact, accounts);
	}

	@Override
	protected void onItemRemoved(RosterItem<?> item) {
		// Keeps rosterById matched to the list. Removing a contact row removes its JID entry, so a
		// later add creates a fresh row.
		if(item instanceof ContactRosterItem) {
			Contact2 contact = ((ContactRosterItem)item).getData();
			rosterById.remove(contact.getJid().toString());
		}
	}

	/**
	 * Lower categories sort first. Headers and their members map to the same numbers so each
	 * header sits right before its rows. A type-1 contact maps to 1 if it is an owner and 3
	 * otherwise. Type 3 maps to 3, phone contacts to 5, group chats to 2, and everything else to
	 * 6.
	 */
	private int getSortCategory(Object item) {
		if(item instanceof Integer) {
			int resId = (Integer) item;

			if(resId==StringIds.label_official_account)
				return 1; //offical contact

			else if(resId==StringIds.label_GroupChat)
				return 2;  //group

			else if(resId==StringIds.label_allContactsGroup)
				return 3; //all contacts

			else if(resId==StringIds.label_facebook)
				return 4; //facebook contacts

			else if(resId==StringIds.label_phonebook)
				return 5; //phonebook contacts

			else
				return 6; //other contacts
		}
		else if(item instanceof Contact) {
			Contact contact = (Contact) item;
			int type = contact.getAccount().getAccountType();

			if(type==1)
				return isActive(contact) ? 1 : 3;
			else if(type==3)
				return 3;
		}
		else if(item instanceof app.contacts.Contact){
			return 5;
		}
		else if(item instanceof GroupChat){
			return 2;
		}

		return 6;
	}


	/**
	 * Binary search: l and h narrow the range, z records the last probed index, and the loop exits
	 * early on an exact tie. A final check moves one past z when the item there sorts before the
	 * new one. For example, with [A, C, E] and new D: the probe at 1 (C < D) sets l=2, the probe
	 * at 2 (E > D) sets h=2 and z=2, and E is not below D, so D goes in at 2.
	 */
	private int findInsertPosition(Object item) {
		int itemCount = countItems();
		if(itemCount == 0)
			return 0;

		int z = 0;
		int l = 0;
		int h = countItems();

		while(l < h) {
			int m = l+(h-l)/2;
			int result = compareItems(getItemAt(m).getData(), item);

			if(result > 0)
				h = m;
			else if(result < 0)
				l = m + 1;
			else
			{ z = m; break; }
			z = m;
		}

		if (compareItems(getItemAt(z).getData(), item) < 0 && countItems() != 0)
			z++;

		return z;
	}

	/**
	 * Category decides first. On a category tie a header (an Integer) comes before items. Contacts
	 * that are online and not selected come first. If both are online, availability is compared in
	 * reverse enum order, p2 against p1. Next comes display name ignoring case, then account key,
	 * then the JID string.
	 */
	protected int compareItems(Object o1, Object o2) {
		int cat1 = getSortCategory(o1);
		int cat2 = getSortCategory(o2);

		if(cat1 < cat2)
			return -1;
		else if(cat1 > cat2)
			return 1;
		else if(o1 instanceof Integer)
			return -1;
		else if(o2 instanceof Integer)
			return 1;

		if(o1 instanceof Contact) {
			Contact c1 = (Contact) o1;
			Contact c2 = (Contact) o2;

			Packet p1 = c1.getPresence();
			Packet p2 = c2.getPresence();

			if(p1.isAvailable() && !c1.isSelected()) {
				if(!p2.isAvailable() || c2.isSelected())
					return -1;
			}
			else if(p2.isAvailable() && !c2.isSelected())
				return 1;

			// Among online contacts, order by presence group.
			if(p1.isAvailable() && p2.isAvailable()) {
				if(p1.getAvailability() != null && !p1.getAvailability().toString().equals("")) {
					if(p2.getAvailability() != null && !p2.getAvailability().toString().equals("")) {
						int groupCompare = p2.getAvailability().compareTo(p1.getAvailability());

						if(groupCompare != 0)
							return groupCompare;
					}
					else if(p1.getAvailability() != null && !p1.getAvailability().toString().equals("")
						    && !p1.getAvailability().equals(Availability.ONLINE) && !p1.getAvailability().equals(null))
						return 1;
				}
				else if(p2.getAvailability() != null && !p2.getAvailability().toString().equals("")
					    && !p2.getAvailability().equals(Availability.ONLINE) && !p2.getAvailability().equals(null))
					return -1;
			}
			int displayIndex = c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
			if(displayIndex != 0)
				return displayIndex;

			int account1 = c1.getAccount().getAccountKey();
			int account2 = c2.getAccount().getAccountKey();

			if(account1 < account2)
				return -1;
			else if(account1 > account2)
				return 1;

			return c1.getJid().toString().compareTo(c2.getJid().toString());
		}
		else if(o1 instanceof app.contacts.Contact){
			app.contacts.Contact p1 = (app.contacts.Contact) o1;
			app.contacts.Contact p2 = (app.contacts.Contact) o2;

			int displayIndex = p1.displayName.compareToIgnoreCase(p2.displayName);
			if(displayIndex != 0)
				return displayIndex;
			else
				return p1.uid.compareTo(p2.uid);
		}

		// Pairs in the same category that are neither a Contact nor a phone contact reach this
		// line and throw.
		throw new IllegalArgumentException(getClass().getName() + ".compare");
	}

	/**
	 * Owner status decides whether a type-1 contact sorts into category 1 or 3.
	 */
	private boolean isActive(Contact contact) {
		return contact.isOwner();
	}

	@Override
	public void onRemoved(Contact contact) {
		if(contact == null)
			throw new NullPointerException(getClass().getName() + ".onRemoved");

		enqueueOperation(ACTION_REMOVE, contact);
	}

	@Override
	public void onChanged(Contact oldItem, Contact newItem) {
		if(oldItem == null || newItem == null)
			throw new NullPointerException(getClass().getName() + ".onUpdated");

		enqueueOperation(ACTION_UPDATE, new Pair<Contact, Contact>(oldItem, newItem));
	}

	@Override
	protected void removeItem(Object item, boolean synchronous) {
		if(item instanceof Contact) {
			Contact contact = (Contact) item;
			Contact mapped = rosterById.get(contact.getJid().toString());

			if(mapped != null)
				super.removeItem(mapped, synchronous);
		}
		else
			super.removeItem(item, synchronous);
	}

	/**
	 * An unknown JID is added instead. Contacts that are pending, or that no longer pass the
	 * visibility rule, are removed. Otherwise the row is updated in place and moved if its sort
	 * position changed.
	 */
	private void updateContactItem(Contact contact, boolean queueEvent) {
		Contact old = rosterById.get(contact.getJid().toString());

		if(old == null) {
			addContactItem(contact, queueEvent);
			return;
		}

		if(contact.isPending()) {
			removeItem(old, queueEvent);
			return;
		}

		if((!contact.isSelected() && contact.getPresence().isAvailable()) || showAllContacts) {
			// Both positions are computed before setData, while the list still holds the old
			// contact, so the old one is found by an exact compare. Direct notifications fire only
			// when queueEvent is false; processQueue passes true and relies on its final
			// notifyDataChanged.
			int oldLocation = findInsertPosition(old);
			int newLocation = findInsertPosition(contact);
			ContactRosterItem item = (ContactRosterItem) getItemAt(oldLocation);
			item.setData(contact);
			rosterById.put(contact.getJid().toString(), contact);
			ContactAvatarLoader.dropStaleAvatar(contact);

			if(oldLocation != newLocation) {
				moveItem(oldLocation, newLocation);
				if(!queueEvent)
					notifyItemMoved(oldLocation, newLocation);
			}
			else {
				if(!queueEvent)
					notifyItemChanged(oldLocation);
			}
		}
		else
			removeItem(old, queueEvent);
	}

	@Override
	public void onEvent(Object item) {
		if(item == null)
			throw new NullPointerException(getClass().getName() + ".onReset");

		// A reset is queued like any other change, and processQueue hands its object to
		// removeItemsFor.
		enqueueOperation(ACTION_RESET, item);
	}

	/**
	 * Detaches this adapter from every account. When AppConfig.vibrateEnabled is set, it also
	 * clears the listener on each account's handler, whatever the account type.
	 */
	public void unregisterAccounts() {
		for(ChatSessionService account : accounts) {
			account.unregisterListener(this);

			if(AppConfig.vibrateEnabled)
				ConnectionManager.getHandler(account.getCurrentAccount())
						.setListener((PhonebookRegistrationManager.RegistrationStateListener) null);
		}
	}

	@Override
	protected void onItemsCleared() {

	}

	@Override
	protected String[] getSearchTerms(int position) {
		RosterItem<?> item = getItemAt(position);

		if(item instanceof ContactRosterItem) {
			Contact2 contact = ((ContactRosterItem)item).getData();
			return new String[] { contact.getDisplayName() };
		}
		else if(item instanceof PhoneContactItem) {
			app.contacts.Contact contact = ((PhoneContactItem)item).getData();
			String fullName = StringUtils.isEmpty(contact.firstName) ? contact.lastName : (StringUtils.isEmpty(contact.lastName) ? contact.firstName : (contact.firstName + contact.lastName));
			return new String[] { fullName };
		}

		return new String[0];
	}

	/**
	 * Row holder for contacts. Clicks and long clicks on the whole row are forwarded to the
	 * AdapterEventListener with the current adapter position.
	 */
	public static class ContactViewHolder extends RosterAdapter.ItemViewHolder implements View.OnClickListener, View.OnLongClickListener {

		public TextView personalMessage;
		public TextView presence;
		protected AdapterEventListener clickHandler;

		public ContactViewHolder(View itemView, AdapterEventListener handler) {
			super(itemView);

			nameView = (TextView) itemView.findViewById(Ids.nickname);
			image = (RoundedImageView) itemView.findViewById(Ids.avatar);
			personalMessage = (TextView) itemView.findViewById(Ids.personal_message);
			presence = (TextView) itemView.findViewById(Ids.presence);

			this.clickHandler = handler;

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

			// Below Lollipop a focus-state drawable is set as the background, using setBackground
			// from API 16 and setBackgroundDrawable before that.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					itemView.setBackground(AvatarDrawables.createFocusStateDrawable(itemView.getContext()));
				} else {
					itemView.setBackgroundDrawable(AvatarDrawables.createFocusStateDrawable(itemView.getContext()));
				}
			}
		}

		@Override
		public void onClick(View v) {
			// ignore clicks within a second of the previous one
			if(System.currentTimeMillis() - RosterAdapterBase.lastRefreshMillis > 1000) {
				int pos = getAdapterPosition();
				clickHandler.onAdapterClickHandler(pos);
				// The timestamp is a static field on RosterAdapterBase, so the one-second window
				// is shared by every row that reads it.
				RosterAdapterBase.lastRefreshMillis = System.currentTimeMillis();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			int pos = getAdapterPosition();

			// -1 means the holder has no adapter position, so the long press is not consumed.
			if(pos == -1)
				return false;

			clickHandler.onAdapterLongClickHandler(pos);
			return true;
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		// The empty text matches the filter mode: no contacts at all, or no online contact.
		String text;
		if(showAllContacts){
			text = getActivity().getString(StringIds.no_contacts);
		}else {
			text = getActivity().getString(StringIds.no_online_contact);
		}

		((TextView)emptyView).setText(text);

		super.setEmptyView(emptyView);
	}

	/**
	 * Phonebook headers are never changed. The official, group and all-contacts headers take the
	 * section type when the owner's account type equals AccountTypes.typeCount. Any other header
	 * takes it when its text equals the owner's account name.
	 */
	private void updateSection(SectionHeaderItem item, Account2 owner, int sectionType) {
		String sectionName = activity.getResources().getString(item.getData());
		if(sectionName.equals(activity.getResources().getString(StringIds.label_phonebook))){
			return;
		}
		if((sectionName.equals(activity.getResources().getString(StringIds.label_official_account))
				|| sectionName.equals(activity.getString(StringIds.label_GroupChat))
				|| sectionName.equals(activity.getString(StringIds.label_allContactsGroup)))
				&& owner.getAccountType() == AccountTypes.typeCount){
			item.setSectionType(sectionType);
		}else if(sectionName.equals(owner.getAccountName())){
			item.setSectionType(sectionType);
		}
	}
}
