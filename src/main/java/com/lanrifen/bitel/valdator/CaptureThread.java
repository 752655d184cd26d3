/*
 * Background thread that prepares the reader and runs the blocking capture loop off the UI thread.
 * JSGDActivity starts it only once USB permission is already held. It shares the activity's
 * running flag, capture object and static fpLib.
 */
package com.lanrifen.bitel.valdator;

import android.util.Log;

class CaptureThread extends Thread {
	final JSGDActivity activity;

	CaptureThread(JSGDActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.running = true;
		activity.logMessage("(b)ya tiene permisos...");
		// In practice the body runs once: the error path breaks, and running is cleared after
		// captureLoop returns or throws.
		while(this.activity.running)
		{
			this.activity.logMessage("ejecutando hilo con "+this.activity.fpLib);

			try {
				// The status text is set on the UI thread.
				activity.updateImage(activity.fingerprintView, null, "conectandose a lector....", false, -1);
				long error;
				error = this.activity.fpLib.b(0L);
				this.activity.logMessage("error opening device ... " + error);
				// Any nonzero result ends the activity with that code; e.g. 55 yields the "device
				// not connected" text.
				if (error != 0L) {
					activity.finishWithResult((int) error, CaptureErrors.getErrorMessage(error), null);
					break;
				}
				// The view and device must be set before initialize, which reads the image size
				// from fpLib and posts to the view; captureLoop then sizes its buffers from that.
				activity.capture = new FingerprintCapture(activity);
				activity.capture.setImageView(activity.fingerprintView);
				activity.capture.setDevice(activity.fpLib);
				activity.capture.initialize((short) 256);
				activity.capture.captureLoop();
			} catch (Exception e) {
				Log.e("ValdaTor USB", "error en captura", e);
				activity.finishWithResult(52, CaptureErrors.getErrorMessage(52), null);
			}
			this.activity.running=false;
		}
	}
}
