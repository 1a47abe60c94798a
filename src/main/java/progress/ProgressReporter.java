package progress;

import unnamed.ChatSession;
import unnamed.FileTransferModel;
import unnamed.WeakObservable;

// State and progress of one file transfer; observers hear of every change
public class ProgressReporter extends WeakObservable {

    // states: 1 pending, 2 running, 3 stopped, 4 complete, 5 interrupted, 6 error
    private final ChatSession chat;
    private final FileTransferModel request;
    private volatile int state = 1;
    private volatile long transferred;

    public ProgressReporter(ChatSession chat, FileTransferModel request) {
        this.chat = chat;
        this.request = request;
    }

    public ChatSession getChat() {
        return chat;
    }

    public FileTransferModel getRequest() {
        return request;
    }

    public FileTransferModel getItem() {
        return request;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        dispatch(this);
    }

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
        dispatch(this);
    }

    public void setProgress(long transferred) {
        setTransferred(transferred);
    }
}
