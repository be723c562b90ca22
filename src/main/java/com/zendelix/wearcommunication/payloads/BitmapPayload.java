/*
 * Holds an image as PNG bytes for sending. The Bitmap constructor compresses, the byte constructor
 * keeps received bytes as they are, and getBitmap decodes them again.
 */
package com.zendelix.wearcommunication.payloads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * An image payload (map tiles), sent as PNG
 */
public class BitmapPayload implements IWearPayload {
    private static final long serialVersionUID = 1L;

    private final byte[] mPng;

    public BitmapPayload(Bitmap bitmap) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        mPng = out.toByteArray();
    }

    public BitmapPayload(byte[] png) {

        mPng = png;
    }

    public Bitmap getBitmap() {

        // The result is also null when the bytes are not a decodable image.
        return mPng == null ? null : BitmapFactory.decodeByteArray(mPng, 0, mPng.length);
    }

    @Override
    public byte[] getByteArray() {

        return mPng;
    }
}
