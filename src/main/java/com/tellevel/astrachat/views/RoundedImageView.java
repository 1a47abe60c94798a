package com.tellevel.astrachat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** An image view showing its bitmap as a circle, with an optional badge (presence) at the bottom right. */
public class RoundedImageView extends AppCompatImageView {
    private Bitmap source;
    private Bitmap badge;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        source = bm;
        super.setImageBitmap(bm == null ? null : createRoundedBadgedBitmap(bm, badge, 0));
    }

    public void setBadge(Bitmap badge) {
        this.badge = badge;
        if (source != null) {
            super.setImageBitmap(createRoundedBadgedBitmap(source, badge, 0));
        }
    }

    public static Bitmap createRoundedBadgedBitmap(Bitmap src, Bitmap badge, int mode) {
        return createRoundedBadgedBitmap(src.getWidth(), src.getHeight(), src, badge, mode);
    }

    /** Draws src scaled to width x height clipped to a circle; badge goes in the bottom-right quarter. */
    public static Bitmap createRoundedBadgedBitmap(int width, int height, Bitmap src, Bitmap badge, int mode) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Bitmap scaled = (src.getWidth() == width && src.getHeight() == height) ? src : Bitmap.createScaledBitmap(src, width, height, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        if (badge != null) {
            RectF dst = new RectF(width * 0.65f, height * 0.65f, width, height);
            canvas.drawBitmap(badge, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        return out;
    }
}
