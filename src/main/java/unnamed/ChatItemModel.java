/*
 * A chat list entry; ChatMessageModel and FileTransferModel return the message timestamp from
 * getSize.
 */
package unnamed;

public interface ChatItemModel extends BinarySerializable
{

    public Message getEntry();

    public String getDisplayText();

    boolean isValid();

    ChatMessageAction createView();

    long getSize();

    boolean isFileTransfer();

    Object getSource();

    short getFlags();
   
    int getType();
}
