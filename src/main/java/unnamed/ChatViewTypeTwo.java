package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ChatViewTypeTwo extends ImageMessageRenderer {
    protected ChatViewTypeTwo(Activity context, ChatMessageModel2 itemModel, OneToOneChatViewModel viewmodel, LruCache<String, Bitmap> imageCache) {
        super(context, itemModel, viewmodel, imageCache);
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
