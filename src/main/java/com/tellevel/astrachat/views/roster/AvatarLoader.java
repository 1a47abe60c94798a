/*
 * Loads a contact's avatar bitmap on a background thread and hands it to an AvatarTarget on the UI
 * thread. doInBackground delegates to loadAvatar. When caching is on, loadAvatar first checks the
 * shared RosterAdapter.cache by bare JID. On a miss it either tiles up to four participant avatars
 * into a group image, or decodes and scales one image, taken from the ImageStore or, for the
 * user's own participant entry, from the account key store. onPostExecute passes a non-null result
 * to deliverResult, which caches it under the contact's bare JID and then calls the callback.
 * Every cache access synchronizes on the cache object.
 */
package com.tellevel.astrachat.views.roster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.tellevel.astrachat.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import avatars.AvatarCacheEntry;
import imaging.AvatarTarget;
import drawables.GroupAvatarDrawableBuilder;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ImageLoader;

import unnamed.Log2;
import unnamed.BotAvatar;
import unnamed.Contact2;
import unnamed.BitmapImage;
import unnamed.ImageStore;

/**
 * An {@link android.os.AsyncTask} to load avatars.
 */
public class AvatarLoader extends AsyncTask<Void, Void, Bitmap>
{
    private ImageStore avatarProvider;
    private Contact2 contact;
    private int width;
    private int height;
    /**
     * Gates both the cache reads in loadAvatar and loadContactAvatar and the cache writes in
     * loadContactAvatar and deliverResult.
     */
    private boolean useCache;
    /**
     * Called from deliverResult on the UI thread, and only when a bitmap was produced.
     */
    private AvatarTarget callback;
    /**
     * Held weakly so a pending task does not keep the Context alive; composing a group avatar
     * returns null once it has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Create a new {@link AvatarLoader}.
     *
     * @param contact the {@link Contact2} for which to load the avatar
     * @param width maximum width of the image
     * @param height maximum height of the image
     * @param callback the {@link AvatarTarget} to call when the avatar has been loaded
     * @param useCache true to use and store in the avatar cache
     */
    public AvatarLoader
    (
        Context context,
        ImageStore avatarProvider,
        Contact2 contact,
        int width,
        int height,
        AvatarTarget callback,
        boolean useCache
    )
    {
        this.avatarProvider = avatarProvider;
        this.contact = contact;
        this.width = width;
        this.height = height;
        this.useCache = useCache;
        this.callback = callback;
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Runs on the worker thread. A cache hit returns the stored bitmap as it is, without scaling
     * it to width and height.
     */
    protected Bitmap loadAvatar(Void... params)
    {
        if (useCache)
        {
            synchronized(RosterAdapter.cache)
            {
                Object o = RosterAdapter.cache.get(contact.getJid().toBareJid());
                // Only an AvatarCacheEntry counts as a hit; null or any other object under the key
                // falls through to a fresh load.
                if(o instanceof AvatarCacheEntry)
                {
                    return ((AvatarCacheEntry)o).getBitmap();
                }
            }
        }

        // Group chats are checked first, so they never reach the single-image decode path.
        if (contact instanceof GroupChat)
        {
            return composeGroupAvatar((GroupChat)contact);
        }
        else
        {
            return decodeAvatar();
        }
    }

    /**
     * Scales to exactly width by height whatever the source proportions, so a 200x100 source asked
     * for at 64x64 becomes 64x64. Any exception, including a failed cast to BitmapImage, is logged
     * and yields null.
     */
    private Bitmap decodeAvatar()
    {
        try
        {
            BotAvatar image = getAvatarSource();
            if (image != null)
            {
                BitmapImage img = (BitmapImage)image.decodeImage();
                Bitmap bitmap = img.getBitmap();
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        }
        catch (Exception ex)
        {
            Log2.error(getClass().getName() + ".execute", ex);
        }
        return null;
    }

    /**
     * Gathers at most four participant bitmaps in the map's iteration order, using a text avatar
     * built from the display name when none loads. The builder lays them out, they are drawn onto
     * a width by height ARGB_8888 bitmap, and that bitmap is rounded. Returns null for a null or
     * empty participant map, for a single participant, or once the Context is gone.
     */
    private Bitmap composeGroupAvatar(GroupChat groupChat)
    {
        Map<String, GroupChatParticipant> participants = groupChat.getParticipants();

        List<Bitmap> avatars = new ArrayList<Bitmap>();
        if(participants == null || participants.size() <= 0)
        {
            return null;
        }

        for (GroupChatParticipant participant : participants.values())
        {
            Bitmap avatar = loadContactAvatar(participant);
            if(avatar == null)
            {
                Context context  = contextRef.get();
                if(context == null)
                {
                    return null;
                }
                avatar = AvatarDrawables.createTextAvatar(context, participant.getDisplayName(), width, height);
            }
            avatars.add(avatar);
            // Stops at four, so a seven-member group shows only the first four participants the
            // map yields.
            if(avatars.size() == 4)
            {
                break;
            }
        }

        Context context  = contextRef.get();
        if(context == null)
        {
            return null;
        }

        GroupAvatarDrawableBuilder builder = new GroupAvatarDrawableBuilder(context.getResources());

        Drawable avatar = null;

        // A lone participant produces no group image, so deliverResult drops the result and the
        // callback is not called.
        if(avatars.size() == 1)
        {
            return null;
        }
        else if(avatars.size() == 2)
        {
            avatar = builder.compose(avatars.get(0), avatars.get(1));
        }
        else if(avatars.size() == 3)
        {
            avatar = builder.compose(avatars.get(0), avatars.get(1), avatars.get(2));
        }
        else if(avatars.size() == 4)
        {
            avatar = builder.compose(avatars.get(0), avatars.get(1), avatars.get(2), avatars.get(3));
        }

        if(avatar != null) {
            // The drawable's bounds are set to the full bitmap so the tiles fill it before
            // rounding.
            Bitmap avatarMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatarMap);
            avatar.setBounds(0, 0, width, height);
            avatar.draw(canvas);
            return RoundedImageView.createRoundedBadgedBitmap(avatarMap, null, 0);
        }
        else {
            return null;
        }
    }

    /*
    * determine if the contact is the user themselves, and should use the Keystore avatar
    * */
    private BotAvatar getAvatarSource()
    {
        BotAvatar image = null;
        if (contact instanceof GroupChatParticipant && ((GroupChatParticipant)contact).isSelf())
        {
            image = contact.getAccount().getKeyStore();
        }
        else
        {
            // All other contacts are looked up by full JID; a null result makes decodeAvatar
            // return null.
            image = avatarProvider.load(contact.getJid());
        }
        return image;
    }

    /**
     * The user's own entry comes from the account key store and is neither scaled nor cached. Any
     * other participant is taken from the cache when the stored address matches its current
     * address; otherwise it is loaded through ImageLoader at width by height and cached. Returns
     * null with no JID, with no Context, or when nothing loads.
     */
    private Bitmap loadContactAvatar(GroupChatParticipant contact)
    {
        if(contact.isSelf())
        {
            if(contact.getAccount().getKeyStore().decodeImage() != null)
            {
                return ((BitmapImage)contact.getAccount().getKeyStore().decodeImage()).getBitmap();
            }
            else
            {
                return null;
            }
        }
        else if(contact.getJid() != null)
        {
            Bitmap bitmap = null;

            if(useCache)
            {
                synchronized(RosterAdapter.cache)
                {
                    Object o = RosterAdapter.cache.get(contact.getJid().toBareJid());
                    if (o instanceof AvatarCacheEntry)
                    {
                        AvatarCacheEntry entry = (AvatarCacheEntry) o;
                        // A differing or missing address treats the entry as stale, so a reload
                        // follows and its result overwrites the entry.
                        if (entry.getAddress() != null && entry.getAddress().equals(contact.getAddress()))
                        {
                            return entry.getBitmap();
                        }
                    }
                }
            }

            Context context  = contextRef.get();
            if(context == null)
            {
                return null;
            }
            bitmap = ImageLoader.loadAvatar(context, contact.getJid(), contact.getAccount(), width, height, false);

            if(bitmap != null)
            {
                AvatarCacheEntry entry = new AvatarCacheEntry(contact.getAddress(), bitmap);
                if (useCache)
                {
                    synchronized(RosterAdapter.cache)
                    {
                        RosterAdapter.cache.put(contact.getJid().toBareJid(), entry);
                    }
                }
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Delivers the result of the loader to the callback. This method is invoked on the UI thread.
     *
     * @param result the result that must be delivered.
     */
    protected void deliverResult(Bitmap result)
    {
        // A failed load is dropped here, so the callback is never called with null.
        if (result == null)
        {
            return;
        }

        if (useCache)
        {
            synchronized(RosterAdapter.cache)
            {
                // Uses the same bare-JID key that loadAvatar reads, so a later loader for this
                // contact with caching on returns this bitmap directly, including a composed group
                // image.
                AvatarCacheEntry entry = new AvatarCacheEntry(contact.getAddress(), result);
                RosterAdapter.cache.put(contact.getJid().toBareJid(), entry);
            }
        }

        callback.onAvatarLoaded(result);
    }

    @Override
    protected Bitmap doInBackground(Void[] params) {
        return loadAvatar(params);
    }

    /**
     * AsyncTask runs this on the UI thread after doInBackground, and skips it if the task was
     * cancelled.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }
}
