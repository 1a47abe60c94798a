/*
 * Received-sticker binder with FileItemBinder's GIF logic and view type 17; sent stickers use 18.
 */
package unnamed;

import android.app.Activity;

/**
 * file received item binder
 */
public class StickerReceivedBinder
        extends FileItemBinder {

    protected StickerReceivedBinder(Activity activity, MessageItem msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    @Override
    public int getViewType() {
        return 17;
    }

}
