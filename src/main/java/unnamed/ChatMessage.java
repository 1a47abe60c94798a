/*
 * Chat item wrapping a Message with a local status and timestamp. createView turns it into a
 * CallLogMessage, and getType reports 5. writeTo and readFrom have empty bodies, so neither the
 * status nor the timestamp passes through them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatMessage implements ChatItemModel {

  /**
   * Leaves the message null, so it must be set before getEntry, getFlags, getSize or isValid are
   * used.
   */
  public ChatMessage() {
  }

  public ChatMessage(Message message) {
    if (message == null) {
      throw new NullPointerException("ChatMessageModel: constructor");
    }
    this.message = message;
    status = 0;
  }

  protected Message message;

  protected long timestamp;

  protected int status;

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }


  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return timestamp;
  }



  @Override
  public boolean isValid() {
    return message.isNotified();
  }

  /**
   * Returns the wrapped message's timestamp, not this object's timestamp field.
   */
  @Override
  public long getSize() {
    return message.getTimestamp();
  }

  @Override
  public short getFlags() {
    return message.getFlags();
  }

  /**
   * Returns the status boxed as an Integer.
   */
  @Override
  public Object getSource() {
    return status;
  }

  @Override
  public Message getEntry() {
    return message;
  }


  @Override
  public ChatMessageAction createView() {
    return new CallLogMessage(this);
  }

  @Override
  public void writeTo(DataOutputStream out) throws IOException {

  }

  @Override
  public String getDisplayText() {
    return null;
  }

  @Override
  public void readFrom(DataInputStream in) throws IOException {

  }

  @Override
  public boolean isFileTransfer() {
    return false;
  }

  @Override
  public int getType() {
    return 5;
  }


}
