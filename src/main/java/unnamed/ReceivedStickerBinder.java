/*
 * Sticker binder for messages received from the other party.
 */
package unnamed;

import android.app.Activity;

/**
 * Binder for received stickers.
 */
public class ReceivedStickerBinder extends StickerViewBinder {
    protected ReceivedStickerBinder(Activity activity, MessageData message, OneToOneChatViewModel model) {
        super(activity, message, model);
    }

    /**
     * View type 7 separates received stickers from SentStickerBinder's 6.
     */
    @Override
    public int getViewType() {
        return 7;
    }
}
