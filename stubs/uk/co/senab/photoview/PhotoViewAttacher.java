// Stand-in for PhotoView 1.x's PhotoViewAttacher (uk.co.senab.photoview, served by no registry): pinch-zoom and
// tap reporting on a plain ImageView, with only the members the app calls.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnViewTapListener tapListener;
    private boolean zoomable = true;
    private float scale = 1f;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
        }
        imageView = null;
        tapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (zoomable) {
            scaleDetector.onTouchEvent(event);
        }
        tapDetector.onTouchEvent(event);
        return true;
    }
}
