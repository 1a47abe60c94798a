/*
 * Call log binder for outgoing entries; it only adds view type 10, against 11 for incoming
 * entries.
 */
package unnamed;

import android.app.Activity;

public class OutgoingCallLogBinder extends CallLogBinder {

    public OutgoingCallLogBinder(Activity activity, ChatMessage message, OneToOneChatViewModel oneToOneChatViewModel) {
        super(activity, message, oneToOneChatViewModel);
    }

    @Override
    public int getViewType() {
        return 10;
    }
}
