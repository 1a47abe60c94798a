package drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Composes a group chat avatar from 2-4 participant avatars: two halves, or one half and two quarters, or four quarters. */
public class GroupAvatarDrawableBuilder {
    private final Resources resources;

    public GroupAvatarDrawableBuilder(Resources resources) {
        this.resources = resources;
    }

    public Drawable compose(Bitmap... avatars) {
        return new TiledDrawable(avatars);
    }

    private static class TiledDrawable extends Drawable {
        private final Bitmap[] tiles;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        TiledDrawable(Bitmap[] tiles) {
            this.tiles = tiles;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int midX = b.left + b.width() / 2;
            int midY = b.top + b.height() / 2;
            Rect[] slots;
            if (tiles.length == 2) {
                slots = new Rect[]{new Rect(b.left, b.top, midX, b.bottom), new Rect(midX, b.top, b.right, b.bottom)};
            } else if (tiles.length == 3) {
                slots = new Rect[]{new Rect(b.left, b.top, midX, b.bottom), new Rect(midX, b.top, b.right, midY), new Rect(midX, midY, b.right, b.bottom)};
            } else {
                slots = new Rect[]{new Rect(b.left, b.top, midX, midY), new Rect(midX, b.top, b.right, midY),
                        new Rect(b.left, midY, midX, b.bottom), new Rect(midX, midY, b.right, b.bottom)};
            }
            for (int i = 0; i < slots.length && i < tiles.length; i++) {
                Bitmap t = tiles[i];
                Rect dst = slots[i];
                // centre-crop the tile to the slot's aspect ratio
                float scale = Math.max(dst.width() / (float) t.getWidth(), dst.height() / (float) t.getHeight());
                int w = (int) (dst.width() / scale), h = (int) (dst.height() / scale);
                int x = (t.getWidth() - w) / 2, y = (t.getHeight() - h) / 2;
                canvas.drawBitmap(t, new Rect(x, y, x + w, y + h), dst, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
