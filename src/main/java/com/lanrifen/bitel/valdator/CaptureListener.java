/*
 * Callback through which FingerprintCapture reports each frame, its status text, whether a
 * template may be built, and the result code.
 */
package com.lanrifen.bitel.valdator;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface CaptureListener {
    void updateImage(ImageView view, Bitmap bmp, String msg, boolean canTemplate, long lastCode);
}
