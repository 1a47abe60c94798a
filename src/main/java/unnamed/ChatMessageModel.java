/*
 * Wraps one Message as a text chat item, taking body, timestamp, flags and notification state from
 * it. It serialises as the Element2 header followed by the message, and equality rests on the
 * message id.
 */
package unnamed;

import util.StringUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatMessageModel extends Element2 implements ChatItemModel
{
    protected Message entry;

    /**
     * A null entry throws NullPointerException.
     */
    public ChatMessageModel(Message entry)
        {
            if(entry == null)
            {
                throw new NullPointerException("ChatMessageModel::ctor - entry");
            }
            else
            {
                this.entry = entry;
            }
        }

    /**
     * Leaves entry null until readPayload sets it.
     */
    public ChatMessageModel()
        {
        }

    @Override
    public ChatMessageAction createView()
        {
            return new TextMessageRoute(this);
        }

    @Override
    public Object getSource()
        {
            return this.entry.getBodyText();
        }

    @Override
    public boolean isValid()
        {
            return entry.isNotified();
        }

    /**
     * Returns the message timestamp; ChatHistory.addItems uses it to raise lastActivity.
     */
    @Override
    public long getSize()
    {
        return entry.getTimestamp();
    }

    @Override
    public short getFlags()
        {
            return this.entry.getFlags();
        }

    @Override
    public Message getEntry()
        {
            return this.entry;
        }

    @Override
    public void writeTo(final DataOutputStream output) throws IOException
        {
            super.writeTo(output);
            entry.writeTo(output);
        }

    @Override
    public int hashCode()
        {
            return entry.hashCode();
        }

    /**
     * Equal only to another ChatMessageModel with the same non-empty id; an empty id here makes
     * even two such models unequal, though one instance still equals itself.
     */
    @Override
    public boolean equals(final Object comparitor)
        {
            if(this == comparitor)
            {
                return true;
            }
            if(!(comparitor instanceof ChatMessageModel))
            {
                return false;
            }

            ChatMessageModel collation = (ChatMessageModel)comparitor;
            String primaryKey = entry.getId();

            if(StringUtils.isEmpty(primaryKey))
            {
                return false;
            }

            return primaryKey.equals(collation.entry.getId());
        }

    @Override
    protected void readPayload(final DataInputStream input, final short version) throws IOException
        {
            entry = new Message();
            entry.readFrom(input);

            // Records below version 5022 carry an extra boolean that is read and dropped, e.g.
            // 5021 reads it and 5022 does not; writeTo never writes it.
            if(version < 5022)
            {
                input.readBoolean();
            }
        }

    @Override
    public String getDisplayText()
        {
            // A null body becomes an empty string; other text is trimmed.
            String text = entry.getBodyText();
            return text == null ? "" : text.trim();
        }

    @Override
    public boolean isFileTransfer()
        {
            return false;
        }

    @Override
    public int getType()
        {
            return 1;
        }
}
