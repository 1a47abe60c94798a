package unnamed;

import java.util.Vector;

public interface  FileSendTask  {
    public interface  FileSendCallback  {
        void onStart(FileSendTask task);
        void onComplete(FileSendTask task, boolean success, int errorStringResourceID);
        void onError(FileSendTask task, Exception e, Account2 account, Vector filesToSend, TaggedValue destination);
    }

    void send2(Vector filesToSend, TaggedValue destination, FileSendCallback send);

}
