package com.lorlabex.tools.imgloader.transgorm;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;

/**
 * Changes a decoded bitmap before it is set on the target. Runs on a background thread.
 * Returning null means nothing is set.
 */
public interface TransformBitmap {

    Bitmap transform(Request request, Bitmap bitmap);
}
