package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** STAND-IN for PhotoView's listener (PhotoView is not served here): a tap on the drawn photo, x and y as fractions of its width and height. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
