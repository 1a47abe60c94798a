package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sasl.Jid;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.groupChat.GroupChatEventItem;

import app.emoticon.EmoticonManager;
import app.groupchat.GroupChatParticipant;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.ImageLoader;
import app.services.ResolverFactory;
import com.melreno.astrachat.AppResources;
import util.StringUtils;

import unnamed.ViewHandler;
import unnamed.ChatSessionService;
import unnamed.ChatItemModel;
import unnamed.ChatHistoryStore;
import unnamed.Log2;
import unnamed.Account2;
import unnamed.Message;
import unnamed.ItemListener;
import unnamed.AccountTypes;
import unnamed.GroupChatRepository;
import unnamed.GroupChatNotificationModel;
import unnamed.Contact2;
import unnamed.ChatSession;
import unnamed.ChatEventSink2;
import unnamed.MessageActionListener;

public class ActiveChatsAdapter extends RosterAdapter<Object>
        implements ActivityProvider, ItemListener, ChatEventSink2, MessageActionListener
{
    private ViewHandler chatManagers[];
    private GroupChatRepository groupchatManagers[];
    private  ChatSessionService contactsManagers[];
    private boolean destroyed = false;

    @Override
    public void onChanged(Object oldItem, Object newItem)
    {
        updateContact((Contact2) oldItem, (Contact2) newItem);
    }

    @Override
    public void onAdded(Object item)
    {
        contactAdded((Contact2) item);
    }

    @Override
    public void onRemoved(Object item)
    {
        refreshContact((Contact2) item);
    }

    /**
     * Create a new {@link com.tellevel.astrachat.views.roster.ActiveChatsAdapter}.
     *
     * @param activity the {@link android.app.Activity} associated with the adapter
     * @param repositories chat history repositories, must not be null
     * @param chatManagers MessageHandlers from which the adapter gets its items
     * @param contactsManagers contacts managers, one per account
     * @param groupchatManagers group chat repositories, one per account
     */
    ActiveChatsAdapter
    (
            Activity activity,
            ChatHistoryStore[] repositories,
            ViewHandler[] chatManagers,
            ChatSessionService[] contactsManagers,
            GroupChatRepository[] groupchatManagers
    )
    {
        super(activity);
        if (repositories == null)
        {
            throw new NullPointerException(getClass().getName() + ".<init> - repositories");
        }

        if (chatManagers == null)
        {
            throw new NullPointerException(getClass().getName() + ".<init> - chatManagers");
        }

        if (contactsManagers == null)
        {
            throw new NullPointerException(getClass().getName() + ".<init> - contactsManager");
        }

        if (groupchatManagers == null)
        {
            throw new NullPointerException(getClass().getName() + ".<init> - groupchatManager");
        }

        this.chatManagers = chatManagers;
        this.groupchatManagers = groupchatManagers;
        this.contactsManagers = contactsManagers;

        for (ViewHandler manager : this.chatManagers)
        {
            manager.attach(this);
            if (manager.getRoute().getAccountType() == AccountTypes.XMPP)
            {
                Log2.log("ActiveChatsAdapter","add XMPP Connection Listener");
            }
        }
        for (ChatSessionService contactsManager : this.contactsManagers)
        {
            contactsManager.registerListener(this);
        }
        for (GroupChatRepository repository : this.groupchatManagers)
        {
            repository.addListener( this );
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public ChatSessionService[] getContactsManagers() {
        return contactsManagers;
    }

    GroupChatRepository[] getGroupchatManagers() {
        return groupchatManagers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (parent instanceof RecyclerView)
        {
            int layout = AppResources.Layouts.recent_chats_list_entries;

            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            holder = new ActiveChatsAdapter.ChatViewHolder(v, parentView);
        }
        else
        {
            throw new IllegalArgumentException("OnCreateViewHolder method, class" + getClass().getSimpleName());
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder items, int i) {
        getVisibleItemAt(i).bindView(items);
    }

    @Override
    public int getItemViewType(int position) {
        RosterItem<?> item = getVisibleItemAt(position);
        if(item == null)
        {
            return -2;
        }
        return item.getViewType();
    }

    @Override
    public void onMessageAdded(final ChatSession chat) {
        try
        {
            if(destroyed)
            {
                return;
            }

            if (chat == null)
            {
                throw new NullPointerException(getClass().getName() + ".chatCreated - chat");
            }

            ChatItemModel item = chat.getLastPacket();
            if (item == null)
            {
                return;
            }

            Contact2 contact = ResolverFactory.createResolver(chat);

            ChatSessionService contactsManager = findContactsManager(contact.getAccount());
            if (contactsManager == null)
            {
                Log2.warn(getClass().getName() + ".chatCreated - no IContactsManager for " + chat.getPeer().toString());
                return;
            }

            final MessageItem messageItem = new MessageItem(this, 0, contact, contactsManager.getConnection());

            Message message = item.getEntry();

            String txt;
            String encryptionKey;
            if (item instanceof GroupChatNotificationModel)
            {
                GroupChatNotificationModel groupChatEvent = (GroupChatNotificationModel)item;

                GroupChatParticipant participant = null;
                if(!StringUtils.isEmpty(groupChatEvent.getGroupName()))
                {
                    GroupChatRepository repository = findGroupchatManager(contact.getAccount());
                    participant = repository.getParticipant(null, groupChatEvent.getGroupName(), contact.getJid());
                }
                txt = GroupChatEventItem.buildEventText(participant, groupChatEvent, getActivity());
            }
            else if(message.isBurnt())
            {
                txt = activity.getString(AppResources.StringIds.label_message_is_burnt);
            }
            else
            {
                txt = ImageLoader.messageLabel(getActivity(), item);
            }

            encryptionKey = HashUtil.derivePassword(txt, null, String.valueOf(message.getTimestamp()));

            boolean outgoingMsg = message.isNotified();
            long timestamp = message.getTimestamp();
            int status = message.getStatus();

            messageItem.setOutgoing(outgoingMsg);
            messageItem.setTimestamp(timestamp);
            messageItem.setText(EmoticonManager.replaceEmoticons(activity, txt, true));
            messageItem.setStatus(status);
            messageItem.setEncryptedText(encryptionKey);
            messageItem.setBurnTime(message.getExpiry());
            messageItem.setMessageId(message.getId());

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    addItem(messageItem);
                }
            });

            chat.removeListener(this);
            chat.addListener(this);
        }
        catch (Exception e)
        {
            Log2.error(getClass().getName() + ".chatCreated", e);
        }
    }

    @Override
    protected void doAddItem(Object object, boolean detectInsertion)
    {
        if (object instanceof MessageItem)
        {
            MessageItem item = (MessageItem)object;
            int insertionIndex = findInsertPosition(item);
            insertItem(insertionIndex, item, detectInsertion);
        }
    }

    @Override
    protected void onItemRemoved(RosterItem<?> item)
    {
    }

    @Override
    protected void onItemsCleared()
    {
    }

    private int findInsertPosition(final Object object)
    {
        if (countItems() == 0)
        {
            return 0;
        }

        int minIndex = 0;
        int maxIndex = countItems();
        int index = 0;

        // search for the index where to insert the item. assume items are already sorted
        while (minIndex < maxIndex)
        {
            index = ((maxIndex - minIndex)/2) + minIndex;
            int c = compareItems(getItemAt(index), object);

            if (c > 0)
            {
                maxIndex = index;
            }
            else if (c < 0)
            {
                minIndex = index + 1;
            }
            else
            {
                break;
            }
        }

        if (compareItems(getItemAt(index), object) < 0)
        {
            if (countItems() != 0)
            {
                index += 1;
            }
        }
        return index;
    }

    // orders items by descending timestamp, newest first
    private int compareItems(Object object1, Object object2)
    {
        if(!(object1 instanceof MessageItem))
        {
            throw new IllegalArgumentException(getClass().getName() + ".compare");
        }

        MessageItem c1 = (MessageItem)object1;
        MessageItem c2 = (MessageItem)object2;

        return (c1.getTimestamp() < c2.getTimestamp()) ? 1 : -1;
    }

    /**
     * Get the IContactsManager associated with a specific account
     *
     * @param account the account for which to get the manager
     *
     * @return an IContactsManager
     */
    private ChatSessionService findContactsManager(Account2 account)
    {
        for (ChatSessionService contactsManager : contactsManagers)
        {
            if (contactsManager.getCurrentAccount().equals(account))
            {
                return contactsManager;
            }
        }
        throw new IllegalArgumentException(getClass().getName() + ".getContactsManager - account not found");
    }

    private GroupChatRepository findGroupchatManager(Account2 account)
    {
        for (GroupChatRepository repository : groupchatManagers)
        {
            if (repository.getAccount().equals(account))
            {
                return repository;
            }
        }
        throw new IllegalArgumentException(getClass().getName() + ".getContactsManager - account not found");
    }

    @Override
    public void onMessageRemoved(final ChatSession chat)
    {
        if (chat == null)
        {
            return;
        }

        ChatItemModel item = chat.getLastPacket();
        if (item == null)
        {
            return;
        }

        Message message = item.getEntry();

        final Contact2 contact = ResolverFactory.createResolver(chat);

        final String notificationText;
        if (item instanceof GroupChatNotificationModel)
        {
            GroupChatNotificationModel groupChatEvent = (GroupChatNotificationModel)item;

            GroupChatParticipant participant = null;
            if(!StringUtils.isEmpty(groupChatEvent.getGroupName()))
            {
                GroupChatRepository repository = findGroupchatManager(contact.getAccount());
                participant = repository.getParticipant(null, groupChatEvent.getGroupName(), contact.getJid());
            }
            notificationText = GroupChatEventItem.buildEventText(participant, groupChatEvent, getActivity());
        }
        else
        {
            if(message.isBurnt())
            {
                notificationText = activity.getString(AppResources.StringIds.label_message_is_burnt);
            }
            else
            {
                notificationText = ImageLoader.messageLabel(getActivity(), item);
            }
        }

        final boolean notified = message.isNotified();
        final long timestamp = message.getTimestamp();
        final int flags = message.getStatus();
        final String password = HashUtil.derivePassword(notificationText, message.getSignature(), String.valueOf(timestamp));
        final long expiry = message.getExpiry();
        final String id = message.getId();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if(destroyed) {
                    return;
                }
                if (contact == null) {
                    return;
                }

                int index = indexOfContact(contact);

                if (index >= 0)
                {
                    MessageItem item = (MessageItem)getItemAt(index);
                    item.setData(contact);
                    item.setText(EmoticonManager.replaceEmoticons(activity, notificationText, true));
                    item.setEncryptedText(password);
                    item.setStatus(flags);
                    item.setOutgoing(notified);
                    item.setBurnTime(expiry);
                    item.setMessageId(id);

                    if(item.getTimestamp() != timestamp && index != 0)
                    {
                        item.setTimestamp(timestamp);
                        moveItem(index, 0);
                        notifyItemMoved(index, 0);
                    }
                    else
                    {
                        item.setTimestamp(timestamp);
                        notifyItemChanged(index);
                    }

                    if (query.length() > 0) {
                        getFilter().filter(query);
                    }
                }
                else
                {
                    // not listed yet, add it as a new entry
                    onMessageAdded(chat);
                }
            }
        });
    }

    private int indexOfContact(final Contact2 contact)
    {
        final Account2 account = contact.getAccount();
        final String campareTo = contact.getJid().toBareJid();
        return findIndex(new Predicate<RosterItem<?>>() {
            @Override
            public boolean test(RosterItem<?> item) {
                Contact2 item2 = (Contact2)item.getData();
                 return  account.equals(item2.getAccount()) && campareTo.equals(item2.getJid().toBareJid());
            }
        });
    }

    @Override
    public void onMessageChanged(ChatSession chat)
    {
        final Object contact = ResolverFactory.createResolver(chat);
        if (contact == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {

                                       if (destroyed) {
                                           return;
                                       }

                                       int index = indexOf(contact);

                                       if (index == -1) {
                                           return;
                                       }

                                       MessageItem item = (MessageItem) getItemAt(index);
                                       removeItem(item.getData());
                                   }
                               });
    }

    @Override
    public void onLoaded()
    {
        if (activity instanceof RosterViewActivity)
        {
            RosterViewActivity roster = (RosterViewActivity)activity;
            roster.messageArchiveNotification(true);
        }
    }

    @Override
    public void onCleared()
    {
        if (activity instanceof RosterViewActivity)
        {
            RosterViewActivity roster = (RosterViewActivity)activity;
            roster.messageArchiveNotification(false);
        }
    }

    public void destroy()
    {
        if (destroyed)
        {
            throw new IllegalStateException(getClass().getName() + ".destroy - already destroyed");
        }

        destroyed = true;

        for (ViewHandler chatManager : chatManagers)
        {
            chatManager.detach(this);
        }
        for (ChatSessionService contactsManager : contactsManagers)
        {
            contactsManager.unregisterListener(this);
        }
        for (GroupChatRepository repository : groupchatManagers)
        {
            repository.removeListener( this );
        }
    }

    @Override
    protected String[] getSearchTerms(int visiblePosition) {
        MessageItem item = (MessageItem)getItemAt(visiblePosition);
        String [] searchTerms = {item.getData().getDisplayName()};
        return searchTerms;
    }

    public void refreshContact(Contact2 newContact) {
        updateContact(newContact, newContact);
    }
    public void updateContact(final Contact2 oldContact, final Contact2 newContact)
    {
        if(newContact instanceof GroupChatParticipant)
        {
            return;
        }

        int index = indexOfContact(oldContact);

        if(index >= 0)
        {
            final MessageItem item = (MessageItem)getItemAt(index);
            final int position = index;

            ContactAvatarLoader.dropStaleAvatar(newContact);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item.setData(newContact);

                    notifyItemChanged(position);
                    if (query.length() > 0) {
                        getFilter().filter(query);
                    }
                }
            });
        }
    }



    @Override
    public void onEvent(Object o)
    {
    }

    @Override
    public void onAvatarChanged(Jid jid, String hash, byte[] data)
    {
    }

    @Override
    public void onOnlineChanged(Jid jid, boolean online) {
    }

    @Override
    public void onMediaLoaded(final ChatSession chat, int index, final int unreadCount, Account2 ownAccount)
    {
        Log.d("Active Chats","unreadCountChanged " + chat.getPeer().toBareJid());
        final Object contact = ResolverFactory.createResolver(chat);
        if (contact == null)
        {
            return;
        }

        if (chat.getLastPacket() == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }

                int index = indexOf(contact);
                if (index >= 0)
                {
                    MessageItem item = (MessageItem)getItemAt(index);
                    item.setUnreadCount(unreadCount);
                    notifyItemChanged(index);
                }
                else
                {
                    onMessageAdded(chat);
                }
            }
        });
    }

    public void contactAdded(Contact2 contact) {
    }

    /**
     * A {@link android.support.v7.widget.RecyclerView.ViewHolder} to store view objects for a row in the list adapter.
     */
    public static class ChatViewHolder extends ItemViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        String label;
        TextView lastChatView;
        TextView timestampView;
        TextView unreadView;
        AdapterEventListener clickHandler;

        ChatViewHolder(View view, AdapterEventListener _clickHandler) {
            super(view);

            nameView = (TextView)view.findViewById(AppResources.Ids.nickname);
            image = (RoundedImageView) view.findViewById(AppResources.Ids.avatar);
            iconView = (AppCompatImageView) view.findViewById(AppResources.Ids.sdr_icon);
            lastChatView = (TextView) view.findViewById(AppResources.Ids.last_chat);
            timestampView = (TextView)view.findViewById(AppResources.Ids.timestamp);
            unreadView = (TextView) view.findViewById(AppResources.Ids.unread_chat);
            clickHandler = _clickHandler;

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            if (Build.VERSION.SDK_INT < 21) {
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(AvatarDrawables.createFocusStateDrawable(view.getContext()));
                } else {
                    view.setBackgroundDrawable(AvatarDrawables.createFocusStateDrawable(view.getContext()));
                }
            }

        }

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - RosterAdapterBase.lastRefreshMillis > 1000L) {
                int position = getAdapterPosition();
                clickHandler.onAdapterClickHandler(position);
                RosterAdapterBase.lastRefreshMillis = System.currentTimeMillis();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            clickHandler.onAdapterLongClickHandler(position);
            return true;
        }
    }
}
