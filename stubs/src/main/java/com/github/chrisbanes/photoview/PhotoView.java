/*
 * Small replacement for the photo view library in com.github.chrisbanes.photoview, written from
 * this app's callers, since no package registry serves it.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that reports taps on its image, placed relative to the image.
 */
public class PhotoView extends ImageView {
    private OnPhotoTapListener photoTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tapped(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN
                || super.onTouchEvent(event);
    }

    /**
     * Calls the listener when the tap falls on the image as drawn (the whole view when there is
     * no image of known size).
     */
    private boolean tapped(float x, float y) {
        Drawable drawable = getDrawable();
        RectF shown = new RectF(0, 0, getWidth(), getHeight());
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            shown.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
        }
        if (photoTapListener == null || shown.isEmpty() || !shown.contains(x, y)) {
            return false;
        }
        photoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(),
                (y - shown.top) / shown.height());
        return true;
    }
}
