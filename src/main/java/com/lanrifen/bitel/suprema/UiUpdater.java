/*
 * Applies one capture report on the UI thread, posted by the activity's onCaptureUpdate. A nonzero
 * captureError sets a failure result with that code and its ErrorMessages text, stops the capture
 * loop and finishes the activity. With error 0 it shows the prompt. When showResult is also true,
 * it builds WSQ and template data and returns them with the image, its size and the serial number,
 * or returns the failing step's code, and then finishes.
 */
package com.lanrifen.bitel.suprema;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BiometricHelper;

class UiUpdater implements Runnable{

	
	final Bitmap bitmap;
	final ImageView view;
	final String message;
	final boolean showResult;
	private final BioMiniActivity activity;
	final long captureError;

	UiUpdater(BioMiniActivity activity, Bitmap bmp, ImageView v,
			long paramLong, String paramString, boolean resultCapture) 
	
	{
		this.activity = activity;

		this.bitmap = bmp;
		this.view = v;
		this.captureError = paramLong;
		this.message = paramString;
		this.showResult = resultCapture;

	}

	public void run() {
		
		Intent data = new Intent();
		// Frames are shown whether or not they pass; a report without an image leaves the previous
		// picture in place.
		if (bitmap != null)
			view.setImageBitmap(bitmap);

		Log.i("BioMini", "captureError="+captureError);
		
		// Code 201 from the capture timeout lands here, and abortCapture ends the loop after its
		// current pass.
		if (captureError != 0){
			data.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
			data.putExtra(ApiConstants.coErrorKey, (int)captureError);
			data.putExtra(ApiConstants.deErrorKey, ErrorMessages.messageFor((int)captureError));
			activity.setResult(BioMiniActivity.RESULT_OK, data);
			
			activity.capture.abortCapture();

		}
		else 
		{
			
			activity.statusText.setText(message);

			// Returning here keeps the activity open for the next frame.
			if (!showResult)
				return;

			if (captureError == 0) {

                // WSQ runs before the template, and both must return 0 for a success result.
                int errorWSQ=activity.capture.captureWsq();
                int errorPlantilla=activity.capture.extractTemplate();

                if (errorWSQ == 0 && errorPlantilla == 0) {
                    data.putExtra(ApiConstants.responseKey, ApiConstants.codeOne);
                    data.putExtra(ApiConstants.coErrorKey, ApiConstants.okCode);
                    data.putExtra(ApiConstants.deErrorKey, "");
                    data.putExtra("height_bitmap", activity.capture.height);
                    data.putExtra("width_bitmap", activity.capture.width);
                    data.putExtra("bitmapforviewer", activity.capture.rawImage);
					data.putExtra("imagebufferwsq", activity.capture.wsqData);
					data.putExtra(ApiConstants.templateBufferKey, activity.capture.templateData);
					data.putExtra(ApiConstants.serialKey, activity.serialNumber);
                } else {
                    data.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
                    // coErrorKey carries the WSQ result, or the template's when only that step failed.
                    data.putExtra(ApiConstants.coErrorKey, errorWSQ != 0 ? errorWSQ : errorPlantilla);
                    data.putExtra(ApiConstants.deErrorKey, errorWSQ != 0 ? "Hubó un error al generar el wsq"
                            : BiometricHelper.errorMessage(errorPlantilla));
                }
            }
            else {

                data.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
                data.putExtra(ApiConstants.coErrorKey, (int)captureError);
                data.putExtra(ApiConstants.deErrorKey, "algun error");
            }



			activity.setResult(BioMiniActivity.RESULT_OK, data);

			activity.capture.capturing = false;
			
		}
		
		// Only paths that have set a result reach this line.
		activity.finish();
		

	}
	
}
