/*
 * Text message renderer picked for invalid text models, reporting view type 1 to the adapter.
 */
package unnamed;

import android.app.Activity;

public class PlainTextMessageRenderer extends TextMessageRenderer {
    protected PlainTextMessageRenderer(Activity context, ChatMessageModel messageModel, OneToOneChatViewModel session) {
        super(context, messageModel, session);
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
