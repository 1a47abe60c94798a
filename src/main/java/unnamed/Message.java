package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import time.Clock;
import util.StringUtils;
import sasl.Jid;

/**
 * Supports instant message serialization. Stores properties such as the
 * message id, language and subject.
 * 
 */
public class Message extends ObservableModel {
	public static int defaultPriority = 50;
	private static int idCounter = -1;

	public static class ChatState {
		public static final ChatState ACTIVE = new ChatState("active");
		public static final ChatState COMPOSING = new ChatState("composing");
		public static final ChatState PAUSED = new ChatState("paused");
		public static final ChatState INACTIVE = new ChatState("inactive");
		public static final ChatState GONE = new ChatState("gone");
		private String value;

		private ChatState(String value) {
			this.value = value;
		}

		/**
		 * Takes the String representation of the state, returns the
		 * ChatState.
		 */
		public static ChatState fromString(String value) {
			if (value == null)
				return null;
			if (value.equals(ACTIVE.toString())) {
				return ACTIVE;
			} else if (value.equals(COMPOSING.toString())) {
				return COMPOSING;
			} else if (value.equals(INACTIVE.toString())) {
				return INACTIVE;
			} else if (value.equals(PAUSED.toString())) {
				return PAUSED;
			} else if (value.equals(GONE.toString())) {
				return GONE;
			}
			return null;
		}

		public String toString() {
			return this.value;
		}
	}

	public static class MessageType {
		public final static MessageType NORMAL = new MessageType("normal");
		public final static MessageType CHAT = new MessageType("chat");
		public final static MessageType GROUPCHAT = new MessageType("groupchat");
		public final static MessageType HEADLINE = new MessageType("headline");
		public final static MessageType ERROR = new MessageType("error");
		private String value;

		private MessageType(String value) {
			this.value = value;
		}

		public static MessageType fromString(String value) {
			if (value == null)
				return null;
			if (value.equals(NORMAL.toString())) {
				return NORMAL;
			} else if (value.equals(CHAT.toString())) {
				return CHAT;
			} else if (value.equals(GROUPCHAT.toString())) {
				return GROUPCHAT;
			} else if (value.equals(HEADLINE.toString())) {
				return HEADLINE;
			} else if (value.equals(ERROR.toString())) {
				return ERROR;
			}
			return null;
		}

		public String toString() {
			return value;
		}
	}

	public static class MessageBuilder {
		private Message message;

		public MessageBuilder() {
			message = new Message();
		}

		public MessageBuilder setStatus(int value) {
			message.status = value;
			return this;
		}

		public MessageBuilder setId(String id) {
			if (id != null)
				message.id = id;
			return this;
		}

		public MessageBuilder setLanguage(String language) {
			if (language != null)
				message.language = language;
			return this;
		}

		public MessageBuilder setFrom(Jid from) {
			if (from != null)
				message.from = from;
			return this;
		}

		public MessageBuilder setTo(Jid to) {
			if (to != null)
				message.to = to;
			return this;
		}

		public MessageBuilder setType(MessageType type) {
			if (type != null)
				message.type = type;
			return this;
		}

		public MessageBuilder setSubject(String subject) {
			if (subject != null)
				message.subject = subject;
			return this;
		}

		public MessageBuilder setBody(String body) {
			if (body != null) {
				try {
					TextProvider textProvider = (TextProvider) ServiceContainer.resolve(TextProvider.class);
					
					message.body = textProvider.getText (body);
				} catch (IllegalAccessException e) {
					message.body = body;
					e.printStackTrace();
				} catch (InstantiationException e) {
					message.body = body;
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					message.body = body;
					
					Log2.error("Failed get Message Parser " + MessageBuilder.class.getSimpleName() + " setMessage function");
				}
			}
			return this;
		}

		public MessageBuilder setHtmlBody(String html) {
			if (html != null)
				message.htmlBody = html;
			return this;
		}

		public MessageBuilder setThread(String thread) {
			if (thread != null)
				message.thread = thread;
			return this;
		}

		public MessageBuilder setDelay(long delay) {
			message.delay = delay;
			return this;
		}

		public MessageBuilder setExpiry(long expiry) {
			message.expiry = expiry;
			return this;
		}

		public MessageBuilder setTag(String tag) {
			if (tag != null) {
				message.tag = tag;
			}
			return this;
		}

		public MessageBuilder setTagValue(String value) {
			if (value != null) {
				message.tagValue = value;
			}
			return this;
		}

		public MessageBuilder setChatState(ChatState chatState) {
			if (chatState != null) {
				message.chatState = chatState;
			}
			return this;
		}

		public MessageBuilder setExtra(String extra) {
			if (extra != null) {
				message.extra = extra;
			}
			return this;
		}

		public MessageBuilder setOffline(boolean notified) {
			message.notified = notified;
			return this;
		}

		public MessageBuilder setTimestamp(long timeStamp) {
			message.timestamp = timeStamp;
			return this;
		}

		public MessageBuilder setEncrypted(boolean encrypted) {
			message.encrypted = encrypted;
			return this;
		}

		public MessageBuilder setFlags(short flags) {
			message.flags = flags;
			return this;
		}

		public MessageBuilder setSignature(String signature) {
			message.signature = signature;
			return this;
		}

		public Message build() {
			return message;
		}
	}

	protected String id;
	protected final String namespace;
	protected String language;
	protected Jid from;
	protected Jid to;
	protected MessageType type;
	protected String subject;
	protected CharSequence body;
	protected String htmlBody;
	protected String thread;

	protected long delay;
	protected long expiry;
	protected String errorText;
	protected String tag;
	protected String tagValue;
	protected ChatState chatState;
	protected String extra;
	protected boolean notified;
	protected long timestamp;
	protected boolean encrypted;
	protected short flags;
	protected String signature;

	protected int status;
	protected byte[] payload;
	private static Clock clock;

	public static long currentTime() {
		if (clock == null) {
			// Resolve the clock lazily; fall back to the system time if it
			// can't be resolved.
			try {
				clock = (Clock) ServiceContainer.resolve(Clock.class);
			} catch (IllegalArgumentException e) {
				return System.currentTimeMillis();
			} catch (IllegalAccessException e) {
				return System.currentTimeMillis();
			} catch (InstantiationException e) {
				return System.currentTimeMillis();
			}
		}
		return clock.now();
	}

	public Message() {
		this.id = "";
		this.namespace = "jabber:client";
		this.language = "";
		this.from = Jid.nullJid();
		this.to = Jid.nullJid();
		this.type = MessageType.CHAT;
		this.subject = "";
		this.body = "";
		this.htmlBody = "";
		this.thread = "";
		this.delay = -1;
		this.expiry = Long.MAX_VALUE;
		this.errorText = "";
		this.tag = "";
		this.tagValue = "";
		this.chatState = ChatState.ACTIVE;
		this.extra = "";
		this.notified = false;
		this.timestamp = currentTime();
		this.encrypted = false;
		this.flags = 0;
		this.status = -1;
		this.payload = null;
	}

	public Message(Message original) {
		this.id = "";
		this.namespace = "jabber:client";
		this.language = "";
		this.from = Jid.nullJid();
		this.to = Jid.nullJid();
		this.type = MessageType.CHAT;
		this.subject = "";
		this.body = "";
		this.htmlBody = "";
		this.thread = "";
		this.delay = -1;
		this.expiry = Long.MAX_VALUE;
		this.errorText = "";
		this.tag = "";
		this.tagValue = "";
		this.chatState = ChatState.ACTIVE;
		this.extra = "";
		this.notified = false;
		this.timestamp = currentTime();
		this.encrypted = false;
		this.flags = 0;
		this.status = -1;
		this.payload = null;
		this.status = original.status;
		this.id = original.id;
		this.language = original.language;
		if (!original.from.isNullJid())
			this.from = new Jid(original.from.toString());
		if (!original.to.isNullJid())
			this.to = new Jid(original.to.toString());
		this.type = original.type;
		this.subject = original.subject;
		this.body = original.body;
		this.htmlBody = original.htmlBody;
		this.thread = original.thread;
		this.delay = original.delay;
		this.expiry = original.expiry;
		this.errorText = original.errorText;
		this.tag = original.tag;
		this.tagValue = original.tagValue;
		this.chatState = original.chatState;
		this.extra = original.extra;
		this.notified = original.notified;
		this.timestamp = original.timestamp;
		this.encrypted = original.encrypted;
		this.signature = original.signature;
		this.flags = original.flags;
		if (original.payload != null) {
			this.payload = new byte[original.payload.length];
			System.arraycopy(original.payload, 0, this.payload, 0, this.payload.length);
		}
	}

	public boolean isEmpty() {
		return ((this.delay != -1) && (currentTime() > this.expiry))
				|| (StringUtils.isEmpty(this.body.toString()) && StringUtils
						.isEmpty(this.htmlBody));
	}

	public String getBodyText() {
		return body.toString();
	}

	public CharSequence getBodyChars() {
		return body;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public boolean isNotified() {
		return this.notified;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getId() {
		return this.id;
	}

	public short getFlags() {
		return this.flags;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public int getStatus() {
		return status;
	}

	public long getDelay() {
		return delay;
	}

	public long getExpiry() {
		return expiry;
	}

	/** A self-destruct (burn) message whose time is up. */
	public boolean isBurnt() {
		return (this.delay != -1) && (currentTime() > this.expiry);
	}

	public Jid getFrom() {
		return from;
	}

	public Jid getTo() {
		return to;
	}

	public ChatState getChatState() {
		return chatState;
	}

	public MessageType getType() {
		return type;
	}

	public String getLanguage() {
		return language;
	}

	public String getSubject() {
		return subject;
	}

	public String getThread() {
		return thread;
	}

	public String getErrorText() {
		return errorText;
	}

	public String getTag() {
		return tag;
	}

	public String getTagValue() {
		return tagValue;
	}

	public String getExtra() {
		return extra;
	}

	public String getBodyString() {
		return this.body.toString();
	}

	public String getSignature() {
		return signature;
	}

	public boolean equals(Object other) {
		return (other instanceof Message)
				&& this.id.equals(((Message) other).id);
	}

	public int hashCode() {
		return this.id.hashCode();
	}

	private static synchronized String generateId(long timestamp) {
		// Generate an id from the timestamp and an increment counter.
		if (idCounter == -1) {
			// Randomize the starting number.
			idCounter = new Random().nextInt() & 0xffff;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(timestamp).append('-').append(idCounter);
		// Mask off the higher bits (>=65536).
		idCounter = ++idCounter & 0xffff;
		return sb.toString();
	}

	protected void readPayload(DataInputStream aInput, short formatVersion)
			throws IOException {
		body = aInput.readUTF();
		notified = aInput.readBoolean();
		if (formatVersion >= 300) {
			timestamp = aInput.readLong();
		}
		if (formatVersion >= 600) {
			id = aInput.readUTF();
			if (StringUtils.isEmpty(id)) {
				id = generateId(timestamp);
			}
			flags = aInput.readShort();
			encrypted = aInput.readBoolean();
			if (formatVersion < 4012) {
				aInput.readInt(); // Older formats stored an extra int.
			}
		} else {
			return;
		}

		if (formatVersion < 5400) {
			return;
		}

		htmlBody = aInput.readUTF();

		if (formatVersion < 5401) {
			return;
		}

		delay = aInput.readLong();

		if (formatVersion < 5410) {
			return;
		}

		expiry = aInput.readLong();

		if (isEmpty()) {
			body = "";
			htmlBody = "";
		}
	}

	public void writeTo(DataOutputStream aOutput) throws IOException {
		super.writeTo(aOutput);
		if (this.isEmpty()) {
			// Don't keep expired messages.
			aOutput.writeUTF("");
		} else {
			aOutput.writeUTF(body.toString());
		}
		aOutput.writeBoolean(notified);
		aOutput.writeLong(timestamp);
		aOutput.writeUTF(id);
		aOutput.writeShort(flags);
		aOutput.writeBoolean(encrypted);
		if (this.isEmpty()) {
			// Don't keep expired messages.
			aOutput.writeUTF("");
		} else {
			aOutput.writeUTF(htmlBody);
		}
		aOutput.writeLong(delay);
		aOutput.writeLong(expiry);
	}
	
	public String getNamespaceValue() {
		return "jabber:client";
	}
}
