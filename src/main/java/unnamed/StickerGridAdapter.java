/*
 * Grid adapter that shows a fixed array of stickers as StickerImageView cells, passing clicks to
 * the given listener. The constructor warms each drawable sticker at EmoticonManager.maxSize, and
 * getView binds the sticker at each position into a reused or new cell.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.emoticon.EmoticonManager;
import com.tellevel.astrachat.views.chat.StickerImageView;

/**
 * Sticker grid adapter.
 */
public class StickerGridAdapter extends BaseAdapter {
    private Context context;
    private StickerImageView.OnStickerClickListener listener;
    private Sticker[] stickers;

    public StickerGridAdapter(Context context, Sticker[] stickers, StickerImageView.OnStickerClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.stickers = stickers;
        // Pre-render the drawables at the default size
        for (Sticker sticker : stickers) {
            // Only DrawableSticker items are warmed, but getView casts every item to
            // DrawableSticker, so the array must hold only those.
            if (sticker instanceof DrawableSticker) {
                ((DrawableSticker) sticker).getDrawable(EmoticonManager.maxSize);
            }
        }
    }

    @Override
    public int getCount() {
        return stickers.length;
    }

    @Override
    public Object getItem(int position) {
        return stickers[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, which stays stable because the array never changes after
        // construction.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the grid recycles a cell, so only the sticker is rebound.
        if (convertView == null) {
            convertView = new StickerImageView(context, listener);
        }
        ((StickerImageView) convertView).setSticker((DrawableSticker)stickers[position]);
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
