package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** STAND-IN for PhotoView's listener (PhotoView is not served here): a tap beside the drawn photo. */
public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
