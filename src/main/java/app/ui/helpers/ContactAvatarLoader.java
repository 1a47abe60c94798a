/*
 * Puts an avatar bitmap into an AvatarTarget for a contact. It shows a placeholder or a cached
 * bitmap at once and then, when needed, sets a bundled bot icon or starts an asynchronous
 * AvatarLoader. The class shares RosterAdapter.cache with the roster, keyed by bare JID, and reads
 * and removes entries while holding that map's lock. dropStaleAvatar evicts an entry whose address
 * differs from the contact's, so calling it before loadAvatar turns a changed address into a fresh
 * load instead of a stale bitmap.
 */
package app.ui.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import avatars.AvatarCacheEntry;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.tellevel.astrachat.views.roster.AvatarLoader;
import com.tellevel.astrachat.views.roster.RosterAdapter;
import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.AppResources;
import unnamed.Contact2;
import unnamed.ImageStore;

/**
 * Helper for starting {@link AvatarLoader}.
 */

public class ContactAvatarLoader {

    /**
     * Enqueue avatar loading for contact in specified view.
     *
     * @param avatar  an avatar view for load avatar in.
     * @param contact a contact we need avatar for.
     */
    public static void loadAvatar(final imaging.AvatarTarget avatar, final Contact2 contact, final Activity activity, final ImageStore store) {
        // A contact without a JID leaves the target unchanged.
        if (contact.getJid() == null) {
            return;
        }

        Object cachedAvatarOrNull;
        synchronized (RosterAdapter.cache) {
            cachedAvatarOrNull = RosterAdapter.cache.get(contact.getJid().toBareJid());
        }
        // The encrypted state takes priority over the cache: the rounded question-mark avatar is
        // shown and no load is started.
        if (AndroidApplication.isEncrypted()) {
            Bitmap questionMarkBitmap = AvatarDrawables.createRoundedDefaultAvatar(activity, true);
            avatar.setBitmap(questionMarkBitmap);
        } else if (cachedAvatarOrNull instanceof AvatarCacheEntry) {
            AvatarCacheEntry cachedAvatar = (AvatarCacheEntry)cachedAvatarOrNull;
            avatar.setBitmap(cachedAvatar.getBitmap());
        } else {
            // A placeholder is set before any load so the target is not blank meanwhile. A
            // non-empty display name gives an initials avatar at the big default avatar's
            // intrinsic size; otherwise the rounded default avatar is used.
            if (contact.getDisplayName() != null && contact.getDisplayName().length() > 0) {
                Drawable d = ContextCompat.getDrawable(activity, AppResources.DrawableIds.big_default_avatar);
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();
                Bitmap b = AvatarDrawables.createTextAvatar(activity, contact.getDisplayName(), width, height);
                avatar.setBitmap(b);
            } else {
                Bitmap defaultBitmap = AvatarDrawables.createRoundedDefaultAvatar(activity, false);
                avatar.setBitmap(defaultBitmap);
            }

            // Without an address the placeholder stays as the final image.
            if (contact.getAddress() == null) {
                return;
            }

            // This width is also passed as the height, so the bot icons and remote loads are
            // square.
            final int desiredWidth = activity.getResources().getDrawable(AppResources.DrawableIds.big_default_avatar).getIntrinsicWidth();

            loadBotOrRemoteAvatar(activity, avatar, store, contact, desiredWidth);
        }
    }

    /**
     * The translate and weather bots get bundled icons scaled to a desiredWidth square and are set
     * synchronously. Any other contact starts an AvatarLoader on the shared thread-pool executor.
     */
    private static void loadBotOrRemoteAvatar(Activity activity, imaging.AvatarTarget avatar, ImageStore store, Contact2 contact,
                                              int desiredWidth) {
        if (contact.getJid().isTranslateBot()) {
            Bitmap translateIconBitmap = BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableIds.translate);
            translateIconBitmap = Bitmap.createScaledBitmap(translateIconBitmap, desiredWidth, desiredWidth, true);
            avatar.setBitmap(translateIconBitmap);
        } else if (contact.getJid().isWeatherBot()) {
            Bitmap weatherIconBitmap = BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableIds.weatherbot);
            weatherIconBitmap = Bitmap.createScaledBitmap(weatherIconBitmap, desiredWidth, desiredWidth, true);
            avatar.setBitmap(weatherIconBitmap);
        } else {
            new AvatarLoader(activity, store, contact, desiredWidth, desiredWidth, avatar, true)
                    .executeOnExecutor(tasks.ThreadPools.executor);
        }
    }

    /**
     * Drop stale avatar, invalidate cache if it is not for the specified contact.
     *
     * @param contact new contact, we need avatar for.
     */
    public static void dropStaleAvatar(Contact2 contact) {
        // Nothing is evicted when there is no cached entry or the contact has no address;
        // otherwise the entry is removed only when its address differs from the contact's current
        // one.
        Object cachedAvatarOrNull;
        synchronized (RosterAdapter.cache) {
            cachedAvatarOrNull = RosterAdapter.cache.get(contact.getJid().toBareJid());
        }
        if (!(cachedAvatarOrNull instanceof AvatarCacheEntry)) {
            return;
        }

        AvatarCacheEntry cachedAvatar = (AvatarCacheEntry)cachedAvatarOrNull;
        if (contact.getAddress() == null) {
            return;
        }

        if (!contact.getAddress().equals(cachedAvatar.getAddress())) {
            synchronized (RosterAdapter.cache) {
                RosterAdapter.cache.remove(contact.getJid().toBareJid());
            }
        }
    }
}
