/*
 * Sticker binder for messages sent by the local user.
 */
package unnamed;

import android.app.Activity;

/**
 * Binder for sent stickers.
 */
public class SentStickerBinder extends StickerViewBinder {
    protected SentStickerBinder(Activity activity, MessageData message, OneToOneChatViewModel model) {
        super(activity, message, model);
    }

    /**
     * View type 6 separates sent stickers from ReceivedStickerBinder's 7.
     */
    @Override
    public int getViewType() {
        return 6;
    }
}
