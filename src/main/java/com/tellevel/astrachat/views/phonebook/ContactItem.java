/*
 * Renders one row of the invite list: a display name, an avatar, a second line with the phone
 * number, and a checkbox showing whether that number is selected. The adapter that creates every
 * item shares its avatar cache and selected-number set with it, so a check state or a loaded
 * avatar survives view recycling. While the application reports itself encrypted, the name and
 * number are replaced by values from HashUtil.derivePassword.
 */
package com.tellevel.astrachat.views.phonebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;

import com.melreno.astrachat.AppResources;

import app.contacts.Contact;
import app.ui.helpers.AvatarCache;

import util.StringUtils;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.roster.PhoneAvatarLoader;
import com.tellevel.astrachat.views.roster.RosterItem;
import com.tellevel.mangga.AndroidApplication;

import rendering.AvatarRenderer;

import java.util.Date;
import java.util.LinkedHashSet;

public class ContactItem extends RosterItem<Contact> {

    /**
     * Keyed by the item's stable id; a Bitmap entry is a loaded avatar, and a Date entry is a time
     * before which no new load starts.
     */
    private LruCache<Long, Object> avatarCache;

    private LinkedHashSet<String> selectedNumbers;

    public ContactItem(ActivityProvider provider, int roleId, Contact item, LruCache<Long, Object> avatarCache,
                       LinkedHashSet<String> selectedNumbers) {
        super(provider, roleId, item);

        this.avatarCache = avatarCache;
        this.selectedNumbers = selectedNumbers;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        InvitePhonebookAdapter.ContactViewHolder holder2 = (InvitePhonebookAdapter.ContactViewHolder) holder;
        Activity activity = provider.getActivity();

        // The name is firstName followed by lastName, so "Ann" and "Lee" give "Ann Lee"; if either
        // is null, the other is used alone.
        String firstname = data.lastName;
        String surname = data.firstName;
        String name =
                firstname == null ? surname : (surname == null ? firstname : (surname + ' ' + firstname).trim());
        if (AndroidApplication.isEncrypted()) {
            String hash = HashUtil.derivePassword(name, null, data.lastName + data.uid);
            name = hash;
        }

        // The holder is locked while it is re-pointed to this item's id and its image is set. The
        // cache is read under its own lock because the avatar loader is handed the same cache.
        synchronized (holder2) {
            holder2.itemId = stableId;
            Object avatarResult;
            synchronized (avatarCache) {
                avatarResult = avatarCache.get(holder2.itemId);
            }
            if (avatarResult instanceof Bitmap) {
                holder2.image.setImageBitmap((Bitmap) avatarResult);
            } else {
                String initials = StringUtils.getInitials(name);
                Drawable draw = activity.getResources().getDrawable(AppResources.DrawableIds.default_avatar);
                int width = draw.getIntrinsicWidth();
                int height = draw.getIntrinsicHeight();

                AvatarCache.Entry builder = AvatarCache.getInstance().getOrCreateEntry(initials,
                        ContextCompat.getColor(activity, AppResources.ColorRes.avatar_background));
                holder2.image.setImageBitmap(AvatarRenderer.renderAvatar(builder, width, height));
                boolean startLoader = true;
                // A Date still in the future suppresses the load, so a stored time one minute
                // ahead keeps the initials; a past Date or an empty slot starts loadAvatarAsync.
                if (avatarResult instanceof Date) {
                    Date dateToUpdate = (Date) avatarResult;
                    long timeToUpdate = dateToUpdate.getTime();
                    if (System.currentTimeMillis() < timeToUpdate) {
                        startLoader = false;
                    }
                }
                if (startLoader) {
                    loadAvatarAsync(activity, holder2);
                }
            }
        }

        String name2;
        holder2.nameView.setText(name);
        if (AndroidApplication.isEncrypted()) {
            String hash = HashUtil.derivePassword(data.mobileNumbers.toString(), null, data.firstName + data.uid);
            name2 = hash;
            holder2.presence.setText(name2);
        } else {
            name2 = data.mobileNumbers[0];
            holder2.presence.setText(name2);
        }
        // checkbox
        // remove the previous listener
        holder2.checkBox.setOnCheckedChangeListener(null);
        // The old listener is detached first so that setting the recycled checkbox to this
        // contact's state does not report a change for the previous row. Contacts built by the
        // adapter's loadContacts carry one number each, and that number is the key into
        // selectedNumbers.
        holder2.checkBox.setChecked(selectedNumbers.contains(data.mobileNumbers[0]));
        holder2.checkBox.setOnCheckedChangeListener(holder2);
    }

    /**
     * Uses the default avatar's intrinsic size so the loaded picture matches the placeholder, and
     * hands the loader the holder and the shared cache.
     */
    private void loadAvatarAsync(Activity activity, InvitePhonebookAdapter.ContactViewHolder holder) {
        Drawable draw = activity.getResources().getDrawable(AppResources.DrawableIds.default_avatar);
        int width = draw.getIntrinsicWidth();
        int height = draw.getIntrinsicHeight();
        PhoneAvatarLoader loader = new PhoneAvatarLoader(activity, avatarCache, data.uid, width, height, holder);
        loader.execute(activity);
    }
}
