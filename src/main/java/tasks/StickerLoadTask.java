package tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import app.chat.holders.StickerViewHolder;
import app.emoticon.EmoticonManager;
import unnamed.DrawableSticker;
import unnamed.Sticker;
import unnamed.StickerCatalog;

/**
 * Renders a catalog sticker off the main thread and shows it in its chat row if the row still shows the same item.
 */
public class StickerLoadTask extends AsyncTask<Void, Void, Drawable> {
    private final StickerCatalog catalog;
    private final String uri;
    private final StickerViewHolder holder;
    private final long itemId;

    public StickerLoadTask(StickerCatalog catalog, String uri, StickerViewHolder holder, long itemId) {
        this.catalog = catalog;
        this.uri = uri;
        this.holder = holder;
        this.itemId = itemId;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        Sticker sticker = catalog.getSticker(uri);
        if (sticker instanceof DrawableSticker) {
            return ((DrawableSticker) sticker).getDrawable(EmoticonManager.maxSize * 2);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        synchronized (holder) {
            if (holder.lastUpdated != itemId) {
                return;
            }
        }
        holder.progressBar.setVisibility(View.GONE);
        if (drawable != null) {
            holder.stickerView.setImageDrawable(drawable);
        }
    }
}
