package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import app.xmpp.Packet;
import util.StringUtils;
import sasl.Jid;

public class Contact extends Element2 implements Contact2 {
	private String name;
	private String statusText;
	private boolean dirty;
	private String alias;
	private String[] groups;
	private String fallbackName;
	private byte presenceType;
	private boolean pending;
	private boolean subscribed;
	private Jid jid;
	private long lastSeen;
	private String nickname = "";
	private Packet caps;
	private Account2 presence;

	private static final String[] EMPTY_GROUPS = new String[0];

	public Contact() {
	}

	public Contact(Jid jid, String name) {
		this();

		if (jid == null) {
			throw new NullPointerException("Contact::ctor - jid");
		}
		if (name == null) {
			name = "";
		}
		this.jid = jid;
		this.name = name;
		statusText = "";
		dirty = true;
		alias = "";
		groups = EMPTY_GROUPS;
		fallbackName = "";
		presenceType = 0x00;
		lastSeen = Long.MIN_VALUE;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clearDirty() {
		dirty = false;
	}

	public String getName2() {
		return name;
	}

	public void setName(String value) {
		if (value == null) {
			value = "";
		}
		if ((value.length() == 0) && (name.length() != 0)) {
			name = jid.getLocalPart();
			dirty = true;
		} else if (!name.equals(value)) {
			name = value;
			dirty = true;
		}
	}

	public String getAddress() {
		return statusText;
	}

	public void setSha1(String value) {
		// Status text is always stored lower case.
		String lowerCaseValue;
		if (value == null) {
			lowerCaseValue = "";
		} else {
			lowerCaseValue = value.toLowerCase();
		}
		if (!statusText.equals(lowerCaseValue)) {
			statusText = lowerCaseValue;
			dirty = true;
		}
	}

	public long getLastActive() {
		return getLastSeen();
	}

	public boolean isBlocked() {
		return !StringUtils.isEmpty(statusText);
	}

	public String getFallbackName() {
		return fallbackName;
	}

	public void setFallbackName(String value) {
		if (value == null) {
			value = "";
		}
		if ((value.length() == 0) && (fallbackName.length() != 0)) {
			return;
		} else if (!fallbackName.equals(value)) {
			fallbackName = value;
			dirty = true;
		}
	}

	public void setGroups(List<String> value) {
		if (value == null || value.size() == 0) {
			setGroups(EMPTY_GROUPS);
		} else {
			String[] a = new String[value.size()];
			value.toArray(a);
			setGroups(a);
		}
	}

	public void setGroups(String[] value) {
		if (value == null
				|| (value.length == 0 && value != EMPTY_GROUPS)) {
			value = EMPTY_GROUPS;
		}
		for (int i = 0; i < value.length; ++i) {
			if (value[i] == null) {
				throw new NullPointerException(
						"Contact::setGroups - groups[" + i + "]");
			}
		}
		if (!sameGroups(groups, value)) {
			groups = value;
			dirty = true;
		}
	}

	public void setPresenceFlags(boolean hasAppMetadata, boolean excluded, boolean hasOOBMetadata) {
		int presenceType = 0x0;
		if (excluded) {
			presenceType = 4;
		} else if (hasAppMetadata) {
			presenceType |= 1; // Available.
		}
		if (hasOOBMetadata) {
			presenceType |= 8; // Away
		}

		byte val = (byte) presenceType;
		if (val != this.presenceType) {
			this.presenceType = val;
			dirty = true;
		}
	}

	public byte getPresenceType() {
		return presenceType;
	}

	private boolean sameGroups(String[] groups1, String[] groups2) {
		if (groups1.length != groups2.length) {
			return false;
		}
		for (String group1 : groups1) {
			int j = 0;
			for (; j < groups2.length; ++j) {
				if (group1.equals(groups2[j])) {
					break;
				}
			}
			if (j == groups2.length) {
				return false;
			}
		}
		return true;
	}

	public String[] getGroups() {
		return groups;
	}

	public String getDisplayName() {
		return (name.length() > 0 && !name.equals(jid.getLocalPart())) ? name
				: ((fallbackName.length() > 0) ? fallbackName : (jid
						.hasLocalPart() ? jid.getLocalPart() : ((alias
						.length() > 0) ? alias : jid.getDomain())));
	}

	public void setAccount(Account2 presence) {
		this.presence = presence;
	}

	public Account2 getAccount() {
		return presence;
	}

	public void setCaps(Packet caps) {
		this.caps = caps;
	}

	public Packet getPresence() {
		return this.caps;
	}

	public int getType() {
		throw new UnsupportedOperationException();
	}

	public boolean equals(Object obj) {
		return (obj instanceof Contact)
				&& jid.equals(((Contact) obj).jid);
	}

	public int hashCode() {
		return jid.hashCode();
	}

	public Object clone() {
		Contact clone = new Contact();
		// Account and caps are not copied.
		clone.name = name;
		clone.statusText = statusText;
		clone.dirty = dirty;
		clone.alias = alias;
		clone.groups = new String[groups.length];
		System.arraycopy(groups, 0, clone.groups, 0, groups.length);
		clone.jid = new Jid(jid.toString());
		clone.fallbackName = fallbackName;
		clone.presenceType = presenceType;
		clone.pending = pending;
		clone.subscribed = subscribed;
		clone.lastSeen = lastSeen;
		clone.nickname = nickname;
		return clone;
	}

	protected void readPayload(DataInputStream aInput, short formatVersion)
			throws IOException {
		jid = new Jid(aInput.readUTF());
		name = aInput.readUTF();
		statusText = aInput.readUTF();
		alias = aInput.readUTF();
		fallbackName = aInput.readUTF();
		presenceType = aInput.readByte();
		int groupCount = aInput.readByte();
		groups = new String[groupCount];
		for (int i = 0; i < groups.length; ++i) {
			groups[i] = aInput.readUTF();
		}

		if (formatVersion < 5026) {
			return;
		}

		pending = aInput.readBoolean();
		subscribed = aInput.readBoolean();

		if (formatVersion < 5507) {
			return;
		}

		if (formatVersion < 5516) {
			int secondsSince = aInput.readInt();
			if (secondsSince == Integer.MAX_VALUE) {
				lastSeen = Long.MIN_VALUE;
			} else {
				lastSeen = System.currentTimeMillis()
						- (long) secondsSince * 1000;
			}
		} else {
			lastSeen = aInput.readLong();
		}

		if (formatVersion < 5523) {
			// Older formats: the nickname defaults to the local part.
			nickname = jid.getLocalPart();
		} else {
			nickname = aInput.readUTF();
		}
	}

	public void writeTo(DataOutputStream aOutput) throws IOException {
		super.writeTo(aOutput);
		aOutput.writeUTF(jid.toBareJid());
		aOutput.writeUTF(name);
		aOutput.writeUTF(statusText);
		aOutput.writeUTF(alias);
		aOutput.writeUTF(fallbackName);
		aOutput.writeByte(presenceType);
		aOutput.writeByte(groups.length);
		for (String group : groups)
			aOutput.writeUTF(group);
		aOutput.writeBoolean(pending);
		aOutput.writeBoolean(subscribed);
		aOutput.writeLong(lastSeen);
		aOutput.writeUTF(nickname);
	}

	public void setSelected(boolean subscribed) {
		if (this.subscribed != subscribed) {
			this.subscribed = subscribed;
			dirty = true;
		}
	}

	public boolean isSelected() {
		return subscribed;
	}

	public void setPending(boolean pending) {
		if (this.pending != pending) {
			this.pending = pending;
			dirty = true;
		}
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isOwner() {
		return jid.getLocalPart().equals("weatherbot") ||			
				jid.getLocalPart().equals("translatebot") ||
				jid.getLocalPart().equals("cuacabot") ||
				jid.getLocalPart().equals("terjemahanbot") ||
				jid.getLocalPart().equals("pingbot") ||
				jid.toBareJid().equals(AppConfig.botServer);
	}
	
	public void setLastSeen(long value) {
		if (value != lastSeen) {
			lastSeen = value;
			dirty = true;
		}
	}

	public void setNickname(String value) {
		if (value == null) {
			value = "";
		}
		if (!nickname.equals(value)) {
			nickname = value;
			dirty = true;
		}
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public boolean isAvailable2() {
		return ((presenceType == 4)
				|| (presenceType == 1) || (presenceType == 5))
				&& !isExcluded();
	}

	private boolean isExcluded() {
		return presenceType == 12;
	}

	public boolean isAway() {
		return ((presenceType == 8)
				|| (presenceType == 2) || (presenceType == 10))
				&& !isExcluded();
	}

	public boolean isOffline() {
		return presenceType == 12;
	}

	public Jid getJid() {
		return jid;
	}
	
	public boolean isAvailable() {
		if (!AppConfig.OTR_ENABLED) {
			return false;
		}
		ChatHistory history = ConnectionManager.getStatus(presence).borrow(jid, false, false);
		
		if (history == null) {
			return false;
		}
		ContactCrypto crypto = history.getId();
		
		if (crypto == null) {
			return false;
		}
		
		if (crypto.getEncodedMessage().equals("encrypted") == false) {
			return false;
		}
		
		return true;
	}
}
