/*
 * Image view that, while drawing is enabled, records each finger lift as a point in view
 * coordinates, draws every recorded point as a 20 dp stroked circle over the image and reports it
 * to a listener. Callers share the live point list through getChosenPoint and empty it with
 * clearPoints. Height is measured from the drawable's aspect ratio.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

import com.melreno.astrachat.AppResources;
import unnamed.FloatPoint;

public class PointedImageView extends ImageView {
    public interface OnPointAddedListener {
        void onPointAdded(FloatPoint point);
    }

    private Paint paint = new Paint();
    private ArrayList<FloatPoint> points = new ArrayList<>();
    private OnPointAddedListener pointAddedListener;
    private boolean drawingEnabled;
    private int pointRadius;

    public PointedImageView(Context context) {
        super(context);
        initPaint();
    }

    public PointedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PointedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6f);
        paint.setColor(getResources().getColor(AppResources.ColorRes.primary_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Radius in pixels from screen density: 20 dp is 40 px at density 2.0, truncated by the
        // cast.
        pointRadius = (int) (getResources().getDisplayMetrics().density * 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Circles are drawn after the image so they sit on top of it.
        canvas.save();
        for (FloatPoint point : points) {
            canvas.drawCircle(point.x, point.y, pointRadius, paint);
        }
        canvas.restore();
    }

    public void clearPoints() {
        points.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while disabled still claims the gesture, so it is not passed on, but no
        // point is added.
        if (!drawingEnabled) {
            return true;
        }
        float mX = event.getX();
        float mY = event.getY();
        float evX = event.getX();
        float evY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Only the lift adds a point, at the spot where the finger left the screen; down and
            // move are ignored.
            case MotionEvent.ACTION_UP:
                FloatPoint pt = new FloatPoint(mX, mY);
                addPoint(pt);
                if (pointAddedListener != null) {
                    pointAddedListener.onPointAdded(pt);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void addPoint(FloatPoint pt) {
        points.add(pt);
        invalidate();
    }

    /**
     * Returns the live list, not a copy; changes made by the caller show on the next redraw.
     */
    public ArrayList<FloatPoint> getChosenPoint() {
        return points;
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
    }

    public void setListener(OnPointAddedListener listener) {
        pointAddedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is rounded up: width 1000 and a 300x200 drawable give 666.67, measured as
            // 667.
            float ratioWidth = (float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            int height = (int) Math.ceil(ratioWidth);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int[] location = new int[2];
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Refreshes the view's on-screen position each time window focus changes.
        getLocationOnScreen(location);
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
