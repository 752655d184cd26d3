/*
 * Runnable posted to the UI thread by JSGDActivity.updateImage. It shows the frame, then either
 * finishes the activity on timeout code 54, or updates the status text and, when a template may be
 * built, hands off to TemplateThread with a fresh result intent.
 */
package com.lanrifen.bitel.valdator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanrifen.bitel.auth.ApiConstants;

class ImageUpdater implements Runnable {
	final Bitmap bitmap;
	final ImageView view;
	final long code;
	final String message;
	final boolean launchTemplate;
	final JSGDActivity activity;

	ImageUpdater(JSGDActivity activity, Bitmap bitmap, ImageView view, long code, String message, boolean launchTemplate) {
		this.activity=activity;
		this.bitmap = bitmap;
		this.view = view;
		this.code = code;
		this.message=message;
		this.launchTemplate=launchTemplate;
	}

	public void run() {
		Intent returnIntent = new Intent();
		// A null bitmap, as sent for failed reads, keeps the previous image on screen.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
		// On timeout, a failure result with the code-54 message is returned and the capture loop
		// is stopped before finishing.
		if (code == 54) {
			returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
			returnIntent.putExtra(ApiConstants.coErrorKey, (int)code);
			returnIntent.putExtra(ApiConstants.deErrorKey,  CaptureErrors.getErrorMessage(code));
			activity.setResult(Activity.RESULT_OK, returnIntent);
			activity.capture.capturing = false;
			activity.finish();
		} else {
			activity.statusText.setText(message);
			// Template building runs off the UI thread, and TemplateThread finishes the activity
			// itself.
			if (launchTemplate) {
				new TemplateThread(this, returnIntent).start();
			}
		}
	}
}
