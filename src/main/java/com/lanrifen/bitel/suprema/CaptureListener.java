/*
 * FingerCapture reports each frame's image, prompt, success flag and error code through this
 * callback.
 */
package com.lanrifen.bitel.suprema;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface CaptureListener {
	void onCaptureUpdate(ImageView v, Bitmap bmp, String paramString, boolean paramBoolean, long captureError);
}
