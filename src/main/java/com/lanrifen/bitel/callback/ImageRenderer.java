/*
 * Callback that draws a bitmap, with a message and flags, into a given ImageView.
 */
package com.lanrifen.bitel.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageRenderer {
    void render(ImageView imageArea, Bitmap bitmap, String message, boolean isEmpty, int number);
}
