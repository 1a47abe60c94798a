/*
 * Call log binder for incoming entries; it only adds view type 11, against 10 for outgoing
 * entries.
 */
package unnamed;

import android.app.Activity;

public class IncomingCallLogBinder extends CallLogBinder {

    public IncomingCallLogBinder(Activity activity, ChatMessage message, OneToOneChatViewModel oneToOneChatViewModel) {
        super(activity, message, oneToOneChatViewModel);
    }

    @Override
    public int getViewType() {
        return 11;

    }
}
