/*
 * Contract for sending a Vector of files to a TaggedValue destination, with progress reported
 * through FileSendCallback's started, finished and failed methods.
 */
package unnamed;

import java.util.Vector;

public interface  FileSendTask  {
    public interface  FileSendCallback  {
        void onSendFinished(FileSendTask task);
        void onSendStarted(FileSendTask task, boolean success, int errorStringResourceID);
        void onSendFailed(FileSendTask task, Exception e, Account2 account, Vector filesToSend, TaggedValue destination);
    }

    void send2(Vector filesToSend, TaggedValue destination, FileSendCallback send);

}
