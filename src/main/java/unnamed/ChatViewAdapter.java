/*
 * Feeds a RecyclerView with chat messages, wrapping each ChatItemModel in a MessageRenderer that
 * supplies the view type, id and binding for its row. Adapter positions cover two lists: items
 * holds history delivered through the roster callbacks, and recentItems holds messages added
 * directly by addRecentMessage, always placed after items. The roster callbacks only queue batches
 * under a lock, and a runnable posted to the UI thread drains that queue, changes the lists and
 * then notifies the view. A scroll listener tracks whether the user is at the bottom, which
 * decides auto-scrolling and in-list notifications, and an inner tracker relays file transfer
 * progress to the matching rows. destroy is meant to be the last call; after it the roster and
 * progress callbacks return early.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.FileTransferListener;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.roster.RosterAdapterBase;
import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.R;
import app.chat.holders.CallMessageViewHolder;
import app.chat.holders.GifViewHolder;
import app.chat.holders.GroupNotificationViewHolder;
import app.chat.holders.LocationViewHolder;
import app.chat.holders.MessageTextViewHolder;
import app.chat.holders.PictureViewHolder;
import app.chat.holders.StickerViewHolder;
import app.chat.holders.TextMessageViewHolder;
import app.chat.holders.VoiceMessageViewHolder;
import progress.ProgressReporter;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import util.StringUtils;
import unnamed.DateUtils;
import app.ui.helpers.AvatarDrawables;
import app.voice.VoiceMessagePlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements RosterListener, whose three callbacks are the only producers for the pending batch
 * queue.
 */
public class ChatViewAdapter extends  RosterAdapterBase implements RosterListener {
    private OneToOneChatViewModel chatSession;
    private  RecyclerView recyclerView;
    private  RecyclerView.OnScrollListener scrollListener;
    private Activity activity;
    /**
     * History renderers in display order; positions below items.size() map here, and
     * findItemPosition relies on them staying sorted ascending by entry status.
     */
    private List<MessageRenderer> items = new LinkedList<>();
    /**
     * Renderers added by addRecentMessage; they occupy the positions after items, and addItem
     * drops one when a history item with the same entry id arrives.
     */
    private ArrayList<MessageRenderer> recentItems = new ArrayList<>();
    /**
     * Set first in destroy; queued runnables and callbacks check it because they can run after the
     * fields below have been nulled.
     */
    private boolean destroyed = false;
    /**
     * True while the list sits at the bottom, as maintained by onScrolled; appends then scroll to
     * the end instead of raising a notification.
     */
    private boolean autoScroll = true;
    private ConverterTracker converterTracker;
    private FileTransferListener fileActionListener;

    /**
     * Each entry is a kind tag plus its items; the list itself is the lock shared by the queueing
     * callbacks and the UI-thread drain.
     */
    private final LinkedList<Pair<Integer, List<ChatItemModel>>> pendingBatches;
    // kinds of batches queued by the roster callbacks
    private static final Integer TYPE_APPEND = 1;
    private static final Integer TYPE_UPDATE = 2;
    private static final Integer TYPE_PREPEND = 3;
    /**
     * Shared by every renderer created here; built with plain LruCache and no sizeOf override, so
     * each bitmap counts as one and at most 50 are kept.
     */
    private  LruCache<String, Bitmap> bitmapCache;
    /**
     * Unread count passed in at creation; addItem uses it to place the unread divider, and the
     * first prepend uses it to scroll, after which it is reset to 0.
     */
    private int newMessageCount;
    private Handler handler;
    private VoiceMessagePlayer mediaLoader;

    /**
     * activity has to be a ChatViewActivity, since the scroll listener and addItem cast it to one
     * for the date label and notifications.
     */
    public ChatViewAdapter(final Activity activity, RecyclerView recyclerView, int newMessageCount, FileTransferListener fileActionListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.pendingBatches = new LinkedList<>();
        initScrollListener();
        this.recyclerView.addOnScrollListener(scrollListener);
        converterTracker = new ConverterTracker();
        bitmapCache = new LruCache<>(50);
        this.newMessageCount = newMessageCount;
        handler = new Handler();
        this.mediaLoader = new VoiceMessagePlayer();
        this.fileActionListener = fileActionListener;
    }

    /**
     * Builds the listener that drives the floating date label and the autoScroll flag.
     */
    private void initScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The date label is shown while the list is dragged or settling and hidden once it
                // comes to rest.
                switch (newState) {

                    case RecyclerView.SCROLL_STATE_IDLE:
                        ((ChatViewActivity) activity).showDate(false);
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ((ChatViewActivity) activity).showDate(true);
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ((ChatViewActivity) activity).showDate(true);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // total counts both lists, exactly as getItemCount does.
                int total = recyclerView.getLayoutManager().getItemCount();
                int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int numVisibleElements;
                // findFirstVisibleItemPosition gives -1 when nothing is laid out; counting that as
                // zero visible rows makes the check below treat the list as being at the bottom.
                if (firstVisible == -1) {
                    numVisibleElements = 0;
                } else {
                    numVisibleElements = Math.abs(((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - firstVisible) + 1;
                }
                if (total > 0 && firstVisible != -1) {
                    // The getSize() value of the topmost visible message is used as epoch
                    // milliseconds; DateUtils.compare against the current time selects the today
                    // string on 0, the yesterday string on -1, and otherwise a weekday plus
                    // day-month-year text in the default locale.
                    long time = getItemAt(firstVisible).getMessage().getSize();
                    if (DateUtils.compare(time, Message.currentTime()) == 0) {
                        ((ChatViewActivity) activity).setDate(activity.getString(R.string.label_today));
                    } else if (DateUtils.compare(time, Message.currentTime()) == -1) {
                        ((ChatViewActivity) activity).setDate(activity.getString(R.string.label_yesterday));
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MM-yyyy", Locale.getDefault());
                        ((ChatViewActivity) activity).setDate(sdf.format(new Date(time)));
                    }
                }

                // Example: total 20, first visible 15 and last visible 19 give 5 visible rows, and
                // 15 + 5 = 20, so the list is at the bottom; with first 10 and last 14 it is not,
                // and autoScroll is switched off.
                boolean atBottom = numVisibleElements == 0 || numVisibleElements == total ||
                        (firstVisible + numVisibleElements) == total;

                if (!atBottom) {
                    autoScroll = false;
                } else {
                    ((ChatViewActivity) activity).hideNotification();
                    autoScroll = true;
                }
            }

        };
    }


    /**
     * Repeated calls do nothing. destroyed is set before anything is released, so UI runnables
     * already posted by enqueueBatch or the tracker return instead of touching the nulled fields.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        mediaLoader = null;
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView = null;
        // Clears everything posted to this adapter's handler and to the window's decor view
        // handler, so no pending UI work keeps running against the released activity.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    Handler decorHandler = decorView.getHandler();
                    if (decorHandler != null) {
                        decorHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        }
        activity = null;
        // Calls removeObserver with the tracker on every reporter it tracked, so later progress
        // changes no longer reach this adapter.
        converterTracker.unregisterAll();
        converterTracker = null;
        items.clear();
        items = null;
        recentItems.clear();
        recentItems = null;
        // Passing null runs deleteDraft(this) on the current session and leaves the adapter
        // without a session.
        setChatSession((OneToOneChatViewModel) null);
    }

    /**
     * Goes through mediaLoader, which destroy sets to null, so this has to be called before
     * destroy.
     */
    public void releaseMedia() {
        mediaLoader.release();
    }


    /**
     * Passes this adapter to deleteDraft on the previous session and to sendMessage on the new
     * one; null only detaches. Binding and renderer creation use chatSession, so it has to be set
     * before rows are bound.
     */
    public void setChatSession(OneToOneChatViewModel chatSession) {
        if (this.chatSession != null)
            this.chatSession.deleteDraft(this);
        this.chatSession = chatSession;
        if (this.chatSession == null)
            return;

        this.chatSession.sendMessage(this);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        if (!(viewGroup instanceof RecyclerView)) {
            throw new IllegalArgumentException("Not bound to RecyclerView onCreateViewHolder method, class" + this.getClass().getSimpleName());
        }

        if (type == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_chat_item, viewGroup, false);
            v.setFocusable(true);
            return new TextMessageViewHolder(v, fileActionListener);
        }

        if (type == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_chat_item, viewGroup, false);
            v.setFocusable(true);
            TextMessageViewHolder textMessageViewHolder = new TextMessageViewHolder(v, fileActionListener);
            // set message background color
            textMessageViewHolder.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return textMessageViewHolder;
        }

        if (type == 2) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_picture_item, viewGroup, false);
            v.setFocusable(true);
            return new PictureViewHolder(v, fileActionListener);
        }

        if (type == 3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_picture_item, viewGroup, false);
            v.setFocusable(true);
            PictureViewHolder pictureItem = new PictureViewHolder(v, fileActionListener);

            int accent_color = AvatarDrawables.getAccentColor(activity);
            pictureItem.timestamp.setTextColor(accent_color);
            pictureItem.burnTimer.setTextColor(accent_color);
            pictureItem.burnIcon.setColorFilter(accent_color, PorterDuff.Mode.SRC_IN);
            pictureItem.encryptionIcon.setColorFilter(accent_color, PorterDuff.Mode.SRC_IN);
            return pictureItem;
        }

        if (type == 4) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_file_item, viewGroup, false);
            v.setFocusable(true);
            return new FileViewHolder(v, fileActionListener);
        }

        if (type == 5) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_file_item, viewGroup, false);
            return new FileViewHolder(v, fileActionListener);
        }

        if (type == 6) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_sticker_item, viewGroup, false);
            return new StickerViewHolder(v, fileActionListener);
        }

        if (type == 7) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_sticker_item, viewGroup, false);
            StickerViewHolder stickerViewHolder = new StickerViewHolder(v, fileActionListener);
            stickerViewHolder.timestamp.setTextColor(ContextCompat.getColor(activity, R.color.accent));
            stickerViewHolder.burnTimer.setTextColor(ContextCompat.getColor(activity, R.color.accent));
            return stickerViewHolder;
        }

        if (type == 8) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_chat_item, viewGroup, false);
            return new MessageTextViewHolder(v, fileActionListener);
        }

        if (type == 9) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_chat_item, viewGroup, false);
            MessageTextViewHolder messageTextViewHolder = new MessageTextViewHolder(v, fileActionListener);
            // set message background color
            messageTextViewHolder.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return messageTextViewHolder;
        }

        if (type == 10) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_call_history_item, viewGroup, false);
            return new CallMessageViewHolder(v, fileActionListener);
        }

        if (type == 11) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_call_history_item, viewGroup, false);
            CallMessageViewHolder callViewHolder = new CallMessageViewHolder(v, fileActionListener);
            // set call background color
            callViewHolder.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return callViewHolder;
        }

        if (type == 12) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.groupchat_notification_item, viewGroup, false);
            return new GroupNotificationViewHolder(v, fileActionListener);
        }

        if (type == 13) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_voice_item, viewGroup, false);
            return new VoiceMessageViewHolder(v, fileActionListener);
        }
        if (type == 14) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_voice_item, viewGroup, false);
            VoiceMessageViewHolder voiceMessageItem =  new VoiceMessageViewHolder(v, fileActionListener);
            // set message background color
            voiceMessageItem.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return  voiceMessageItem;
        }

        if (type == 15) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_place_item, viewGroup, false);
            return new LocationViewHolder(v, fileActionListener);
        }
        if (type == 16) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_place_item, viewGroup, false);
            LocationViewHolder locationViewHolder = new LocationViewHolder(v, fileActionListener);
            // set message background color
            locationViewHolder.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return  locationViewHolder;
        }

        if (type == 17) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sent_gif_item, viewGroup, false);
            return new GifViewHolder(v, fileActionListener);
        }
        if (type == 18) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_gif_item, viewGroup, false);
            GifViewHolder gifHolder =  new GifViewHolder(v, fileActionListener);
            // set gif message background color
            gifHolder.chatDetails.getBackground().setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
            return  gifHolder;
        }
        throw new IllegalArgumentException("wrong type holder, type :" + type + " onCreateViewHolder method, class" + this.getClass().getSimpleName());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The renderer holds the display logic; the holder is cast to
        // MessageRenderer.MessageViewHolder before binding.
        MessageRenderer renderer = getItemAt(position);
        // The date flag can only be switched off here: a renderer that shows a date keeps it only
        // while its message falls on a different calendar day than the row above, and once it is
        // false it is never checked again.
        if(renderer.isShowDate())
            renderer.setShowDate(isNewDay(position));
        ChatItemModel message = renderer.message;
        // Each bound message goes to the session's appendMessage, and a ChatMessageModel2 also
        // goes to removeMessage, before the row is drawn.
        chatSession.appendMessage(message);

        if ((message instanceof ChatMessageModel2))
            chatSession.removeMessage(message);
        renderer.bindView((MessageRenderer.MessageViewHolder) viewHolder);

    }

    @Override
    public int getItemViewType(int position) {
        com.crashlytics.android.Crashlytics.log("Chatviewadapter, getItemViewType at position: " + position + " Thread name: " + Thread.currentThread().getName());
        // Positions past the end get -1, which onCreateViewHolder does not accept.
        if(position >= getItemCount()) return -1;
        return getItemAt(position).getViewType();
    }


    @Override
    public  int getItemCount() {
        // Positions run through items first, then recentItems.
        int  itemCount = items.size() + recentItems.size();
        com.crashlytics.android.Crashlytics.log("Chatviewadapter, getItemViewCount at position: " + itemCount + " Thread name: " + Thread.currentThread().getName());
        return itemCount;
    }

    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return getItemAt(i).getId();
    }

    private MessageRenderer getItemAt(int index) {
        com.crashlytics.android.Crashlytics.log("position: " + index  + " list size: " +items.size()+ " recently size :"+recentItems.size()+" Thread name: " + Thread.currentThread().getName());
        // Example: with 10 history items and 2 recent ones, index 11 maps to recentItems.get(1);
        // index 12 or higher throws IndexOutOfBoundsException.
        if (index < items.size())
            return items.get(index);

        return recentItems.get(index - items.size());
    }

    /**
     * Compares calendar day, month and year in the default time zone, using getSize() values as
     * epoch milliseconds. Index 0 is compared with time 0, so the first row counts as a new day
     * unless its message falls on that same date.
     */
    private boolean isNewDay(int index) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getItemAt(index).message.getSize());
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTimeInMillis( index > 0 ? getItemAt((index - 1)).message.getSize():0);
        int oldDay = oldCal.get(Calendar.DAY_OF_MONTH);
        int oldMonth = oldCal.get(Calendar.MONTH);
        int oldYear = oldCal.get(Calendar.YEAR);
        int newDay = cal.get(Calendar.DAY_OF_MONTH);
        int newMonth = cal.get(Calendar.MONTH);
        int newYear = cal.get(Calendar.YEAR);
        return  !(oldDay == newDay && oldMonth == newMonth && oldYear == newYear);
    }

    /**
     * Like the other two callbacks, this drops its input after destroy. Its items are queued with
     * the append tag, so processPendingBatches adds them at the end.
     */
    @Override
    public void onRosterRemoved(
            ChatHistory roster, List<ChatItemModel> items, IntListener callback) {
        if (destroyed) return;
        enqueueBatch(TYPE_APPEND, items, callback);
    }

    @Override
    public void onRosterAdded(
            ChatHistory roster, final List<ChatItemModel> items, IntListener callback) {
        if (destroyed) return;
        enqueueBatch(TYPE_PREPEND, items, callback);
    }

    @Override
    public void onRosterUpdated(
            ChatHistory roster, final List<ChatItemModel> items, IntListener callback) {
        if (destroyed) return;
        enqueueBatch(TYPE_UPDATE, items, callback);
    }

    /**
     * Queues a batch and, when needed, posts one UI runnable that drains the whole queue; a batch
     * added while an earlier one is still waiting is handled by the runnable already posted. With
     * a callback a runnable is always posted, and the callback receives this batch's item count
     * after the drain, by which time later batches may also have been applied.
     */
    private void enqueueBatch(final Integer type, final List<ChatItemModel> items, final IntListener callback) {
        synchronized (pendingBatches) {
            pendingBatches.add(new Pair<>(type, items));
            // only the first queued batch, or one with a callback to call, schedules processing; later ones are drained by the same run
            if (pendingBatches.size() == 1 || callback != null) {
                // Returns while the batch stays queued, so it is only applied by a later drain.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        processPendingBatches();
                        if (callback != null)
                            callback.onValueChanged(items.size());
                    }
                });
            }
        }
    }

    /**
     * Holds the lock only for each poll, so callbacks can keep queueing while the lists change;
     * notifyDataSetChanged runs once, when the queue is found empty.
     */
    private void processPendingBatches() {
        while (true) {
            Pair<Integer, List<ChatItemModel>> pair;
            synchronized (pendingBatches) {
                pair = pendingBatches.poll();
            }
            if (pair == null) {
                notifyDataSetChanged();
                return;
            }
            if (destroyed) return;

            if (pair.first.equals(TYPE_APPEND)) {
                for (ChatItemModel it : pair.second)
                    addItem(it, false);
                // Appended rows are followed only while the user is at the bottom.
                if (autoScroll) {
                    recyclerView.scrollToPosition(getItemCount() - 1);
                }
            } else if (pair.first.equals(TYPE_UPDATE)) {
                for (ChatItemModel it : pair.second)
                    updateFileTransfer(it);
            } else if (pair.first.equals(TYPE_PREPEND)) {
                List<ChatItemModel> items = pair.second;
                // Walking the batch backwards while inserting at index 0 keeps its order: for [a,
                // b, c] the inserts are c, b, a, leaving a, b, c ahead of the older rows.
                for (int i = items.size()-1; i >= 0; i--)
                    addItem(items.get(i), true);
                // Jumps so the first unread row sits 30 px below the top; example: 40 items and
                // newMessageCount 5 scroll to position 35. Clearing the count makes this happen
                // only once.
                if(autoScroll && newMessageCount > 0) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(this.items.size()-newMessageCount, 30);
                    newMessageCount = 0;
                }
            }
        }
    }

    /**
     * Locates the row by binary search over items only, so rows in recentItems are never updated
     * here, then refreshes it in place.
     */
    private void updateFileTransfer(ChatItemModel ci) {
        Log2.log("FileTransfer", "Update");
        int position = findItemPosition(ci);
        if (position > -1) {
            MessageRenderer prev = items.get(position);
            boolean showUnread = prev.isShowUnread();
            boolean isTransfer = ci instanceof FileTransferModel;
            // A transfer that becomes enabled while its old message was not gets a new renderer
            // from createRenderer, carrying over the unread flag.
            if (isTransfer && prev.getMessage() instanceof FileTransferModel &&
                    ((FileTransferModel) ci).isEnabled() &&
                    !((FileTransferModel) prev.getMessage()).isEnabled()) {
                prev = MessageRenderer.createRenderer(activity, ci, chatSession, bitmapCache, mediaLoader);
                assert prev != null;
                prev.setShowUnread(showUnread);
                items.set(position, prev);
            }
            prev.setMessage(ci);
            // The session's current ProgressReporter, possibly null, is handed to the renderer; a
            // non-null one is also tracked so its later changes reach the row through
            // ConverterTracker.
            if (isTransfer && prev instanceof FileTransferItemRenderer) {
                FileTransferModel fti = (FileTransferModel) ci;
                ProgressReporter converter = chatSession.getItemStatus(fti);
                Log2.log("jj", "file converter update with metadata" + String.valueOf(converter != null));
                if (converter != null) {
                    converterTracker.track(converter);
                }

                ((FileTransferItemRenderer) prev).setProgressInfo(converter);
            }
            // Same rule as addItem: an empty entry falls back to the default renderer, except for
            // a transfer in state 6 or a group notification.
            if (ci.getEntry().isEmpty() &&
                    (!isTransfer || ((FileTransferModel) ci).getState() != 6) &&
                    !(ci instanceof GroupChatNotificationModel)) {
                prev = MessageRenderer.createDefaultRenderer(activity, ci, chatSession);
                prev.setShowUnread(showUnread);
                items.set(position, prev);
            }
        }
    }


    /**
     * Builds a renderer for one history item and inserts it at the top or bottom of items; it only
     * changes the lists, and the caller notifies the view.
     */
    private void addItem(ChatItemModel ci, boolean atTop) {
        Message m = ci.getEntry();

        // The history copy replaces the recent copy with the same entry id; only the first match
        // is removed.
        for (int i = 0; i < recentItems.size(); i++) {
            if (recentItems.get(i).getMessage().getEntry().getId().equals(m.getId())) {
                recentItems.remove(i);
                break;
            }
        }

        MessageRenderer renderer;
        if (m.isEmpty() &&
                (!(ci instanceof FileTransferModel) || ((FileTransferModel) ci).getState() != 6) &&
                !(ci instanceof GroupChatNotificationModel))
            renderer = MessageRenderer.createDefaultRenderer(activity,  ci, chatSession);
        else
            renderer = MessageRenderer.createRenderer(activity, ci, chatSession, bitmapCache, mediaLoader);

        // createRenderer may return null, and then the item is skipped.
        if (renderer == null)
            return;

        // In a group chat, items whose isValid() is false, as well as every group notification,
        // get the sending participant attached; buildMessageInfo may return null.
        if ((chatSession.getContact() instanceof GroupChat &&
                !ci.isValid()) ||
            ci instanceof GroupChatNotificationModel)
                renderer.setDisplayContact(buildMessageInfo(ci));


        if (atTop) {
            items.add(0, renderer);
        } else {
            items.add(renderer);
        }

        // Marks the unread divider on the renderer that brings items.size() up to newMessageCount.
        // Example: newMessageCount 3 and a first prepend batch of 10 into an empty list: inserting
        // backwards, the third insert is batch element 7, the oldest of the last three, so it gets
        // the divider.
        if(newMessageCount > 0 && items.size()-newMessageCount == 0) renderer.setShowUnread(true);

        // Raised only for items whose isValid() is false while the last row is off screen and
        // autoScroll is off; prepended items still build the preview but show nothing.
        if (!ci.isValid() && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() < getItemCount()-1 && !autoScroll) {
            String previewText;
            // In encrypted mode the preview comes from HashUtil.derivePassword over the body, HTML
            // body and timestamp, and the title from the same call keyed by account username plus
            // contact bare JID; otherwise media types get a fixed label.
            if(AndroidApplication.isEncrypted()) {
                previewText = HashUtil.derivePassword(m.getBodyText(), m.getHtmlBody(), String.valueOf(m.getTimestamp()));
            } else {
                if(ci instanceof ChatMessageModel2) {
                    previewText = activity.getString(R.string.image);
                } else if(ci instanceof MessageData){
                    previewText = activity.getString(R.string.sticker);
                } else if(ci instanceof VoiceMessageEntry){
                    previewText = activity.getString(R.string.voice);
                }
                else previewText = m.getBodyText();
            }
            if(!atTop) {
                String title = renderer.getDisplayName();
                if (AndroidApplication.isEncrypted()) {
                    title = HashUtil.derivePassword(title, null, chatSession.getAccount().getUsername() + chatSession.getContact().getJid().toBareJid());
                }
                ((ChatViewActivity) activity).showNotification(title,previewText);
            }
        }
        if (ci instanceof FileTransferModel && (renderer instanceof FileTransferItemRenderer)) {

            FileTransferModel fti = (FileTransferModel) ci;
            // A disabled transfer that has a file name and whose entry is not yet notified is
            // passed to the session's addRosterItem.
            if (!fti.isEnabled()&&
                fti.getFileName() != null && !m.isNotified())
                chatSession.addRosterItem(fti);

            ProgressReporter converter = chatSession.getItemStatus(fti);
            if(converter != null) {
                converterTracker.track(converter);
            }

            ((FileTransferItemRenderer)renderer).setProgressInfo(converter);
        }
    }

    /**
     * Looks up the sender from the entry's signature as a participant of the chat's JID, through
     * the connection session for the contact's account; with no signature it returns null.
     */
    private GroupChatParticipant buildMessageInfo(ChatItemModel ci) {
        String senderJid = ci.getEntry().getSignature();
        if (senderJid == null) {
            return null;
        }

        Contact2 contact = chatSession.getContact();
        return ConnectionManager
                .getSession(contact.getAccount())
                .getParticipant(null, senderJid, contact.getJid());
    }

    public void addRecentMessage(ChatItemModel ci) {
        // Entries without an id are ignored, because addItem later matches recent rows against
        // history by id.
        if(StringUtils.isBlank(ci.getEntry().getId())) return;
        MessageRenderer renderer = MessageRenderer.createRenderer(activity, ci, chatSession, bitmapCache, mediaLoader);
        if (renderer == null) return;
        recentItems.add(renderer);
        // Only the single new row is announced, and the list smooth-scrolls to it whatever
        // autoScroll says.
        notifyItemInserted(getItemCount() - 1);
        recyclerView.smoothScrollToPosition(getItemCount() - 1);
    }

    // binary search; items are kept sorted by entry id
    private int findItemPosition(ChatItemModel ci) {
        // Compares getEntry().getStatus() values, which must ascend across items;
        // Integer.MIN_VALUE counts as no id. Example: statuses [3, 7, 9, 12] and target 9: mid 1
        // holds 7, so start becomes 2; mid 2 holds 9, and 2 is returned. A miss returns -1.
        if (items.size() == 0) {
            Log2.info(this.getClass().toString() + "- BSearch: Adapter Empty");
            return -1;
        }

        final int entryId = ci.getEntry().getStatus();
        if (entryId == Integer.MIN_VALUE) {
            Log2.info(this.getClass().toString() + "- BSearch: Invalid Entry ID");
            return -1;
        }

        int start = 0;
        int end = items.size() - 1;
        while (end >= start)
        {
            // Computing the midpoint this way keeps start + end from overflowing int.
            int mid = start + ((end - start) / 2);
            int calculatedId = items.get(mid).getMessage().getEntry().getStatus();
            if (calculatedId < entryId)
                start = mid + 1;
            else if (calculatedId > entryId)
                end = mid - 1;
            else
                return mid;
        }

        Log2.info(this.getClass().toString() + "- BSearch: Not Found");
        return -1;
    }

    /**
     * Empties the cache that existing renderers share; renderers created afterwards receive null.
     */
    public void releaseBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
    }

    /**
     * Relays ProgressReporter changes to rows: track passes the tracker to each reporter's
     * onChanged, and addObserver treats its argument as a reporter whose state changed.
     */
    private class ConverterTracker implements Observable {
        private final Vector<ProgressReporter> converters = new Vector<ProgressReporter>();

        void track(ProgressReporter converter) {
            synchronized (converters) {
                converters.add(converter);
                converter.onChanged(this);
            }
        }

        public void unregisterAll() {
            synchronized (converters) {
                Enumeration<ProgressReporter> elements = converters.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().removeObserver(this);
                }
            }
        }

        @Override
        public void update() {
        }

        @Override
        public void addObserver(Observer arg) {
            final ProgressReporter converter = (ProgressReporter) arg;
            // stop tracking converters that are no longer running or queued
            if (converter.getState() != 1
                    && converter.getState() != 2) {
                synchronized (converters) {
                    converters.remove(converter);
                    converter.removeObserver(this);
                }
            }

            if (activity == null || destroyed) return;
            // The row update runs on the UI thread and checks destroyed again, since destroy can
            // run in between.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (destroyed) return;
                    try {
                        // findItemPosition indexes items, and items come first in adapter
                        // positions, so the same index works for getItem and notifyItemChanged.
                        int elementPosition = findItemPosition(converter.getItem());
                        if (elementPosition >= 0) {
                            if (!(getItem(elementPosition) instanceof FileTransferItemRenderer))
                                return;
                            ((FileTransferItemRenderer) getItem(elementPosition)).setProgressInfo(converter);
                            notifyItemChanged(elementPosition);
                        } else {
                            findItemPosition(converter.getItem());
                        }
                    } catch (final ClassCastException ex) {
                        findItemPosition(converter.getItem());
                        throw ex;
                    }
                }
            });
        }
    }
    /**
     * Holder for file transfer rows (types 4 and 5); it looks up its views once and is the click
     * listener for cancel, open, accept and reject.
     */
    public class FileViewHolder extends MessageRenderer.MessageViewHolder implements View.OnClickListener{
        public LinearLayout progressContainer;
        public LinearLayout notInProgressContainer;
        public NumberProgressBar progressBar;
        public TextView fileNameView;
        TextView fileSizeView;
        TextView fileTypeView;
        public ImageView cancelButton;
        public ImageView thumbnailView;
        public Button openButton;
        public Button acceptButton;
        public Button rejectButton;
        ProgressBar indeterminateProgress;
        public TextView statusView;
        TextView terminateStateView;

        FileViewHolder(View v, FileTransferListener fileActionListener){
            super(v, fileActionListener);
            progressContainer = (LinearLayout)v.findViewById(R.id.optionInProgress);
            notInProgressContainer = (LinearLayout)v.findViewById(R.id.optionNotInProgress);
            progressBar = (NumberProgressBar)v.findViewById(R.id.progressBarFileTransfer);
            fileNameView = (TextView) v.findViewById(R.id.fileName);
            fileSizeView = (TextView) v.findViewById(R.id.file_size);
            fileTypeView = (TextView) v.findViewById(R.id.file_type);
            cancelButton = (ImageView) v.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(this);
            thumbnailView = (ImageView) v.findViewById(R.id.chatFileThumbnail);
            openButton = (Button) v.findViewById(R.id.open);
            openButton.setOnClickListener(this);
            acceptButton = (Button) v.findViewById(R.id.acceptFile);
            acceptButton.setOnClickListener(this);
            rejectButton = (Button) v.findViewById(R.id.rejectFile);
            rejectButton.setOnClickListener(this);
            indeterminateProgress = (ProgressBar) v.findViewById(R.id.indeteminate_progressbar);
            statusView = (TextView) v.findViewById(R.id.status);
            terminateStateView = (TextView) v.findViewById(R.id.terminate_state);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 while the row has no valid position, and such clicks
            // are ignored.
            int position = getAdapterPosition();
            if(position == -1) return;
            ChatViewAdapter adapter = ChatViewAdapter.this;
            Object item = adapter.getItem(position);
            if(!(item instanceof FileTransferItemRenderer)) return;
            final FileTransferModel fileTransferModel = ((FileTransferItemRenderer)item).getMessage();
            // Each button goes to the adapter's FileTransferListener for the bound transfer; only
            // cancel also changes the row's status text right away.
            if(v.getId() == cancelButton.getId()) {
                adapter.fileActionListener.cancelFile(fileTransferModel);
                statusView.setText(R.string.cancelling);
            } else if(v.getId() == rejectButton.getId()) {
                adapter.fileActionListener.rejectFile(fileTransferModel);
            } else if(v.getId() == acceptButton.getId()) {
                adapter.fileActionListener.acceptFile(fileTransferModel);
            } else if(v.getId() == openButton.getId()) {
                // The open button first starts a download for states 5, 8 or 9 or an upload for
                // states 0, 3 or 4, and then calls open in every case.
                if (fileTransferModel.getState() == 5
                        || fileTransferModel.getState() == 8
                        || fileTransferModel.getState() == 9)
                    adapter.fileActionListener.download(fileTransferModel);
                else if (fileTransferModel.getState() == 0
                        || fileTransferModel.getState() == 3
                        || fileTransferModel.getState() == 4) {
                    adapter.fileActionListener.upload(fileTransferModel);
                }
                adapter.fileActionListener.open(fileTransferModel);
            }
        }
    }

}
