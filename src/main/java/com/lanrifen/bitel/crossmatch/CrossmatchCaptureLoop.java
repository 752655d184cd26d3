/*
 * The status message is stored before the image check, so it changes even when a capture brings no
 * image. Each image's bytes, size, quality and bitmap are copied into shared activity fields, and
 * a CrossmatchUiRunnable redraws the view on the UI thread. Once quality is high enough, the
 * engine builds an ANSI 378 template from the same image, and the activity finishes with the
 * ALL_OK code and message.
 */
package com.lanrifen.bitel.crossmatch;

import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Capture thread that repeats Capture until closing is set or an image reaches quality 60; a
 * failure while the screen is open ends it with ERROR_CAPTURE.
 */
class CrossmatchCaptureLoop implements Runnable{

    final CrossmatchActivity activity;

    CrossmatchCaptureLoop(CrossmatchActivity crossmatchActivity)
    {
        activity = crossmatchActivity;
    }

	@Override
	public void run() {
		try {
			activity.closing = false;
			while (!activity.closing) {
                // El metodo Capture(...) puede lanzar excepciones bajo
                // algunas circunstancias
				activity.captureResult = activity.reader.Capture(Fid.Format.ANSI_381_2004, FingerprintUtil.imageProcessing, activity.readerCapabilities, -1);
                activity.statusMessage = FingerprintUtil.getResultMessage(activity.captureResult);
                Log.i("CrossmatchActivity", "mensaje===========================================================================> : " +activity.statusMessage );
				if ((activity.captureResult!=null)&&(activity.captureResult.image!=null)) {
					activity.rawImage = activity.captureResult.image.getViews()[0].getImageData();
					activity.imageWidth = activity.captureResult.image.getViews()[0].getWidth();
					activity.imageHeight = activity.captureResult.image.getViews()[0].getHeight();
                    // The quality reading goes into retryCount, and the threshold below tests that
                    // field: 59 loops again, while 60 or more ends the capture.
                    activity.retryCount = activity.captureResult.image.getViews()[0].getQuality();
					activity.fingerBitmap = FingerprintUtil.toBitmap(activity.rawImage, activity.imageWidth, activity.imageHeight);
					// The refresh is queued before the threshold test, so the accepted image is
					// also handed to the view.
					activity.runOnUiThread(new CrossmatchUiRunnable(this));

                    // Con calidad suficiente se crea la plantilla ANSI 378 y se termina
                    if (activity.retryCount >= 60) {
                        Engine engine = UareUGlobal.GetEngine();
                        Engine.PreEnrollmentFmd pref = new Engine.PreEnrollmentFmd();
                        pref.fmd = engine.CreateFmd(activity.captureResult.image, Fmd.Format.ANSI_378_2004);
                        // wsqData receives the serialized ANSI 378 template bytes from the engine,
                        // not the raw image.
                        activity.wsqData = pref.fmd.getData();
                        activity.resultCode = CrossmatchStatus.ALL_OK.getCode();
                        activity.resultMessage = CrossmatchStatus.ALL_OK.getMessage();
                        activity.finishWithResult(activity.resultCode, activity.resultMessage);
                        // Returning here ends the thread right after finishWithResult, without
                        // checking the closing flag again.
                        return;
                    }
				}
			}
		} catch (Exception e) {
            Log.w("CrossmatchActivity","error : " + e);
			// A failure after closing is set is only logged by the line above, and no result is
			// sent.
			if (!activity.closing) {
				Log.w("CrossmatchActivity","error during capture: " + e.toString());
				activity.finishWithResult(CrossmatchStatus.ERROR_CAPTURE.getCode(), CrossmatchStatus.ERROR_CAPTURE.getMessage());
			}
		}
	}

}
