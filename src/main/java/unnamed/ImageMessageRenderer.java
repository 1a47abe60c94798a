/*
 * Binds a picture chat message into a picture view holder on top of the shared message binding
 * from MessageRenderer. When the app is in encrypted mode it shows a tinted placeholder and turns
 * off clicks; otherwise it shows a cached thumbnail or decodes the raw bytes right away and starts
 * a background ThumbnailTask that is given the same cache. A click loads the image bytes from the
 * session's storage and opens a full-screen view with the remaining burn time. A long click offers
 * image options only for messages with no expiry.
 */
package unnamed;

import android.app.Activity;
import com.melreno.astrachat.AppResources;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.view.View;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.mangga.AndroidApplication;

public abstract class ImageMessageRenderer extends MessageRenderer<ChatMessageModel2> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared with the ThumbnailTask; keys are message entry ids.
     */
    private final LruCache<String, Bitmap> thumbnailCache;
    private OneToOneChatViewModel imageSession;

    protected ImageMessageRenderer(Activity context, ChatMessageModel2 message,
                                   OneToOneChatViewModel session, LruCache<String, Bitmap> thumbnailCache) {
        super(context, message, session);
        imageSession = session;
        this.thumbnailCache = thumbnailCache;
    }

    @Override
    protected void bindView(MessageViewHolder viewHolder) {
        super.bindView(viewHolder);
        app.chat.holders.PictureViewHolder holder = (app.chat.holders.PictureViewHolder) viewHolder;
        synchronized (holder) {
            // Stamps the recycled holder with this renderer's id under the holder's lock; the same
            // id is passed to ThumbnailTask below.
            holder.lastUpdated = id;
        }
        if (AndroidApplication.isEncrypted()) {
            // Encrypted mode never shows image content: the tint is the accent colour for invalid
            // messages and light grey for valid ones, and both listeners are cleared so a recycled
            // holder keeps no old handlers.
            holder.thumbnailView.setImageResource(AppResources.DrawableIds.thumbnail_encrypted);
            Drawable tibu = holder.thumbnailView.getDrawable();
            if (!message.isValid()) {
                DrawableCompat.setTint(tibu, app.ui.helpers.AvatarDrawables.getAccentColor(activity));
            } else {
                DrawableCompat.setTint(tibu, Color.parseColor("#E0E0E0"));
            }
            holder.thumbnailView.setOnClickListener(null);
            holder.thumbnailView.setOnLongClickListener(null);

        } else {
            bindImage(holder);
            holder.thumbnailView.setOnClickListener(this);
            holder.thumbnailView.setOnLongClickListener(this);
        }
    }

    private void bindImage(app.chat.holders.PictureViewHolder holder) {
        // Cache hit means no decode and no task; on a miss the full data is decoded on this thread
        // first, so something is shown while the thumbnail task runs.
        Bitmap cached_thumbnail = thumbnailCache.get(message.getEntry().getId());
        if (cached_thumbnail != null) {
            holder.thumbnailView.setImageBitmap(cached_thumbnail);
        } else {
            byte[] data = message.getData();
            try {
                holder.thumbnailView.setImageDrawable(
                        new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length))
                );
            } catch (OutOfMemoryError e) {
                Log2.log("ChatPicture", "Can not decode array for view converter - OutOfMemory");
                holder.thumbnailView.setImageDrawable(
                        new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableIds.thumbnail_picture))
                );
            }
            new tasks.ThumbnailTask(activity, message.isValid(), message, imageSession, holder, id, thumbnailCache).executeOnExecutor(tasks.ThreadPools.executor);
        }
    }

    @Override
    public void onClick(View v) {
        // Both contact kinds load the same way; for any other contact type, or when storage
        // returns null, the click does nothing.
        SecureStorage storage = imageSession.getMessageList();
        byte[] data = null;
        if (imageSession.getContact() instanceof Contact) {
            data = storage.load(imageSession.getContact().getJid(), message.getEntry().getId());
        } else if (imageSession.getContact() instanceof app.groupchat.GroupChat) {
            data = storage.load(imageSession.getContact().getJid(), message.getEntry().getId());
        }
        if (data != null) {
            long expiry = message.getEntry().getExpiry();
            // Remaining burn time in milliseconds, clamped at 0: an expiry 5,000 ms ahead gives
            // 5000, a past one gives 0, and no expiry (Long.MAX_VALUE) passes through unchanged.
            long duration = expiry < Long.MAX_VALUE ? Math.max(0, expiry - Message.currentTime()) : Long.MAX_VALUE;
            ((ChatViewActivity)activity).preventEncrypt = true;
            // The last argument is true only when the entry's delay is exactly -1; a null intent
            // means nothing is started.
            Intent i = app.share.ShareIntents.createFullScreenImageIntent(activity, message.getEntry().getId(), data, duration, message.getEntry().getDelay() == -1L);
            if (i != null) {
                activity.startActivity(i);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        long expiry = message.getEntry().getExpiry();
        long duration = expiry < Long.MAX_VALUE ? Math.max(0, expiry - Message.currentTime()) : Long.MAX_VALUE;
        // Returning false leaves the long click unconsumed for burning messages, so only messages
        // whose expiry is Long.MAX_VALUE reach the options menu.
        if (duration != Long.MAX_VALUE) return false;
        Contact2 contact = imageSession.getContact();
        String messageId = message.getEntry().getId();
        ((ChatViewActivity)activity).showImageOption(contact.getJid(), messageId);
        return true;
    }
}
