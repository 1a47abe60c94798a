package rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.ui.helpers.AvatarCache;

/**
 * Draws a text avatar: the initials, centred in white on the entry's colour.
 */
public class AvatarRenderer {

    private com.tellevel.astrachat.android.os.AndroidDisplayDensity density;

    public AvatarRenderer() {
    }

    /** A renderer for the screen's density (EditProfileViewActivity encodes the new avatar with it). */
    public AvatarRenderer(com.tellevel.astrachat.android.os.AndroidDisplayDensity density) {
        this.density = density;
    }

    /** The pixels on this renderer's screen of a length in density-independent pixels. */
    public int toPixels(int dp) {
        return Math.round(dp * density.getScale());
    }

    /** Whether an image is too big (over 400 KB) to pass in an Intent extra. */
    public static boolean isTooLarge(byte[] image) {
        return image != null && image.length > 400 * 1024;
    }

    public static Bitmap renderAvatar(AvatarCache.Entry entry, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(entry.color);
        String text = entry.text == null ? "" : entry.text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.min(width, height) * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, width / 2f, height / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
