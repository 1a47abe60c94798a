/*
 * Lists group chats from several GroupChatRepository sources in one RecyclerView, sorted by
 * display name and keyed by JID string in contactsByKey. Repository callbacks may arrive on any
 * thread, so they are queued in pendingEvents and applied on the UI thread in a single batch.
 * After each batch come one notifyDataChanged and a re-run of the active filter. contactsByKey
 * mirrors the items in the list, so every add, update and removal keeps the two in step.
 * unregisterFromGroups must be called to detach from the repositories.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellevel.astrachat.views.ActivityProvider;

import java.util.HashMap;
import java.util.LinkedList;

import app.groupchat.GroupChat;
import app.ui.helpers.ContactAvatarLoader;
import com.melreno.astrachat.AppResources;
import unnamed.ChatSession;
import unnamed.Contact2;
import unnamed.GroupChatRepository;
import unnamed.ItemListener;
import unnamed.Log2;
import unnamed.MessageActionListener;
import unnamed.ViewHandler;

public class RosterAdapter3 extends RosterAdapter<Object> 
		implements ActivityProvider, ItemListener, MessageActionListener {
	/**
	 * The event codes are boxed Integers, so drainEvents compares them with equals.
	 */
	private static final Integer EVENT_ADD = 1;
	private static final Integer EVENT_UPDATE = 2;
	private static final Integer EVENT_REMOVE = 3;
	private static final Integer EVENT_REFRESH = 4;
	
	private GroupChatRepository[] groups;
	private HashMap<String, GroupChat> contactsByKey = new HashMap<String, GroupChat>();
	/**
	 * Filled from listener threads and emptied on the UI thread; every access locks on this list.
	 */
	private final LinkedList<Pair<Integer, Object>> pendingEvents = new LinkedList<Pair<Integer,Object>>();
	private ViewHandler[] adapters;
	

	
	/**
	 * adapter for multiple groups
	 * @param activity
	 * @param groups
	 */
	public RosterAdapter3(Activity activity, GroupChatRepository[] groups) {
		super(activity);
		this.groups = groups;
		// The adapter stays registered with each repository until unregisterFromGroups is called.
		for(GroupChatRepository group : groups)
			group.addListener(this);		
	}
	
	public RosterAdapter3(Activity activity,
			GroupChatRepository[] groups, ViewHandler[] adapters) {
		this(activity, groups);
		this.adapters = adapters;
		for(ViewHandler adapter : adapters)
			adapter.attach(this);
	}		


	private void enqueueEvent(Integer event, Object obj) {
		synchronized (pendingEvents) {
			pendingEvents.add(new Pair<Integer, Object>(event, obj));			
			// Only the event that makes the queue non-empty schedules a drain; later ones join
			// that pending drain. For example, three events before the UI thread runs give one
			// Runnable handling all three. An event arriving after a drain has emptied the queue
			// finds size 1 again and schedules a new drain.
			if(pendingEvents.size() == 1) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						drainEvents();
					}
				});
			}
		}				
	}


	private void drainEvents() {
		while(true) {
			Pair<Integer, Object> event;
			synchronized (pendingEvents) {
				// Only the poll is locked, so producers are not held up while items are processed.
				event = pendingEvents.poll();
			}
			if(event == null)
				break;
			if(event.first.equals(EVENT_ADD)) {
				// Every handler gets notify true. In updateContact that flag skips the per-item
				// notifications, leaving the single notifyDataChanged after the loop.
				addItem(event.second, true);
			} else if(event.first.equals(EVENT_REMOVE)) {
				removeItem(event.second, true);
			} else if(event.first.equals(EVENT_REFRESH)) {
				removeItemsFor(event.second, true);				
			} else if(event.first.equals(EVENT_UPDATE)) {
				updateContact((GroupChat)event.second, true);
			}		
		}
		notifyDataChanged();
		Log2.log("UpdateGroup", "notifyDatasetChanged");
		// An active search query is applied again so the visible items match the changed data.
		if(query.length() > 0)
			getFilter().filter(query);
	}
		
	/**
	 * Binary search over the sorted items by compareContacts. It returns the index of an equal
	 * item, or the index where item would be inserted. For names Alice, Carol and Eve with item
	 * Bob: pos 1 (Carol > Bob) sets right to 1, and pos 0 (Alice < Bob) sets left to 1. The final
	 * check then moves pos from 0 to 1.
	 */
	private int findInsertPosition(Object item) {
		if(countItems() == 0)
			return 0;		
		// binary search
		int left = 0;
		int right = countItems();
		int pos = 0;
		while(left < right) {
			int d = (right - left) / 2;
			pos = left + d;
			int result = compareContacts(getItemAt(pos).getData(), item);
			if(result < 0)
				left = pos + 1;
			else if (result > 0)
				right = pos;
			else break;
		}
		if(compareContacts(getItemAt(pos).getData(), item) < 0
				&& countItems() != 0)
			pos++;
		return pos;
	}

	/**
	 * Display names are compared ignoring case when both exist; otherwise the JID strings are
	 * compared. Anything that is not a GroupChat throws.
	 */
	private int compareContacts(Object o1, Object o2) {
		if (o1 instanceof GroupChat) {
			GroupChat r1 = (GroupChat) o1;
			GroupChat r2 = (GroupChat) o2;
			if (r1.getDisplayName() != null && r2.getDisplayName() != null)
				return r1.getDisplayName().compareToIgnoreCase(r2.getDisplayName());
			return r1.getJid().toString().compareTo(r2.getJid().toString());
		}
		throw new IllegalArgumentException(getClass().getName() + ".compare");
	}
	
	private void updateContact(GroupChat contact, boolean notify) {		
		// Updates for a JID not already listed are ignored.
		GroupChat old = (GroupChat)contactsByKey.get(contact.getJid().toString());
		if(old == null)
			return;
		// The old index is found with the old instance, while the list still holds it in its old
		// order. The new index comes from the new sort key before the data is replaced.
		int oldIndex = findInsertPosition(old);
		int newIndex = findInsertPosition(contact);
		((ContactRosterItem)getItemAt(oldIndex)).setData(contact);
		contactsByKey.put(contact.getJid().toString(), contact);
		ContactAvatarLoader.dropStaleAvatar(contact);				
		if(oldIndex != newIndex) {
			moveItem(oldIndex, newIndex);
			// With notify true the caller sends one notification for the whole batch, so the
			// per-item one is skipped.
			if(notify) return;
			notifyItemMoved(oldIndex, newIndex);
		} else {
			if(notify) return;
			notifyItemChanged(oldIndex);
		}		
	}	
	
	@Override
	protected String[] getSearchTerms(int index) {		
		// Only the display name is searchable; other item types match nothing.
		RosterItem<?> item = getItemAt(index);		
		if(item instanceof ContactRosterItem)
			return new String[] { ((ContactRosterItem)item).getData().getDisplayName() };		
		return new String[] {};
	}

	@Override
	protected void onItemRemoved(RosterItem<?> item) {
		// Removal keeps the JID map in step with the list.
		if(item instanceof ContactRosterItem)
			contactsByKey.remove(((ContactRosterItem)item).getData().getJid().toString());
	}	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Only view type 0 under a RecyclerView is supported, which is the type createContactItem
		// assigns. Anything else throws.
		if(parent instanceof RecyclerView && viewType == 0) {
			
			int layoutResId = AppResources.Layouts.roster_list_entries;
			
			View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);			
			view.setFocusable(true);
			return new RosterAdapter2.ContactViewHolder(view, parentView);
		}
		throw new IllegalArgumentException("onCreateViewHolder method, Class: "
				+ RosterAdapter2.class.getSimpleName());
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {			
			
		RosterItem<?> item = getVisibleItemAt(position);	
		item.bindView(holder);
	}
	
	@Override
	protected void doAddItem(Object item, boolean notify) {
		if (item instanceof GroupChat) {
			addContact((GroupChat) item, notify);
			return;
		}						
	}	
	
	private void addContact(GroupChat contact, boolean notify) {
		// A JID already present is treated as an update, so duplicates never create a second row.
		GroupChat old = (GroupChat)contactsByKey.get(contact.getJid().toString());
		// updated contact instance?
		if(old != null) {
			updateContact(contact, notify);
			return; // nothing else to do
		}
		// new contact - insert
		ContactRosterItem item = createContactItem(
				0, contact);	
		int position = findInsertPosition(contact);
		// The map is updated before the insert, so both agree once the insert is done.
		contactsByKey.put(contact.getJid().toString(), contact);
		insertItem(position, item, notify);		
	}
	
	
	protected ContactRosterItem createContactItem(int viewType, GroupChat contact) {
		return new ContactRosterItem(this, viewType, contact, null);
	}		

	@Override
	protected void removeItem(Object item, boolean notify) {
		if (item instanceof GroupChat) {
			GroupChat contact = (GroupChat) item;
			// The stored instance is looked up by JID because the incoming object may be a
			// different instance of the same chat. Unknown JIDs are ignored.
			GroupChat ref = contactsByKey.get((contact.getJid().toString()));
			if(ref != null)
				super.removeItem(ref, notify);
			return;
		}	
		
		super.removeItem(item, notify);
		
	}

	@Override
	public int getItemViewType(int position) {
		RosterItem<?> item = getVisibleItemAt(position);
		if (item != null)
			return  item.getViewType();

		// -2 marks a position with no item; onCreateViewHolder rejects it.
		return -2;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
	
	public GroupChatRepository[] getGroups() {
		return groups;
	}
	
	public void unregisterFromGroups() {
		for(GroupChatRepository group : groups)
			group.removeListener(this);		
	}

	@Override
	public void onLoaded() {
		
	}

	@Override
	public void onCleared() {
		
	}

	@Override
	protected void onItemsCleared() {
		
	}

	@Override
	public void onChanged(Object oldContact, Object contact) {
		// The queue methods ignore anything that is not a GroupChat.
		queueUpdate((Contact2)oldContact, (Contact2)contact);			
	}

	@Override
	public void onAdded(Object contact) {
		queueAdd((Contact2)contact);		
	}

	@Override
	public void onRemoved(Object contact) {
		queueRemove((Contact2)contact);		
	}

	public void queueAdd(Contact2 contact) {
		if (contact instanceof GroupChat)
			enqueueEvent(EVENT_ADD, contact);
		
	}

	public void queueRemove(Contact2 contact) {		
		if (contact instanceof GroupChat)
			enqueueEvent(EVENT_REMOVE, contact);
		
	}

	public void queueUpdate(Contact2 oldContact, Contact2 contact) {
		// Only the new instance is queued; updateContact finds the old one by JID.
		if (contact instanceof GroupChat)
			enqueueEvent(EVENT_UPDATE, contact);
		
	}

	public void onResume() {
		
	}

	@Override
	public void onMessageAdded(ChatSession session) {
	}

	@Override
	public void onMessageChanged(ChatSession session) {
	}

	@Override
	public void onMessageRemoved(ChatSession session) {
		// Sessions whose peer is not a listed group chat cause no refresh. A matching one posts a
		// full refresh to the UI thread.
		GroupChat contact = contactsByKey.get(session.getPeer().toString());
		if(contact == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataChanged();				
			}
		});
		
		
	}

	@Override
	public void onEvent(Object arg0) {
		
	}

}
