/*
 * Base for chat list item renderers: each wraps one chat item model, gets a unique id, and binds
 * the shared parts of a row into a MessageViewHolder. Subclasses override bindView, call this
 * version first and then fill their own holder fields. A static factory chooses the concrete
 * renderer from the model's runtime type and then from isValid(). The shared binding covers sender
 * name, avatar, unread and date dividers, delivery icon, timestamp, encryption icon and a burn
 * countdown that re-posts itself every second.
 */
package unnamed;

import android.app.Activity;
import com.melreno.astrachat.AppResources;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.ItemViewHolder;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.groupChat.GroupChatEventItem;
import com.tellevel.mangga.AndroidApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class MessageRenderer<M extends ChatItemModel> {

    protected final long id;
    protected M message;
    /**
     * When set, overrides the session's contact in getDisplayName and getContact.
     */
    protected Contact2 displayContact; //Used for group chat messages to display the name of the user that send the message
    protected LayoutInflater inflater;
    protected Activity activity;
    protected OneToOneChatViewModel session;

    private boolean showDate = true;
    private boolean showUnread = false;
    /**
     * Guarded by idLock; ids start at 0 and rise by one per renderer created.
     */
    private static long nextId;
    private static final Object idLock = new Object();

    protected MessageRenderer(Activity context, M message, OneToOneChatViewModel session) {
        this.message = message;
        this.activity = context;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.session = session;
        // The lock keeps ids distinct when renderers are created from more than one thread.
        synchronized (idLock) {
            id = nextId++;
        }
    }

    static MessageRenderer<? extends ChatItemModel> createRenderer(Activity context, ChatItemModel message,
                                                                   OneToOneChatViewModel session,
                                                                   LruCache<String, Bitmap> thumbnailCache,
                                                                   app.voice.VoiceMessagePlayer player) {

        // The first matching instanceof wins, so the order matters if any of these model types
        // extend one another; an unmatched model returns null and callers must handle that.
        if (message instanceof ChatMessageModel2) {
            return createImageRenderer(context, (ChatMessageModel2) message, session, thumbnailCache);
        } else if (message instanceof ChatMessageModel) {
            return createTextRenderer(context, (ChatMessageModel) message, session);
        } else if (message instanceof MessageData) {
            StickerViewBinder stickerRenderer = createLocationRenderer(context, (MessageData) message, session);
            // Sticker renderers need a catalog before binding; the resource catalog singleton is
            // set here.
            stickerRenderer.setCatalog(ResourceStickerCatalog.getInstance());
            return stickerRenderer;
        } else if (message instanceof FileTransferModel) {
            return createFileRenderer(context, session, message);
        } else if (message instanceof ChatMessage) {
            return createStickerRenderer(context, (ChatMessage) message, session);
        } else if (message instanceof GroupChatNotificationModel) {
            return createGroupRenderer(context, (GroupChatNotificationModel) message, session);
        } else if (message instanceof VoiceMessageEntry) {
            return createDocumentRenderer(context, (VoiceMessageEntry) message, session, player);
        } else if (message instanceof ChatEntry) {
            return createVoiceRenderer(context, (ChatEntry) message, session);
        } else if (message instanceof MessageItem) {
            return createContactRenderer(context, (MessageItem) message, session);
        }

        return null;
    }

    private static MessageRenderer<? extends ChatItemModel> createFileRenderer(Activity context, OneToOneChatViewModel session, ChatItemModel item) {
        // Valid items get the ic_file icon and the ChatViewTypeFour renderer; the others get
        // ic_received_file and ChatViewTypeFive.
        int mimeTypeIcon = item.isValid()
                ? AppResources.DrawableIds.ic_file
                : AppResources.DrawableIds.ic_received_file;

        if (item.isValid())
            return new ChatViewTypeFour(context, session, (FileTransferModel) item, mimeTypeIcon);
        else
            return new ChatViewTypeFive(context, session, (FileTransferModel) item, mimeTypeIcon);
    }

    private static TextMessageRenderer createTextRenderer(Activity context, ChatMessageModel item, OneToOneChatViewModel session) {
        if (item.isValid())
            return new SimpleChatView(context, item, session);
        else
            return new PlainTextMessageRenderer(context, item, session);

    }

    private static ImageMessageRenderer createImageRenderer(Activity context, ChatMessageModel2 item, OneToOneChatViewModel session, LruCache<String, Bitmap> thumbnailCache) {
        if (item.isValid())
            return new ChatViewTypeTwo(context, item, session, thumbnailCache);
        else
            return new ReceivedImageMessageRenderer(context, item, session, thumbnailCache);
    }

    private static AudioItemBinder createDocumentRenderer(Activity context, VoiceMessageEntry item, OneToOneChatViewModel session, app.voice.VoiceMessagePlayer player) {

        if (item.isValid()) {
            AudioReceivedBinder audioReceivedBinder = new AudioReceivedBinder(context, item, session, player);
            return audioReceivedBinder;
        }

        return new AudioSentBinder(context, item, session, player);
    }

    private static StickerViewBinder createLocationRenderer(Activity context, MessageData item, OneToOneChatViewModel session) {
        if (item.isValid())
            return new SentStickerBinder(context, item, session);

        return new ReceivedStickerBinder(context, item, session);
    }

    private static FileItemBinder createContactRenderer(Activity context, MessageItem item, OneToOneChatViewModel session) {
        if (item.isValid())
            return new StickerReceivedBinder(context, item, session);

        return new StickerSentBinder(context, item, session);
    }

    private static CallLogBinder createStickerRenderer(Activity context, ChatMessage item, OneToOneChatViewModel session) {
        if (item.isValid())
            return new OutgoingCallLogBinder(context, item, session);

        return new IncomingCallLogBinder(context, item, session);
    }

    /**
     * Not reached from createRenderer; valid messages get InfoMenuItem, others BurnMenuItem.
     */
    static BurntMessageAdapter createDefaultRenderer(Activity context, ChatItemModel message, OneToOneChatViewModel session) {

        if (message.isValid())
            return new InfoMenuItem(context, message, session);

        return new BurnMenuItem(context, message, session);
    }

    private static GroupChatEventItem createGroupRenderer(Activity context, GroupChatNotificationModel message, OneToOneChatViewModel session) {
        return new GroupChatEventItem(context, message, session);
    }

    private static PlaceItemBinder createVoiceRenderer(Activity context, ChatEntry message, OneToOneChatViewModel session) {
        if (message.isValid())
            return new PlaceReceivedBinder(context, message, session);

        return new PlaceSentBinder(context, message, session);
    }

    public M getMessage() {
        return message;
    }

    public void setMessage(M message) {
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public abstract int getViewType();

    /**
     * Maps the message flags to a delivery icon: 1, 2 and 3 give sent, delivered and read, 0 and
     * 16 give pending, and any other value gives -1, which makes bindView hide the icon.
     */
    private int getStatusIcon(short flags) {
        switch (flags) {
            case 1:
                return AppResources.DrawableIds.sent;
            case 2:
                return AppResources.DrawableIds.delivered;
            case 3:
                return AppResources.DrawableIds.read;
            case 0:
            case 16:
                return AppResources.DrawableIds.pending;
            default:
                return -1;
        }
    }

    private CharSequence formatTime(long date) {
        return app.emoticon.MessageTimeFormat.formatTime(date, activity);
    }

    boolean isShowDate() {
        return showDate;
    }

    void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    /**
     * The flags-to-icon lookup runs first so the later visibility check can use it.
     */
    protected void bindView(final MessageViewHolder holder) {
        int sdrIcon = getStatusIcon(message.getFlags());
        // Name, avatar and unread divider are bound only for entries not marked as notified.
        if (!message.getEntry().isNotified()) {
            if (message.getEntry().getType() == Message.MessageType.GROUPCHAT) {
                holder.displayName.setVisibility(View.VISIBLE);
                String displayName = displayContact != null ? displayContact.getDisplayName() : message.getEntry().getSignature();
                if (AndroidApplication.isEncrypted()) {
                    // In encrypted mode the sender name is replaced by HashUtil.derivePassword
                    // output salted with the entry's to and from values.
                    String hashedDisplay = HashUtil.derivePassword(displayName, null, message.getEntry().getTo() + message.getEntry().getFrom().toString());
                    holder.displayName.setText(hashedDisplay);
                } else {
                    holder.displayName.setText(displayName);
                }
            }
            ChatSessionService sessionService = ConnectionManager.getSettings(session.getAccount());
            synchronized (holder) {
                // Stamps the holder with this renderer's id under the holder's lock; the avatar
                // target is built with the same holder and id.
                holder.itemId = id;
            }
            app.ui.helpers.ContactAvatarLoader.loadAvatar(new imaging.AvatarTarget(holder, id), getContact(), activity, sessionService.getConnection());
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChatViewActivity) activity).showOptionDialog(getContact());
                }
            });
            if (showUnread)
                holder.unreadDivider.setVisibility(View.VISIBLE);
            else
                holder.unreadDivider.setVisibility(View.GONE);

        } else if (message.getEntry().getType() != Message.MessageType.CHAT) {
                holder.sdrIcon.setVisibility(View.GONE);
        }

        // The delivery icon shows only when the flags map to an icon, the message is valid and its
        // type is CHAT; in every other case it ends up hidden.
        if (sdrIcon >= 0 && message.isValid() && message.getEntry().getType().equals(Message.MessageType.CHAT)) {
            holder.sdrIcon.setVisibility(View.VISIBLE);
            holder.sdrIcon.setImageResource(sdrIcon);
        } else {
            holder.sdrIcon.setVisibility(View.GONE);
        }

        bindDate(holder);

        // message.getSize() is used as the message time in milliseconds, here and in bindDate.
        holder.timestamp.setText(formatTime(message.getSize()));
        // Must be set before bindBurnTimer, which returns at once unless the holder's messageId
        // matches this entry's id.
        holder.messageId = message.getEntry().getId();
        bindBurnTimer(holder);
        if (AppConfig.showEncryptionStatus) {
            holder.encryptionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.encryptionIcon.setVisibility(View.GONE);
        }

    }
    /**
     * With showDate set, the divider reads "today" when unnamed.DateUtils.compare returns 0 and
     * "yesterday" when it returns -1. Any other result shows the weekday plus dd-MM-yyyy in the
     * default locale. The fully qualified name keeps it apart from the imported Android DateUtils.
     */
    protected void bindDate(MessageViewHolder holder) {
        if (showDate) {
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MM-yyyy", Locale.getDefault());
            if (unnamed.DateUtils.compare(message.getSize(), Message.currentTime()) == 0) {
                holder.dateDivider.setText(AppResources.StringIds.label_today);
            } else if (unnamed.DateUtils.compare(message.getSize(), Message.currentTime()) == -1) {
                holder.dateDivider.setText(AppResources.StringIds.label_yesterday);
            } else {
                holder.dateDivider.setText(dateFormat.format(new Date(message.getSize())));
            }
            holder.dateDivider.setVisibility(View.VISIBLE);
        } else {
            holder.dateDivider.setVisibility(View.GONE);
        }
    }

    void setShowUnread(boolean showUnread) {
        this.showUnread = showUnread;
    }

    protected void bindBurnTimer(final MessageViewHolder holderReference) {
        Message entry = message.getEntry();
        // A recycled holder now showing another message stops the chain, so an old one-second
        // callback cannot overwrite the new row.
        if (!holderReference.messageId.equals(entry.getId())) return;

        long expiry = entry.getExpiry();

        // Cleared on each pass so only the error case below keeps a click handler.
        holderReference.burnTimer.setOnClickListener(null);

        if (expiry < Long.MAX_VALUE) {
            // For example, an expiry 65,000 ms ahead gives 65 seconds, shown as 01:05; a past
            // expiry is clamped to 0 and shows 00:00.
            long timeRemaining = Math.max(0, expiry - Message.currentTime());
            holderReference.burnIcon.setVisibility(View.VISIBLE);
            holderReference.burnTimer.setVisibility(View.VISIBLE);
            holderReference.burnTimer.setText(DateUtils.formatElapsedTime(timeRemaining / 1000L));
            // Refresh the countdown every second while the message has not expired
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                public void run() {
                    bindBurnTimer(holderReference);
                }
            }, 1000L);
        } else if (entry.getDelay() > 0) {
            holderReference.burnIcon.setVisibility(View.VISIBLE);
            holderReference.burnTimer.setVisibility(View.VISIBLE);
            // Inside this branch the expiry is already Long.MAX_VALUE, so a flags value of 3 alone
            // picks the error label and the click that opens the burn error.
            if (entry.getExpiry() == Long.MAX_VALUE && entry.getFlags() == 3) {
                holderReference.burnTimer.setText(AppResources.StringIds.title_dialog_error);
                holderReference.burnTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ChatViewActivity)activity).showBurnError();
                    }
                });
            } else {
                holderReference.burnTimer.setText(DateUtils.formatElapsedTime(entry.getDelay() / 1000L));
            }
        } else {
            holderReference.burnIcon.setVisibility(View.GONE);
            holderReference.burnTimer.setVisibility(View.GONE);
        }
        holderReference.burnIcon.invalidate();
        holderReference.burnTimer.invalidate();
    }

    boolean isShowUnread() {
        return showUnread;
    }

    public void setDisplayContact(Contact2 displayContact) {
        this.displayContact = displayContact;
    }

    public String getDisplayName() {
        if (displayContact != null) return displayContact.getDisplayName();
        return session.getContactName();
    }

    public Contact2 getContact() {
        if (displayContact != null) return displayContact;
        return session.getContact();
    }

    /**
     * Holds the views every message row shares, looked up once per inflated view.
     */
    public static class MessageViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public TextView displayName;
        public ImageView sdrIcon;
        public TextView timestamp;
        public TextView dateDivider;
        public TextView unreadDivider;
        public String messageId;
        public ImageView burnIcon;
        public TextView burnTimer;
        public ImageView encryptionIcon;
        public View chatDetails;
        protected AdapterEventListener listener;

        public MessageViewHolder(View view, AdapterEventListener listener) {
            super(view);
            image = (RoundedImageView) view.findViewById(AppResources.Ids.avatar);
            displayName = (TextView) view.findViewById(AppResources.Ids.display_name);
            sdrIcon = (ImageView) view.findViewById(AppResources.Ids.sdr_icon);
            timestamp = (TextView) view.findViewById(AppResources.Ids.timestamp);
            burnIcon = (ImageView) view.findViewById(AppResources.Ids.burn_icon);
            burnTimer = (TextView) view.findViewById(AppResources.Ids.burnTimer);
            dateDivider = (TextView) view.findViewById(AppResources.Ids.dateDivider);
            // The layout must supply a date divider with a background and an unread divider with
            // left and right compound drawables, indices 0 and 2; all three are tinted with the
            // accent colour.
            dateDivider.getBackground().setColorFilter(app.ui.helpers.AvatarDrawables.getAccentColor(view.getContext()), PorterDuff.Mode.SRC_IN);
            unreadDivider = (TextView) view.findViewById(AppResources.Ids.unreadDivider);
            unreadDivider.getCompoundDrawables()[0].setColorFilter(app.ui.helpers.AvatarDrawables.getAccentColor(view.getContext()), PorterDuff.Mode.SRC_IN);
            unreadDivider.getCompoundDrawables()[2].setColorFilter(app.ui.helpers.AvatarDrawables.getAccentColor(view.getContext()), PorterDuff.Mode.SRC_IN);
            encryptionIcon = (ImageView) view.findViewById(AppResources.Ids.encryption_status_icon);
            chatDetails = view.findViewById(AppResources.Ids.chat_details);
            this.listener = listener;
            // The whole row's long click is routed through this holder.
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Passes the holder's current adapter position to the listener and returns true, so
            // the long click is always consumed.
            int pos = this.getAdapterPosition();
            listener.onAdapterLongClickHandler(pos);
            return true;
        }
    }
}
