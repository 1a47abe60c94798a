/*
 * Wraps a required Message plus a PlaceInfo as a chat item model of type 8. Validity, size and
 * flags are read straight from the message; getSize reports its timestamp. createView turns the
 * entry into a FileChatEntry, and the stream methods read and write nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatEntry implements ChatItemModel
{
	protected Message entry;
	protected PlaceInfo data;

	/**
	 * Leaves entry null; FileChatEntry.getMessage fills the fields directly after using it.
	 */
	public ChatEntry()
	{

	}

	/**
	 * A null message is rejected here, so the getters can call it without checks; data may be
	 * null.
	 */
	public ChatEntry(Message entry, PlaceInfo data)
	{
		if(entry == null)
			throw new NullPointerException(getClass().getSimpleName()+" Constructor : chatentry");
		this.entry = entry;
		this.data = data;
	}

	@Override
	public boolean isValid()
	{
		return entry.isNotified();
	}

    @Override
	public long getSize()
	{
		return entry.getTimestamp();
	}

	@Override
	public short getFlags()
	{
		return entry.getFlags();
	}

	@Override
	public Object getSource()
	{
		return data;
	}

	@Override
	public Message getEntry()
	{
		return entry;
	}

	@Override
	public boolean isFileTransfer()
	{
		return true;
	}

    @Override
    public void writeTo(DataOutputStream out) throws IOException
    {
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException
    {
    }

	@Override
	public int getType()
	{
		return 8;
	}

	@Override
	public String getDisplayText()
	{
		return "";
	}

	@Override
	public ChatMessageAction createView()
	{
		return new FileChatEntry(this);
	}
}
