/*
 * Chat item for a file transfer, pairing a Message with a FileTransfer, a state from 0 to 23, an
 * optional file name, an enabled flag and an AES key. It serialises as the Element2 header, the
 * message, the transfer, the state, the file name (empty for null) and the enabled flag.
 * readPayload also reads older layouts chosen by version. Timestamp, flags and validity come from
 * the message, and equality rests on its id.
 */
package unnamed;

import app.xmpp.JingleIq;
import util.StringUtils;
import otr.CryptoUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileTransferModel extends Element2 implements ChatItemModel
{
    protected long transferredBytes;
    protected boolean enabled;
    protected JingleIq payload;
    protected String fileName;
    protected int state;
    protected FileTransfer contact;
    protected Message entry;
    protected byte[] encryptionKey;

    /**
     * Each instance built here gets a fresh AES key; writeTo does not persist it, so a
     * deserialised instance has none.
     */
    public FileTransferModel(int state, FileTransfer contact, Message entry)
    {
        this.state = state;
        this.contact = contact;
        this.entry = entry;
        encryptionKey = CryptoUtil.generateAesKey().getEncoded();

    }

    public FileTransferModel()
    {
    }

    public int getState()
    {
        return state;
    }

    /**
     * State 21 is logged as an error yet accepted; values outside 0..23 throw, e.g. 24 is rejected
     * and the old state kept.
     */
    public void setState(int state)
    {
        if (state == 21)
        {
            Log2.error("sent file failure.");
        }
        if (state < 0 || state > 23)
        {
            throw new IllegalArgumentException("The state " + state + " is undefined for type FileTransferModel.");
        }

        this.state = state;
    }

    public FileTransfer getContact()
    {
        return contact;
    }

    public void setContact(FileTransfer contact)
    {
        this.contact = contact;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public Object getSource()
    {
        return getContact();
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

    public  boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public JingleIq getPayload()
    {
        return payload;
    }

    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }

    /**
     * Reads fields in the order writeTo writes them, with version gates: below 5022 an extra
     * boolean follows the transfer; below 4119 reading stops after the file name, leaving enabled
     * false; 4119 through 5022 skip an int in place of the flag. E.g. version 5000 reads and drops
     * both the boolean and the int.
     */
    @Override
    protected void readPayload(DataInputStream input, short version) throws IOException
    {
        entry = new Message();
        entry.readFrom(input);
        contact = new FileTransfer(input);

        if (version < 5022)
        {
            input.readBoolean();
        }

        state = input.readInt();

        // A stored 0 loads as 3, so a round trip does not keep state 0.
        if (state == 0)
        {
            state = 3;
        }

        String filename = input.readUTF();
        // Undoes writeTo's mapping of null to an empty string.
        fileName = filename.equals("") ? null : filename;

        if (version < 4119)
        {
            return;
        }

        if (version < 5023)
        {
            input.readInt(); // older records store an int that is skipped
        }
        else
        {
            enabled = input.readBoolean();
        }
    }

    /**
     * Writes the newest layout, always including enabled.
     */
    @Override
    public void writeTo(DataOutputStream output) throws IOException
    {
        super.writeTo(output);
        entry.writeTo(output);
        contact.write(output);
        output.writeInt(state);
        output.writeUTF(fileName == null ? "" : fileName);
        output.writeBoolean(enabled);
    }

    @Override
    public Message getEntry()
    {
        return entry;
    }

    /**
     * Same rule as ChatMessageModel: equal only to another FileTransferModel with the same
     * non-empty id.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof FileTransferModel))
        {
            return false;
        }

        String pk = entry.getId();

        if (StringUtils.isEmpty(pk))
        {
            return false;
        }

        FileTransferModel tm = (FileTransferModel)obj;
        return tm.getEntry().getId().equals(pk);
    }

    @Override
    public int hashCode()
    {
        return entry.hashCode();
    }

    @Override
    public String getDisplayText()
    {
        // Text comes from the transfer type, not the message body.
        return contact.transferType.toString();
    }

    @Override
    public ChatMessageAction createView()
    {
        return new FileTransferRoute(this);
    }

    @Override
    public boolean isFileTransfer()
    {
        return true;
    }

    @Override
    public int getType()
    {
        return 2;
    }
}
