/*
 * Small replacement for the photo view library in com.github.chrisbanes.photoview, written from
 * this app's callers, since no package registry serves it.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told of a tap on the shown image.
 */
public interface OnPhotoTapListener {

    /**
     * x and y are the tap's place across the image, from 0 (left, top) to 1 (right, bottom).
     */
    void onPhotoTap(ImageView view, float x, float y);
}
