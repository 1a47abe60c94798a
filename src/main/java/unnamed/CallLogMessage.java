/*
 * Chat item for a call log entry whose timestamp field holds the call duration. Its wrapped
 * message is a MessageState, so the ChatMessageAction setters can cast it. create builds a message
 * with flags 16 and encryption off. getMessage returns a plain ChatMessage copy with the same
 * status and duration.
 */
package unnamed;

import sasl.Jid;

public class CallLogMessage extends ChatMessage implements ChatMessageAction {

  public static CallLogMessage create(
      String messagePacketId, Jid from,int status, long duration, String body, boolean offline) {

    Message message = new Message.MessageBuilder().setId(messagePacketId).setFrom(from)
        .setBody(body).setOffline(offline).setEncrypted(false)
        .setFlags((short) 16).build();

    MessageState messageState = new MessageState(message);
    return new CallLogMessage(messageState, status, duration);
  }

  public CallLogMessage(ChatMessage messageModel) {
    message = new MessageState(messageModel.message);
    status = messageModel.status;
    timestamp = messageModel.timestamp;
  }

  /**
   * Accepts any Message, but the setters below cast it to MessageState, so they need a
   * MessageState here.
   */
  public CallLogMessage(Message message, int status, long duration) {
    super(message);
    this.timestamp = duration;
    this.status = status;
  }


  @Override
  public ChatItemModel getMessage() {
    ChatMessage messageModel = new ChatMessage(message);
    messageModel.status = status;
    messageModel.timestamp = timestamp;
    return messageModel;
  }

  /**
   * Changes the status stored on the MessageState, not the int status field inherited from
   * ChatMessage.
   */
  @Override
  public void setStatus(short status) {
    ((MessageState) message).setStatus(status);
  }

  @Override
  public void setMessageId(String messageId) {
    ((MessageState) message).setMessagePacketId(messageId);
  }

  @Override
  public void setEncrypted(boolean encrypted) {
    ((MessageState) message).setEncrypted(encrypted);
  }

}
