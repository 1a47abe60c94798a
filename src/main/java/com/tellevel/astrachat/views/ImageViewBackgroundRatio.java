/*
 * Image view whose height follows its drawable's aspect ratio at the measured width.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageViewBackgroundRatio extends android.support.v7.widget.AppCompatImageView {

    public ImageViewBackgroundRatio(Context context) {
        super(context);
    }

    public ImageViewBackgroundRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewBackgroundRatio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Zero intrinsic sizes fall back to normal measuring, which avoids dividing by zero.
        if (d != null && d.getIntrinsicWidth() != 0 && d.getIntrinsicHeight() != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored: a 1080 px width with a 400x300 drawable gives
            // 1080*300/400 = 810, with integer division truncating.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
