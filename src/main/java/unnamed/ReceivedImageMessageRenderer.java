/*
 * Image renderer that createImageRenderer builds for invalid picture models; it reports view type
 * 3 and uses the shared image binding unchanged.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ReceivedImageMessageRenderer extends ImageMessageRenderer {
    protected ReceivedImageMessageRenderer(Activity context, ChatMessageModel2 message,
                                           OneToOneChatViewModel session, LruCache<String, Bitmap> thumbnailCache) {
        super(context, message, session, thumbnailCache);
    }

    @Override
    public int getViewType() {
        return 3;
    }
}
