/*
 * Holds the last-message state of one chat row and writes it into an
 * ActiveChatsAdapter.ChatViewHolder. The package-private setters fill in the timestamp, text,
 * unread count, delivery status, direction, message id and burn time. bindView then draws the
 * avatar, relative time, text and name, a tinted status icon and an unread badge. It ends by
 * starting updateBurnTimer, which reposts itself on the activity's decor view until the burn time
 * passes, as long as the holder still shows this message.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import imaging.AvatarTarget;
import app.emoticon.MessageTimeFormat;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.StringIds;

import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ImageStore;
import unnamed.Message;

public class MessageItem extends RosterItem<Contact2> {
    public void setTimestamp(long timestamp) {
        // Negative values are clamped to 0, so setTimestamp(-5) stores 0.
        this.timestamp = Math.max(0L, timestamp);
    }

    void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    public void setText(CharSequence text) {
        // A null text is stored as an empty string, so bindView always has a non-null CharSequence
        // to show.
        this.plainText = (text == null) ? "" : text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    void setBurnTime(long burnTime) {
        this.burnTime = burnTime;
    }

    void setStatus(int status) {
        this.status = status;
    }

    MessageItem(ActivityProvider provider, int viewType, Contact2 initialData, ImageStore conversation) {
        super(provider, viewType, initialData);
        this.conversation = conversation;
        this.plainText = "";
        this.status = 0;
        this.timestamp = 0L;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ActiveChatsAdapter.ChatViewHolder chatHolder = (ActiveChatsAdapter.ChatViewHolder)viewHolder;
        final Activity activity = provider.getActivity();

        // itemId is set while holding the holder's monitor, and the same holder and stableId are
        // passed to AvatarTarget for the avatar load.
        synchronized (chatHolder) {
            chatHolder.itemId = stableId;
        }
        ContactAvatarLoader.loadAvatar(new AvatarTarget(chatHolder, stableId), data, activity, conversation);

        chatHolder.timestampView.setText(MessageTimeFormat.formatRelativeDate(
                timestamp, Message.currentTime(), activity));

        if (AndroidApplication.isEncrypted()) {
            chatHolder.lastChatView.setText(encryptedText);
            // The shown name is HashUtil.derivePassword over the display name, keyed with the
            // account username joined to the contact's JID domain.
            String name = HashUtil.derivePassword(data.getDisplayName(), null, data.getAccount().getUsername() + data.getJid().getDomain());
            chatHolder.nameView.setText(name);
        }
        else {
            chatHolder.lastChatView.setText(plainText, TextView.BufferType.NORMAL);
            chatHolder.nameView.setText(data.getDisplayName());
        }

        // Status icons are only set for Contact data; for other data the icon view's visibility is
        // not touched here.
        if (data instanceof Contact) {
            Drawable drawable = getStatusIcon(activity, outgoing, status);
            if (drawable != null) {
                chatHolder.iconView.setImageDrawable(drawable);
                chatHolder.iconView.setVisibility(View.VISIBLE);
            }
            else {
                chatHolder.iconView.setVisibility(View.GONE);
            }
        }

        if (unreadCount > 0) {
            chatHolder.unreadView.setVisibility(View.VISIBLE);
            chatHolder.unreadView.setText(String.valueOf(unreadCount));

            Drawable background = ContextCompat.getDrawable(activity, DrawableIds.rounded_background);
            background.setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            // View.setBackground exists from API 16 on; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
                chatHolder.unreadView.setBackground(background);
            else
                chatHolder.unreadView.setBackgroundDrawable(background);
        }
        else {
            chatHolder.unreadView.setVisibility(View.GONE);
        }

        // label records which message this holder shows, so a burn timer posted for an earlier
        // binding can tell that the holder was rebound.
        chatHolder.label = messageId;

        updateBurnTimer(chatHolder);
    }

    private void updateBurnTimer(final ActiveChatsAdapter.ChatViewHolder chatHolder) {
        // Stops when the holder has since been bound to another message, which also ends the
        // repost chain for this one.
        if (!chatHolder.label.equals(messageId)) { return; }

        long now = System.currentTimeMillis();

        // Once the burn time is behind the clock, the text becomes the burnt label; Long.MAX_VALUE
        // means no burn, so no timer is posted.
        if (burnTime < now) {
            chatHolder.lastChatView.setText(provider.getActivity().getString(StringIds.label_message_is_burnt));
        }
        else if (burnTime < Long.MAX_VALUE) {
            // Posts one callback for the burn moment, so burnTime 5000 ms ahead posts with delay
            // 5000; if the clock has not yet passed it on that rerun, it reposts with delay 0.
            long timeRemaining = Math.max(0L, this.burnTime - System.currentTimeMillis());
            provider.getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBurnTimer(chatHolder);
                }
            }, timeRemaining);
        }

        chatHolder.lastChatView.invalidate();
    }

    private Drawable getStatusIcon(Activity activity, boolean outgoing, int status) {
        // Incoming messages never get a status icon.
        if (!outgoing) { return null; }
        Drawable drawable;
        // Status 0 is pending, 1 sent, 2 delivered and 3 read; 16, 32 and any other value return
        // null, which hides the icon in bindView.
        switch (status) {
            case 2:
                drawable = ContextCompat.getDrawable(activity, DrawableIds.delivered);
                break;

            case 0:
                drawable = ContextCompat.getDrawable(activity, DrawableIds.pending);
                break;

            case 3:
                drawable = ContextCompat.getDrawable(activity, DrawableIds.read);
                break;

            case 1:
                drawable = ContextCompat.getDrawable(activity, DrawableIds.sent);
                break;

            case 16:
            case 32:
            default:
                return null;
        }

        if (drawable != null) {
            int color = AvatarDrawables.getAccentColor(activity);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * Wall-clock millisecond time after which the message text is replaced; Long.MAX_VALUE turns
     * the timer off.
     */
    private long burnTime;
    private CharSequence plainText;
    private String encryptedText;
    private long timestamp;
    private int unreadCount;
    private int status;
    private boolean outgoing;

    void setOutgoing(boolean value) {
        this.outgoing = value;
    }

    void setMessageId(String value) {
        this.messageId = value;
    }

    private String messageId;

    private ImageStore conversation;
}
