/*
 * Runs on a worker thread, capturing fingerprint images from the activity's reader until the
 * activity's closing flag is set. Each image becomes a bitmap and status message on the activity,
 * and a CaptureUpdateTask is queued on the UI thread to redraw the view. A failure while not
 * closing clears the device name and leaves through onBackPressed.
 */
package com.lanrifen.bitel.crossmatch;

import android.util.Log;

import com.digitalpersona.uareu.Fid;

class CaptureLoop implements Runnable{

    final CrossmatchActivity activity;

    CaptureLoop(CrossmatchActivity activity)
    {
        this.activity = activity;
    }

	@Override
	public void run() {
		try {
			activity.closing = false;
			while (!activity.closing) {
                // El metodo Capture(...) puede lanzar excepciones bajo
                // algunas circunstancias
				activity.captureResult = activity.reader.Capture(Fid.Format.ANSI_381_2004, FingerprintUtil.imageProcessing, activity.readerCapabilities, -1);
				if ((activity.captureResult!=null)&&(activity.captureResult.image!=null)) {
					activity.fingerBitmap = FingerprintUtil.toBitmap(activity.captureResult.image.getViews()[0].getImageData(), activity.captureResult.image.getViews()[0].getWidth(), activity.captureResult.image.getViews()[0].getHeight());
					activity.statusMessage = FingerprintUtil.getResultMessage(activity.captureResult);
					activity.runOnUiThread(new CaptureUpdateTask(this));
				}
			}
		} catch (Exception e) {
			// When closing is already set, the exception is dropped without logging or navigation.
			if (!activity.closing) {
				Log.w("UareUSampleJava","error during capture: " + e.toString());
				activity.deviceName="";
                activity.onBackPressed();
			}
		}
	}

}
