package unnamed;

// What the chat screen tells its controller (OneToOneChatController) about the compose field.
public interface ChatViewListener {

    void setDraftText(String text);
}
