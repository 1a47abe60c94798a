/*
 * Binds one roster row for a contact or a group chat into a ContactViewHolder. bindView finds the
 * ChatSessionService whose current account equals the item's account and uses that service's
 * connection as the ImageStore for the avatar load. It then fills the badge, the status text, the
 * personal message and the name. Contacts and GroupChat items take separate status paths. When
 * AndroidApplication.isEncrypted() is true, both the shown name and the personal message are
 * passed through HashUtil.derivePassword, keyed by the account username joined to the JID domain.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.ItemViewHolder;
import com.tellevel.mangga.AndroidApplication;

import app.groupchat.GroupChat;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.ImageLoader;
import app.xmpp.ContactInfoPacket;
import app.xmpp.Packet;

import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.StringIds;
import util.StringUtils;
import imaging.AvatarTarget;

import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ChatSessionService;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ImageStore;

public class ContactRosterItem extends RosterItem<Contact2> {
	/**
	 * Services searched for the one that owns this row's contact. If the array is null,
	 * findAccount returns null and no live presence is resolved.
	 */
	private ChatSessionService[] accounts;

	public ContactRosterItem(ActivityProvider provider, int stableId, Contact2 data, ChatSessionService[] accounts) {
		super(provider, stableId, data);
		this.accounts = accounts;
	}

	/**
	 * Linear scan that compares each service's current account with equals. It returns the first
	 * match, or null when the array is null or nothing matches.
	 */
	protected ChatSessionService findAccount(Account2 account) {
		if(accounts == null)
			return null;

		for(ChatSessionService a : accounts) {
			if(a.getCurrentAccount().equals(account))
				return a;
		}

		return null;
	}

	/**
	 * A missing service gives a null ImageStore, which is passed unchanged to the avatar loader.
	 */
	private ImageStore getContactInfo(ChatSessionService account) {
		if(account!=null)
			return account.getConnection();

		return null;
	}

	private void loadAvatar(ItemViewHolder holder, ImageStore info) {
		// Stamps the holder with this item's stableId under the holder's lock. The AvatarTarget is
		// built with the same id, so the holder and the pending load share a value even after the
		// holder is recycled.
		synchronized (holder) {
			holder.itemId = stableId;
		}

		ContactAvatarLoader.loadAvatar(new AvatarTarget(holder, stableId), data, provider.getActivity(), info);
	}

	private void setDisplayName(RosterAdapter2.ContactViewHolder holder) {
		// In encrypted mode the name shown is derivePassword(name, null, username + domain). For
		// example, username "ann" and domain "x.org" give the key "annx.org", with no separator.
		if(AndroidApplication.isEncrypted()) {
			String name = data.getDisplayName();
			String email = data.getAccount().getUsername() + data.getJid().getDomain();
			String displayName = HashUtil.derivePassword(name, null, email);
			holder.nameView.setText(displayName);
		}
		else {
			holder.nameView.setText(data.getDisplayName());
		}
	}

	@Override
	public void bindView(RecyclerView.ViewHolder ptr) {
		// The cast relies on the adapter creating a ContactViewHolder for the view types this item
		// reports. onCreateViewHolder does so for types 0 and 1.
		RosterAdapter2.ContactViewHolder holder = (RosterAdapter2.ContactViewHolder) ptr;
		ChatSessionService account = findAccount(data.getAccount());
		ImageStore info = getContactInfo(account);

		// The avatar load runs first, so the holder's itemId is set before the status and name
		// views are written.
		loadAvatar(holder, info);
		updateStatus(account, holder);
		setDisplayName(holder);
	}

	private void updateStatus(ChatSessionService account, RosterAdapter2.ContactViewHolder holder) {
		// For contacts the first matching state wins, in this order: pending, selected, the two
		// request states, then live presence. If nothing matches and no service was found, the
		// badge is null and the status and message stay empty.
		if(data instanceof Contact) {
			Contact contact = (Contact) data;
			Activity activity = provider.getActivity();
			Bitmap icon = null;
			String status = "";
			String personalMessage = "";

			if(contact.isPending()) {
				status = activity.getResources().getString(StringIds.pending_delete);
				icon = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.deleted);
			}
			else if(contact.isSelected()) {
				status = activity.getResources().getString(StringIds.blocked);
				icon = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.blocked);
			}
			else if(contact.isAvailable2() && !contact.isOwner() && !AppConfig.notifyEnabled) {
				status = activity.getResources().getString(StringIds.request_sent);
				icon = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.offline);
			}
			else if(contact.isAway() && !contact.isOwner() && !AppConfig.notifyEnabled) {
				status = activity.getResources().getString(StringIds.request_retrieved);
				icon = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.offline);
			}
			else if(account != null) {
				// The presence packet comes from the owning service at bind time. It supplies the
				// badge icon and, with the stored last-seen time, the status text.
				Packet presence = account.resolveContact(data.getJid());
				long lastSeen = contact.getLastSeen();

				icon = ImageLoader.presenceIcon(activity, presence);
				status = ImageLoader.lastSeenText(activity, lastSeen, presence);
				personalMessage = presence.getStatusMessage();

				// The personal message is keyed the same way as the display name in
				// setDisplayName.
				if(AndroidApplication.isEncrypted()) {
					String name = data.getAccount().getUsername() + data.getJid().getDomain();
					personalMessage = HashUtil.derivePassword(personalMessage, null, name);
				}
			}

			holder.image.setBadge(icon);
			holder.presence.setText(status);

			// An empty message hides the bubble with GONE so it takes no space in the row. A
			// non-empty message is shown on an accent-tinted bubble.
			if(!StringUtils.isEmpty(personalMessage)){
				holder.personalMessage.setVisibility(View.VISIBLE);
				holder.personalMessage.setText(personalMessage);
				// SRC_IN keeps the drawable's shape but replaces its colour with the accent
				// colour.
				Drawable background = ContextCompat.getDrawable(activity, DrawableIds.bubble_chat);
				background.setColorFilter(AvatarDrawables.getAccentColor(activity),
						PorterDuff.Mode.SRC_IN);

				// setBackground exists only from API 16 onward, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.personalMessage.setBackground(background);
				} else {
					holder.personalMessage.setBackgroundDrawable(background);
				}
			}else {
				holder.personalMessage.setVisibility(View.GONE);
			}
		}
		else if(data instanceof GroupChat){
			Activity activity = provider.getActivity();
			// For group chats, getType() chooses the text. 0 shows the creating message and 3 or 4
			// show the failure message. Any other value goes on to the getSize() checks, where 7
			// and 6 select the exit and delete sync messages.
			int groupState = data.getType();
			String status = "";
			Drawable badge;

			switch (groupState){
				case 0:
					holder.image.setBadge(null);
					status = activity.getString(StringIds.message_waiting_creating_group);
					holder.presence.setText(status);
					break;
				case 3:
				case 4:
					holder.image.setBadge(null);
					status = activity.getString(StringIds.message_failed_to_create_group);
					holder.presence.setText(status);
					break;
				default:
					if(((GroupChat) data).getSize() == 7){
						holder.image.setBadge(null);
						status = activity.getString(StringIds.message_sync_to_exit_group);
						holder.presence.setText(status);
					}else if(((GroupChat) data).getSize() == 6){
						holder.image.setBadge(null);
						status = activity.getString(StringIds.message_sync_to_delete_group);
						holder.presence.setText(status);
					}else {
						// For other groups, last activity comes from the account profile's
						// timestamp for the bare JID. A recent time shows the chat badge and the
						// "now" label; otherwise a relative time and its matching icon are shown.
						String jid = this.data.getJid().toBareJid();
						long lastSeen = ConnectionManager.getProfile(this.data.getAccount()).getLastTimestamp(jid);
						if(ContactInfoPacket.isRecent(lastSeen)){
							holder.image.setBadge(BitmapFactory.decodeResource(activity.getResources(), DrawableIds.chat));
							status = activity.getString(StringIds.label_last_active_now);
							holder.presence.setText(status);
						}else {
							status = ImageLoader.lastActiveText(activity, lastSeen);
							badge = ImageLoader.lastSeenIcon(activity, lastSeen);
							// lastSeenIcon returns a Drawable, but setBadge takes a Bitmap, so the
							// result is cast to BitmapDrawable to get one.
							holder.image.setBadge(((BitmapDrawable) badge).getBitmap());
							holder.presence.setText(status);
						}
					}
			}
			// Group rows never show a personal message. Hiding it here also clears one left behind
			// by a contact that used this holder before.
			holder.personalMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * An item equals another ContactRosterItem whose data are equal. It also equals a bare Contact
	 * equal to its data, so either kind of object can be matched against the row.
	 */
	@Override
	public boolean equals(Object item)  {
		if(item instanceof ContactRosterItem)
			return ((ContactRosterItem)item).getData().equals(getData());
		else if((item instanceof Contact) && item.equals(getData()))
			return true;

		return false;
	}
}
