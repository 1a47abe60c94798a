/*
 * Keeps one ChatSession per bare JID, creating contact or group sessions on demand and wiring each
 * to a ChatHistory borrowed from the repository. Chat lifecycle events fan out to weakly held
 * listeners, pruned as they are walked. Most entry points check isSubmitReady and, if it is true,
 * re-post themselves as tasks so the map and listener list are changed from queued work.
 * Connection callbacks drive history sync: notifyChanged pauses and queues sessions, a timer runs
 * syncHistory, which sends archive queries, and notifyUpdated routes incoming messages, presence
 * and archive pages back into sessions.
 */
package unnamed;

import app.groupchat.GroupChat;
import app.image.Bitmap2;
import app.services.EventProvider;
import app.services.ZipProvider;
import app.ui.helpers.StanzaCodec;
import xmpp.ArchiveQuery;
import app.xmpp.MucPresence;
import app.xmpp.Packet;
import util.StringUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import sasl.Jid;

public class ChatManager extends TaskQueueBase implements RosterListener, ViewHandler, FileSendTask {
	/**
	 * Keyed by bare JID string for both contact and group sessions, so one bare JID has at most
	 * one session.
	 */
	private final Map<String, ChatSession> chatsByJid = new HashMap<String, ChatSession>();
	/**
	 * Weak references, so being registered does not keep a listener alive; cleared entries are
	 * removed by the notify loops.
	 */
	private List<WeakReference<MessageActionListener>> listeners = new ArrayList<WeakReference<MessageActionListener>>();

	private long queuedStart;
	/**
	 * pendingStart and pendingEnd bound the next archive query and are reset to Long.MIN_VALUE
	 * once it is sent.
	 */
	private long pendingStart;
	private long pendingEnd;
	private Account2 account;
    private ChatHistoryStore repository;

    private SecureStorage roster = null;
	/**
	 * Set by notifyChanged; new sessions start paused with this value, and notifyStatus ignores
	 * packets while it is true.
	 */
	private boolean initialSync;
	/**
	 * Id of the outstanding archive query; only ArchiveQuery packets carrying this id are applied.
	 */
	private String packetId = "";

	MessageStore2 historyStore;

	public ChatManager(Account2 account, ChatHistoryStore repository, SecureStorage roster, MessageStore2 historyStore)
	{
		// Account and repository are required; roster and historyStore are stored without checks.
		if(account == null)
			throw new NullPointerException(getClass().getName()+".<init> - account");
        if(repository == null)
            throw new NullPointerException(getClass().getName()+".<init> - repository");
		this.account = account;
        this.repository = repository;
        this.roster = roster;
		this.historyStore = historyStore;
	}

	@Override
	public void attach(MessageActionListener handler)
	{
		// When isSubmitReady is true the call is re-posted ahead of other tasks and returns; the
		// task calls attach again to do the work.
		if(isSubmitReady())
		{
			submitTaskOnTop(new AddChatListenerTask(this, handler));
			return;
		}
		// Replays every existing session to the new handler before it joins the list, so it sees
		// the same set earlier listeners saw.
		for(ChatSession chat : chatsByJid.values())
			handler.onMessageAdded(chat);
		listeners.add(new WeakReference<MessageActionListener>(handler));
	}
	@Override
	public void detach(MessageActionListener handler)
	{
		if(isSubmitReady())
		{
			submitTask(new  RemoveChatListenerTask(this, handler));
			return;
		}
		// Removes every entry equal to handler and every cleared reference; n advances only when
		// nothing was removed at that index.
		for(int n = 0; n < listeners.size();)
		{
			MessageActionListener l = listeners.get(n).get();
			if(l == null || l.equals(handler))
				listeners.remove(n);
			else
				n++;
		}
	}

	public ChatSession getChat(final Jid localJid, final Account2 account, final boolean isFromGroupChat)
	{
		if(isSubmitReady())
		{
			// Blocking variant: the lock on result is held from submitting until wait releases it,
			// so the task's notify cannot fire before this thread waits. The notify is in finally,
			// so an exception still wakes the caller; then, or on interrupt, null comes back.
			final Object[] result = new Object[1];
			synchronized (result) {
				submitTaskOnTop(new Runnable() {
					public void run() {
						try {
							result[0] = getChat(localJid, account, isFromGroupChat);
						} finally {
							synchronized (result) {
								result.notify();
							}
						}
					}
				});
				try {
					result.wait();
				} catch (InterruptedException e) {
				}
			}
			return (ChatSession) result[0];
		}
		return isFromGroupChat ? openChat(localJid, account) : openContactChat(localJid, account);
	}

	private ChatSession openChat(Jid localJid, Account2 account)
	{
		// A group chat unknown to the session is only logged; the chat session is still created.
		ChatSession chat = chatsByJid.get(localJid.toBareJid());
		if(ConnectionManager.getSession(account).getGroupChat(localJid) == null)
			Log2.log("ChatManager", "chat created for unknown groupchat with jid : " + localJid.getDisplayName());

		boolean isChatNew = true;
		if(chat == null)
		{
			// A new group session is created and keyed on the bare JID, marked local, paused per
			// initialSync, and given a borrowed history that reports back to this manager.
			chat = new ChatSession(engine, repository,roster, new Jid(localJid.toBareJid()), account);
			chat.setLocal(true);
			chat.setPaused(initialSync);
			ChatHistory history = repository.borrow(new Jid(localJid.toBareJid()), true, true);
			chat.setChat(history);
			chatsByJid.put(localJid.toBareJid(), chat);
			history.addListener(this);
		}
		else
		{
			// An existing session not yet marked local is converted: it becomes local and gets a
			// freshly borrowed history that is set read-only and stored.
			if(!chat.isLocal())
			{
				chat.setLocal(true);
				chatsByJid.put(localJid.toBareJid(), chat);
				ChatHistory history = repository.borrow(new Jid(localJid.toBareJid()), true, true);
				chat.setChat(history);
				history.setReadOnly(true);
				repository.store(history);
			}
			isChatNew = false;
		}
		// Listeners hear onMessageAdded only for a newly created session.
		notifyChatAdded(isChatNew, chat);
		return chat;
	}

	private void notifyChatAdded(boolean isChatNew, ChatSession chat)
	{
		if(isChatNew)
		{
			// A cleared reference is removed and the same index is checked again; n advances only
			// after a live listener was called.
			for(int n = 0; n < listeners.size();)
			{
				MessageActionListener l = listeners.get(n).get();
				if(l == null)
				{
					listeners.remove(n);
					continue;
				}
				l.onMessageAdded(chat);
				n++;
			}
		}
	}

	private ChatSession openContactChat(Jid localJid, Account2 account)
	{
		ChatSession chat = chatsByJid.get(localJid.toBareJid());
		ContactsManager contactsManager = ConnectionManager.getSettings(account);
		// An unknown contact is only logged; the session is created regardless.
		if(contactsManager.openSession(localJid) == null)
			Log2.log("ChatManager", "Chat Created for unknown contact with jid : " + localJid.getDisplayName());
		boolean isChatNew = true;
		if(chat == null)
		{
			// Setup order for a new contact session: register it, attach a borrowed history with
			// this manager as listener, start OTR, apply the paused state, set keep-alive from
			// contact availability, then resend its messages.
			chat = new ChatSession(engine, repository, roster, localJid, account);
			chatsByJid.put(localJid.toBareJid(), chat);
			ChatHistory history = repository.borrow(localJid, true, false);
			history.addListener(this);
			chat.setChat(history);
			chat.initOtr();
			chat.setPaused(initialSync);

            chat.setKeepAlive(contactsManager.resolveContact(localJid).isAvailable());

            chat.resendAll();
		}
		else
			isChatNew  = false;
		// The account is set on every call, also for an existing session.
		chat.setAccount(account);
		notifyChatAdded(isChatNew, chat);
		return chat;
	}

	public void closeChat(final Jid localJid)
	{
		if(isSubmitReady())
		{
			submitTask(new Runnable() {
				public void run()
				{
					closeChat(localJid);
				}
			});
			return;
		}
		ChatSession chat = chatsByJid.get(localJid.toBareJid());
		if(chat == null)
			return;

		ChatHistory history = chat.getChat();
        // Teardown order: expire the session and clear and release its history, remove the avatar,
        // delete local files, drop file and account records, then the roster and stored messages,
        // and finally unregister and notify.
        chat.setExpiry(Long.MIN_VALUE);
        if(history != null) {
            history.clearMessages();
            repository.release(history);
        }

		try {
			AvatarStore avatarStore = (AvatarStore) ServiceContainer.resolve(AvatarStore.class);
			avatarStore.removeAvatar(localJid);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		try
		{
			FileInfoStore fileInfoStore = (FileInfoStore) ServiceContainer.resolve(FileInfoStore.class);
			List<FileTransfer> fis = fileInfoStore.findFileInfos(localJid.toBareJid());
			for (FileTransfer fi : fis) {
				String path = ZipProvider.get().getDataDirectory();
				if(fi.transferType == null)
					continue;
				// Strip the "file://" prefix
				File file = new File(fi.transferType.toString().substring(7));
				// Only files under the app data directory are deleted; entries with no
				// transferType are skipped and their file info is still removed.
				if (file.getAbsolutePath().startsWith(path)) {
					file.delete();
				}
			}
			fileInfoStore.removeFileInfos(localJid);

			AccountStore  accountStore = (AccountStore) ServiceContainer.resolve(AccountStore.class);

			// With no account store resolved the method returns here, so the roster, history, map
			// and listener steps below do not run.
			if(accountStore == null)
				return;

			accountStore.remove(localJid.toBareJid());
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		roster.delete2(localJid);
		historyStore.removeMessage(localJid.toBareJid());

		chatsByJid.remove(chat.getPeer().toBareJid());
		notifyChatRemoved(chat);

		// For sessions marked local, a group chat whose type is 6 or 7 is also left through the
		// group chat repository.
		if(chat.isLocal())
		{
			GroupChatRepository groupChatRepository = ConnectionManager.getSession(account);
			GroupChat groupChat = groupChatRepository.getGroupChat(chat.getPeer());
			if(groupChat != null)
				if(groupChat.getType() == 6 || groupChat.getType() == 7)
					groupChatRepository.leaveGroupChat(groupChat.getJid());
		}
	}

	public void clearHistory(final Jid jid)
	{
		if(isSubmitReady())
		{
			submitTask(new Runnable() {
				public void run()
				{
					clearHistory(jid);
				}
			});
			return;
		}
		ChatSession session = chatsByJid.get(jid.toBareJid());
		if(session == null)
			return;
		// Flushes the session's pending items, tells listeners through onMessageRemoved, then
		// resets the status listener; a failed resolve is ignored.
		session.flushPending();
		notifyChatCleared(session);
		try {
			StatusListener statusListener = (StatusListener) ServiceContainer.resolve(StatusListener.class);
			statusListener.onReset();
		} catch (IllegalAccessException e) {

		} catch (InstantiationException e) {

		}
	}

	public void closeAllChats()
	{
		if(isSubmitReady())
		{
			submitTask(new Runnable() {
				public void run()
				{
					closeAllChats();
				}
			});
			return;
		}
		// Same as clearHistory but for every session, with a single status reset at the end;
		// sessions stay open.
		for(ChatSession chat : chatsByJid.values())
		{
			chat.flushPending();
			notifyChatCleared(chat);
		}
		try {
			StatusListener statusListener = (StatusListener) ServiceContainer.resolve(StatusListener.class);
			statusListener.onReset();
		} catch (IllegalAccessException e) {

		} catch (InstantiationException e) {

		}
	}

	private void notifyChatCleared(ChatSession chat)
	{
		for(int n = 0; n < listeners.size();)
		{
			MessageActionListener l = listeners.get(n).get();
			if(l == null)
			{
				listeners.remove(n);
				continue;
			}
			l.onMessageRemoved(chat);
			n++;
		}
	}

	private void notifyChatRemoved(ChatSession chat)
	{
		for(int n = 0; n < listeners.size();)
		{
			MessageActionListener l = listeners.get(n).get();
			if(l == null)
			{
				listeners.remove(n);
				continue;
			}
			// Removal reaches listeners as onMessageChanged, while notifyChatCleared uses
			// onMessageRemoved.
			l.onMessageChanged(chat);
			n++;
		}
	}

	private void notifyTyping()
	{
		for(int n = 0; n < listeners.size();)
		{
			MessageActionListener l = listeners.get(n).get();
			if(l == null)
			{
				listeners.remove(n);
				continue;
			}
			// Called when an archive query is sent; notifyTypingStopped calls onLoaded when the
			// sync run ends.
			l.onCleared();
			n++;
		}
	}

	private void notifyTypingStopped()
	{
		for(int n = 0; n < listeners.size();)
		{
			MessageActionListener l = listeners.get(n).get();
			if(l == null)
			{
				listeners.remove(n);
				continue;
			}
			l.onLoaded();
			n++;
		}
	}

	@Override
	public void send2(final Vector recipients, final TaggedValue taggedValue, final FileSendCallback callback)
	{
		if(isSubmitReady())
		{
			submitTask(new Runnable() {
				public void run()
				{
					send2(recipients, taggedValue, callback);
				}
			});
			return;
		}
		try {
			// The flag says whether the payload kind is 2; the count covers all recipients, though
			// only the first is used below.
			callback.onSendStarted(this, taggedValue.getKind() == 2, recipients.size());
			if (recipients.size() > 0) {
				Contact2 sinkContact = (Contact2) recipients.get(0);
				// The group-chat opener is chosen when the first recipient is a GroupChat.
				ChatSession chat = getChat(new Jid(sinkContact.getJid().toBareJid()), account, sinkContact instanceof GroupChat);
				switch (taggedValue.getKind()) {
					case 2: {
						// Kind 2 carries a list of strings; empty ones are skipped.
						for (String text : ((ArrayList<String>) taggedValue.getPayload())) {
							if (!StringUtils.isEmpty(text))
								chat.sendText(text);
						}
					}
					break;
					case 0: {
						// Kind 0 maps image path to description; each image is loaded scaled to
						// fit 640 by 640 and sent with the tagged value's label. Other kinds send
						// nothing but still report finished.
						for (Map.Entry<String, String> entry : ((Map<String, String>) taggedValue.getPayload()).entrySet()) {
							String path = entry.getKey();
							String description = entry.getValue();
							Object image = EventProvider.get().loadScaledBitmap(path, description, 640, 640);
							Bitmap2 scaled = (Bitmap2) EventProvider.get().toImage(image);
                            chat.sendPicture(scaled, taggedValue.getLabel());
						}
					}
					break;
				}
			}
			callback.onSendFinished(this);
		} catch (Exception e) {
			// Any exception, including a payload of the wrong type, goes to onSendFailed with the
			// original arguments.
			callback.onSendFailed(this, e, account, recipients, taggedValue);
		}
	}

	@Override
	public void onAttached(Account2 account) {
		this.account = account;
	}

	@Override
	public Account2 getRoute() {
		return account;
	}

	public ChatHistoryStore getRepository() {
		return repository;
	}

	@Override
	public void onRosterRemoved(final ChatHistory history, final List<ChatItemModel> entries, final IntListener change) {
		if(isSubmitReady()) {
			submitTask(new Runnable() {
				public void run() {
					onRosterRemoved(history, entries, change);
				}
			});
			return;
		}
		// All three roster callbacks reach listeners through onMessageRemoved; only onRosterAdded
		// creates a missing session, passing the history's read-only flag as the group-chat flag.
		notifyChatCleared(chatsByJid.get(history.getKey()));
	}

	@Override
	public void onRosterAdded(final ChatHistory history, final List<ChatItemModel> entries, final IntListener change) {
		if(isSubmitReady()) {
			submitTask(new Runnable() {
				public void run() {
					onRosterAdded(history, entries, change);
				}
			});
			return;
		}
		notifyChatCleared(getChat(new Jid(history.getKey()), account, history.isReadOnly()));
	}

	@Override
	public void onRosterUpdated(final ChatHistory history, final List<ChatItemModel> entries, final IntListener change) {
		if(isSubmitReady()) {
			submitTask(new Runnable() {
				public void run() {
					onRosterUpdated(history, entries, change);
				}
			});
			return;
		}
		notifyChatCleared(chatsByJid.get(history.getKey()));
	}

	@Override
	public void notifyAdded(PacketSender source, Account2 account)
	{
		super.notifyAdded(source, account);

        // The enumeration yields alternating pairs, a Jid and then its Boolean group-chat flag;
        // each pair reopens one session.
        Enumeration localChats = repository.elements();
		while(localChats.hasMoreElements()) {
			Jid jid = (Jid) localChats.nextElement();
			Boolean isGroupChat = (Boolean) localChats.nextElement();
			getChat(jid, account,isGroupChat);
		}
	}

	@Override
	public void notifyChanged(PacketSender source, Account2 account, boolean fresh) {
		// Every session starts queueing and takes the fresh flag as its paused state; 15000 ms
		// later the timer posts syncHistory onto this task queue.
		for (ChatSession chat : chatsByJid.values()) {
			chat.startQueueing();
			chat.setPaused(fresh);
		}
		initialSync = fresh;
		try
		{
			TimerScheduler timerScheduler = (TimerScheduler) ServiceContainer.resolve(TimerScheduler.class);
			timerScheduler.setOnce(new Runnable() {
				public void run() {
					submitTask(new Runnable() {
						public void run() {
                            syncHistory();
						}
					});
				}
			}, 15000);
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}


    private void syncHistory(){
        if(isSubmitReady()) {
            submitTask(new Runnable() {
                public void run() {
                    syncHistory();
                }
            });
            return;
        }

        for (ChatSession chat : chatsByJid.values()) {
            // Queued items are flushed before the archive window is computed.
            chat.flushQueue();
        }
        int AccountType  =  account.getAccountType();
        switch (AccountType) {
            case 3:
                // For account type 3, pendingStart ends as the larger of last-used time and one
                // second past the latest activity of any writable history. Example: last used
                // 10000, histories at 12000 and 12500: 9000 < 12000 gives 13000, then 12000 <
                // 12500 gives 13500.
                pendingStart = account.getLastUsed();
                for (ChatSession chat : chatsByJid.values()) {
                    ChatHistory history = chat.getChat();
                    if (!history.isReadOnly() && pendingStart - 1000 < history.getLastActivity()) {
                        pendingStart = history.getLastActivity() + 1000;
                    }
                }

                // Continue syncing to this point
                pendingEnd = Message.currentTime();
                sendSyncRequest();
                break;
        }

        // Now resend messages
        for (ChatSession chat : chatsByJid.values()) {
            chat.resendPending();
        }

    }

	private void sendSyncRequest()
	{
		// Moves onto the engine's thread when required, then records the new packet id so
		// notifyUpdated accepts only the reply to it.
		if(engine.submitRequired())
		{
			engine.submit(new Runnable() {
				public void run()
				{
					sendSyncRequest();
				}
			});
			return;
		}
		packetId = engine.nextPacketId();
		ArchiveQuery req = ArchiveQuery.create(packetId, pendingStart, pendingEnd);
		engine.send(account, packetId, StanzaCodec.serializeArchiveRequest(req), false);
		// The window is used up once sent; listeners then get onCleared.
		pendingStart = Long.MIN_VALUE;
		pendingEnd = Long.MIN_VALUE;
		notifyTyping();
	}

	@Override
	public void notifyPaused(PacketSender source, Account2 account) {
		// Only local sessions lose keep-alive; other sessions are left as they are.
		for(ChatSession chat : chatsByJid.values())
			if(chat.isLocal())
				chat.setKeepAlive(false);
	}

	@Override
	public void notifyEnded(PacketSender source, Account2 account) {
		for(ChatSession chat : chatsByJid.values())
			if(chat.isLocal())
				chat.setKeepAlive(false);
	}

	@Override
	public void notifyRemoved(PacketSender source, Account2 account) {
	}

	@Override
	public void notifyUpdated(PacketSender source, Account2 account, Object packet) {
		if(packet instanceof ChatMessageAction) {
			ChatMessageAction entry = (ChatMessageAction) packet;
			Message msg = entry.getEntry();
			// A group message with no recipient resource and a non-empty body is copied into a
			// MessageState with a new packet id and status 16, then sent as a notice.
			if (StringUtils.isEmpty(msg.getTo().getResource()) && msg.getType() == Message.MessageType.GROUPCHAT && !StringUtils.isEmpty(msg.getBodyText())) {
				ChatSession chat = openChat(msg.getTo(), account);
				MessageState item = new MessageState(entry.getEntry());
				item.setMessagePacketId(engine.nextPacketId());
				item.setStatus((short) 16);
				chat.sendNotice(new MutableGroupChatNotification(item, 8));
			}
            else if(msg.getType() == Message.MessageType.CHAT) {
				// A chat message to our bare JID from someone else goes into the sender's session
				// as stored, but only when the recipient resource differs from this client id; if
				// it matches, nothing happens. Any other chat message is received into the
				// recipient's session.
				if(msg.getTo().toBareJid().equals(account.getUsername()) && !msg.getFrom().toBareJid().equals(account.getUsername()))
				{
					if(!msg.getTo().getResource().equals(account.getClientId()) && msg.getType() == Message.MessageType.CHAT)
					{
						ChatSession chat = openContactChat(msg.getFrom(), account);
						chat.receiveStored(entry);
					}
				}

                else
                {
                    ChatSession chat = openContactChat(msg.getTo(), account);
                    chat.receive(entry);
                }
            }
            else if(msg.getType() == Message.MessageType.GROUPCHAT) {
                GroupChatRepository groupRepository = ConnectionManager.getSession(account);
                GroupChat gChat = groupRepository.getGroupChat(msg.getTo());
                ChatSession chat = openChat(msg.getTo(), account);

                // A group message whose recipient resource matches the group chat's own JID
                // resource is stored; others are received.
                if (gChat != null && gChat.getJid().getResource().equals(msg.getTo().getResource()))
                    chat.receiveStored(entry);
                else
                    chat.receive(entry);
            }
        }
		else if(packet instanceof Packet) {
			applyChatUpdate((Packet) packet);
		}
		else if(packet instanceof ArchiveQuery)
		{
			ArchiveQuery pkt = (ArchiveQuery) packet;
			// Replies to any query but the outstanding one are dropped.
			if(packetId.equals(pkt.getQueryId()))
				applySyncResponse(pkt);
		}
	}

	private void applySyncResponse(ArchiveQuery pkt)
	{
		// isValid picks the direction: valid items join the sender's session with our account as
		// recipient and status 48; others join the recipient's session with our account as sender
		// and status 16. Each gets a fresh packet id and is queued, not sent.
		for(ChatItemModel item : pkt.getItems())
		{
			ChatMessageAction action = item.createView();
			MessageState msgState = (MessageState) action.getEntry();
			boolean valid = item.isValid();
			ChatSession chat = openContactChat(valid ? item.getEntry().getFrom() : item.getEntry().getTo(), account);
			msgState.setMessagePacketId(engine.nextPacketId());
			if(valid) {
				msgState.setRecipient(new Jid(account.getUsername()));
				msgState.setStatus((short) 48);
			}
			else {
				msgState.setSender(new Jid(account.getUsername()));
				msgState.setStatus((short) 16);
			}
			chat.queueOutgoing(action);
		}
		// After each page every session flushes its queue and is reported to listeners.
		for(ChatSession chat : chatsByJid.values()) {
			chat.flushQueued();
			notifyChatCleared(chat);
		}
		// Paging example: total 50, last 19 gives 20, not 50, so another query goes out with a new
		// id; total 20 with last 19, or total 0, ends paging.
		if(pkt.getTotal() != pkt.getLast() + 1 && pkt.getTotal() != 0)
		{
			packetId = engine.nextPacketId();
			ArchiveQuery req = ArchiveQuery.create(packetId, pkt.getStart(), pkt.getLast());
			engine.send(account, packetId, StanzaCodec.serializeArchiveRequest(req), false);
		}
		else if (queuedStart > 0) {
			pendingStart = queuedStart;
			queuedStart = Long.MIN_VALUE;
			pendingEnd = Long.MIN_VALUE;
			sendSyncRequest();
		}
		else {
			notifyTypingStopped();
			packetId = "";
		}
	}

	private void applyChatUpdate(Packet packet)
	{
		// Only an existing session, looked up by the sender's bare JID, has its keep-alive
		// changed.
		ChatSession chat = chatsByJid.get(packet.getFrom().toBareJid());
		if(chat == null)
			return;
		if(packet instanceof MucPresence)
		{
			MucPresence name = (MucPresence) packet;
			if((name.getRoom() != null && name.getRoom().toBareJid().equals(account.getUsername())) || (name.getFrom() != null && name.getFrom().getResource().equals(account.getDisplayName())))
			// Chat status has changed. Equality check ensures it's for our account.
			{
				// Unavailable turns keep-alive off; any other presence type turns it on.
				if(name.getType().equals(Packet.Kind.UNAVAILABLE))
					chat.setKeepAlive(false);
				else
					chat.setKeepAlive(true);
			}
		}
		else
			chat.setKeepAlive(packet.isAvailable());
	}

	@Override
	public void notifyEvent(PacketSender source, Account2 account, Object packet) {
		if(packet instanceof ChatMessageAction)
		{
			Message msg = ((ChatMessageAction) packet).getEntry();
			// Retracts the message id from the sender's session, if there is one.
			ChatSession chat = chatsByJid.get(msg.getFrom().toBareJid());
			if(chat != null)
				chat.retractMessage(msg.getId());
		}
	}

	@Override
	public void notifyStatus(PacketSender source, Account2 account, Object packet) {
		// Same retraction as notifyEvent, but skipped while initialSync is set.
		if(initialSync)
			return;
		if(packet instanceof ChatMessageAction)
		{
			Message msg = ((ChatMessageAction) packet).getEntry();
			ChatSession name = chatsByJid.get(msg.getFrom().toBareJid());
			if(name != null)
				name.retractMessage(msg.getId());
		}
	}

    public long getLastTimestamp(String localJid){
        // Takes a bare JID string; with no session it returns Long.MAX_VALUE.
        ChatSession chat = chatsByJid.get(localJid);
        if(chat != null){
            return chat.getChat().getLastActivity();
        }

        return Long.MAX_VALUE;
    }



}
