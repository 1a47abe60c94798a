package unnamed;

import app.services.ScreenLockProvider;

public class ChatStateModel extends WeakObservable {
    private RequestState chat;

    private long createdAt;

    public ChatStateModel() {
        this.createdAt = Message.currentTime();
    }

    public void setChat(RequestState chat) {
        this.chat = chat;
    }

    public boolean getFirstRoute() {
        return (this.chat != null);
    }

    public RequestState getChat() {
        return this.chat;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }
}
