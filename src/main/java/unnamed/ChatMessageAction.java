/*
 * Chat item whose message status, packet id and encrypted flag can be set, and whose message can
 * be fetched.
 */
package unnamed;

public interface ChatMessageAction extends ChatItemModel {
    void setStatus(short flags);

    void setMessageId(String messageId);

    void setEncrypted(boolean encryptedBody);

    ChatItemModel getMessage();
}
