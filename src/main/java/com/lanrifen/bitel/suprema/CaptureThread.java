package com.lanrifen.bitel.suprema;

import android.util.Log;

import com.lanrifen.bitel.auth.BiometricHelper;

class CaptureThread extends Thread {
	final BioMiniActivity activity;

	CaptureThread(BioMiniActivity sampleActivity) {
		this.activity = sampleActivity;
	}

	/**
	 * Blocks in startCapture's loop until capturing is cleared. An exception is logged and ends
	 * the activity with 19009.
	 */
	public void run() {
		try {
			this.activity.capture = new FingerCapture(activity);
			this.activity.capture.sdk = activity.bioMini;
			this.activity.capture.imageView = this.activity.fingerImage;
			this.activity.capture.startCapture();
		} catch (Exception e) {
			Log.e("BioMini",e.getMessage(),e);
			activity.finishWithResult(19009, BiometricHelper.errorMessage(19009));
		}
		
	}
}
