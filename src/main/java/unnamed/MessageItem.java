/*
 * Chat item pairing a stored Message with a text value, treated as a file transfer of type 9.
 * Validity, size and flags all come from the Message. The stream methods write and read nothing,
 * and createView wraps the item in an OutgoingMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * local stored message
 */
public class MessageItem
        implements ChatItemModel {

    protected Message content;

    protected String text;


    public MessageItem(String text, Message content) {
        this.text = text;
        this.content = content;
    }


    /**
     * Leaves content null, so it must be assigned before any delegating getter runs, as
     * OutgoingMessage.getMessage does.
     */
    public MessageItem() {
    }


    @Override
    public boolean isValid() {
        return content.isNotified();
    }


    @Override
    public long getSize() {
        // The size reported is the message timestamp.
        return content.getTimestamp();
    }


    @Override
    public short getFlags() {
        return content.getFlags();
    }


    @Override
    public Object getSource() {
        return text;
    }


    @Override
    public Message getEntry() {
        return content;
    }


    @Override
    public void writeTo(DataOutputStream out)
            throws IOException {

    }


    @Override
    public String getDisplayText() {
        return "";
    }


    @Override
    public void readFrom(DataInputStream in)
            throws IOException {

    }


    @Override
    public ChatMessageAction createView() {
        return new OutgoingMessage(this);
    }


    @Override
    public boolean isFileTransfer() {
        return true;
    }


    public String getText() {
        return text;
    }


    @Override
    public int getType() {
        return 9;
    }

}
