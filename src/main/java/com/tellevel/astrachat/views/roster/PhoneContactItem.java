/*
 * Binds one phone-book contact into a RosterAdapter2.ContactViewHolder: a name built from first
 * and last names, an avatar, a phone tag and a line with the first mobile number. The avatar comes
 * from an LruCache keyed by the item's stable id. A cached Bitmap is shown directly; otherwise a
 * text avatar is drawn, and a PhoneAvatarLoader is started unless a cached Date says the next
 * attempt is not yet due. In encrypted mode the avatar is a default one, and the name and number
 * go through HashUtil.derivePassword keyed by the contact uid.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;

import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import java.util.Date;

import app.contacts.Contact;
import app.ui.helpers.AvatarDrawables;
import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.StringIds;

public class PhoneContactItem extends RosterItem<Contact> {
    @Override
    public void bindView(RecyclerView.ViewHolder holder) {

        RosterAdapter2.ContactViewHolder contactHolder = (RosterAdapter2.ContactViewHolder)holder;
        final Activity activity = provider.getActivity();
        String name = null;
        // Missing parts are dropped, giving first only, last only or "first last"; if both are
        // null, name stays null.
        if (data.lastName == null) {
            name = data.firstName;
        }
        else if (data.firstName == null) {
            name = data.lastName;
        }
        else {
            name = data.firstName + " " + data.lastName;
        }

        synchronized (contactHolder) {
            contactHolder.itemId = stableId;

            Object avatar;

            // The cache has its own lock because the loader task is handed the same cache.
            synchronized (avatarCache) {
                avatar = avatarCache.get(contactHolder.itemId);
            }

            if (AndroidApplication.isEncrypted()) {
                contactHolder.image.setImageBitmap(AvatarDrawables.createRoundedDefaultAvatar(activity, true));
            }
            else if (avatar instanceof Bitmap) {
                contactHolder.image.setImageBitmap((Bitmap) avatar);
            }
            else {
                Drawable defaultDrawable = ContextCompat.getDrawable(activity, DrawableIds.default_avatar);
                int width = defaultDrawable.getIntrinsicWidth();
                int height = defaultDrawable.getIntrinsicHeight();
                // The text avatar is sized to the default avatar drawable's intrinsic size and is
                // shown while the real one loads.
                Bitmap bitmap = AvatarDrawables.createTextAvatar(activity, name, width, height);
                contactHolder.image.setImageBitmap(bitmap);

                boolean initialise = false;
                // A Date entry holds the earliest time for the next lookup: once the clock reaches
                // or passes it the load runs again, and an absent entry always loads.
                if (avatar instanceof Date) {
                    Date nextCheckAt = (Date) avatar;
                    long now = System.currentTimeMillis();
                    initialise = (now >= nextCheckAt.getTime());
                }
                else {
                    initialise = true;
                }

                if (initialise) {
                    loadAvatar(activity, contactHolder);
                }
            }
        }

        final Drawable tag = ContextCompat.getDrawable(activity, DrawableIds.phone_tag);
        contactHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(tag, null, null, null);
        // Clears any presence drawables that a previously bound item left on the reused holder.
        contactHolder.presence.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        StringBuilder text = new StringBuilder();

        if (AndroidApplication.isEncrypted()) {
            contactHolder.nameView.setText(HashUtil.derivePassword(name, null, data.uid));
            // Reads mobileNumbers[0], so the contact needs at least one number.
            text.append(HashUtil.derivePassword(data.mobileNumbers[0], null, data.uid));
        }
        else {
            contactHolder.nameView.setText(name);
            text.append(data.mobileNumbers[0]);
        }

        // Extra numbers add a counted label: three numbers append the label formatted with 2.
        if (data.mobileNumbers.length > 1) {
            text.append(String.format(" " + activity.getResources().getString(
                    StringIds.label_n_other_number), data.mobileNumbers.length - 1));
        }
        contactHolder.presence.setText(text.toString());
    }

    private void loadAvatar(Activity activity, RosterAdapter2.ContactViewHolder holder) {
        Drawable defaultDrawable = ContextCompat.getDrawable(activity, DrawableIds.default_avatar);
        int width = defaultDrawable.getIntrinsicWidth();
        int height = defaultDrawable.getIntrinsicHeight();
        PhoneAvatarLoader loader = new PhoneAvatarLoader(
                activity,
                avatarCache,
                data.uid,
                width,
                height,
                holder);
        loader.execute(activity, new Void[0]);
    }

    protected PhoneContactItem() {
        super(null, 0, null);
    }

    private LruCache<Long, Object> avatarCache;
}
