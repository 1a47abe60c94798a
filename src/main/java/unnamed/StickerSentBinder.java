/*
 * Sent-sticker binder with FileItemBinder's GIF logic and view type 18; received ones use 17.
 */
package unnamed;

import android.app.Activity;

/**
 * file sent item binder
 */
public class StickerSentBinder
        extends FileItemBinder {

    protected StickerSentBinder(Activity activity, MessageItem msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    @Override
    public int getViewType() {
        return 18;
    }

}
