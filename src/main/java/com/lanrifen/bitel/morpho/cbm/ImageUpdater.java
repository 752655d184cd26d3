/*
 * Turns one sensor result into the activity's outcome on the UI thread. ProcessBioActivity.render
 * wraps each result in an instance and posts it. run then shows the bitmap and picks a branch from
 * resultCode and the activity's verifying and capturing flags. Codes -19 and -26 are checked
 * first, so they end the activity in either mode. A finishing branch fills a result Intent, sets
 * RESULT_OK, interrupts the static sensor's capture thread and calls finish. A branch that does
 * not finish only writes text into messageView. Image and template data are read from
 * activity.fingerprintSensor, not from these fields.
 */
package com.lanrifen.bitel.morpho.cbm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.morpho.morphosmart.sdk.ErrorCodes;
import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.auth.LoginUtils;

class ImageUpdater implements Runnable {
    final ProcessBioActivity activity;
    final ImageView imageView;
    final Bitmap bitmap;
    final int resultCode;
    final boolean success;
    final String text;

    ImageUpdater(ProcessBioActivity captureActivity, ImageView
                 imageView, Bitmap bitmap, int code, boolean success, String message){
        activity = captureActivity;
        this.imageView = imageView;
        this.bitmap = bitmap;
        resultCode = code;
        this.success = success;
        text = message;
    }
    @Override
    public void run() {
        Intent returnIntent = new Intent();
        // A null imageView skips only the image update; the result handling below still runs.
        if( imageView != null) {
            imageView.setImageBitmap(bitmap);
        }

        // -19 is the capture timeout; -19 and -26 end the activity with the matching error message
        if (resultCode == -19) {
            Log.i("ProcessBioActivity", "updateImageView.MORPHOERR_TIMEOUT");
            returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
            returnIntent.putExtra(ApiConstants.coErrorKey, resultCode);
            returnIntent.putExtra(ApiConstants.deErrorKey, BiometricHelper.errorMessage(resultCode));
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.fingerprintSensor.captureThread.interrupt();
            activity.finish();
        } else if (resultCode == -26) {
            returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
            returnIntent.putExtra(ApiConstants.coErrorKey, resultCode);
            returnIntent.putExtra(ApiConstants.deErrorKey, BiometricHelper.errorMessage(resultCode));
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.fingerprintSensor.captureThread.interrupt();
            activity.finish();
        } else if (activity.verifying) {
            if (success) {
                // A successful verify maps resultCode 0 to response codeOne with bio code 70006,
                // and -8 to codeTwo with 70007. Both keep coErrorKey at okCode. Any other code
                // ends at once with codeZero and the SDK's text for that code.
                if (resultCode == 0) {
                    returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeOne);
                    returnIntent.putExtra(ApiConstants.coErrorKey, ApiConstants.okCode);
                    returnIntent.putExtra(ApiConstants.deErrorKey, "");
                    returnIntent.putExtra(ApiConstants.coErrorBioKey, ApiConstants.code70006);
                }else if (resultCode == -8) {
                    returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeTwo);
                    returnIntent.putExtra(ApiConstants.coErrorKey, ApiConstants.okCode);
                    returnIntent.putExtra(ApiConstants.deErrorKey, "");
                    returnIntent.putExtra(ApiConstants.coErrorBioKey, ApiConstants.code70007);
                } else {
                    returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
                    returnIntent.putExtra(ApiConstants.coErrorKey, resultCode);
                    returnIntent.putExtra(ApiConstants.deErrorKey, ErrorCodes.getError(resultCode, -1));
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.fingerprintSensor.captureThread.interrupt();
                    activity.finish();
                    // Returning here skips the image extras below, so an error result carries no
                    // image data.
                    return;
                }
                // Both accepted verify outcomes share this tail, which adds the sensor's image
                // size and bytes before finishing.
                returnIntent.putExtra(ApiConstants.deErrorBioKey, "");
                returnIntent.putExtra("height_bitmap", activity.fingerprintSensor.imageHeight);
                returnIntent.putExtra("width_bitmap", activity.fingerprintSensor.getImageWidth());
                returnIntent.putExtra("bitmapforviewer", activity.fingerprintSensor.imageBytes);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.fingerprintSensor.captureThread.interrupt();
                activity.finish();
            } else {
                // An unsuccessful verify does not finish. The activity stays open with the text
                // shown, and the capture thread is not interrupted.
                Log.i("ProcessBioActivity", "no complete updateImageView.verify.message="+text);
                activity.messageView.setText(text);
            }
        } else if (activity.capturing) {
            if (success) {
                if( resultCode == 0) {
                    // Only a capture with resultCode 0 returns data: the template, a WSQ encoding
                    // of the display bytes, the raw image with its size, and the sensor name
                    // recorded by connectMorpho.
                    byte[] wsqBuffer = LoginUtils.toWsq(activity.fingerprintSensor.displayBytes,  256, 394, 0.75f, 8, 500);
                    returnIntent.putExtra(ApiConstants.templateBufferKey, activity.fingerprintSensor.templateData);
                    returnIntent.putExtra("imagebufferwsq", wsqBuffer);
                    returnIntent.putExtra("height_bitmap", activity.fingerprintSensor.imageHeight);
                    returnIntent.putExtra("width_bitmap", activity.fingerprintSensor.getImageWidth());
                    returnIntent.putExtra("bitmapforviewer", activity.fingerprintSensor.imageBytes);
                    returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeOne);
                    returnIntent.putExtra(ApiConstants.coErrorKey, ApiConstants.okCode);
                    returnIntent.putExtra(ApiConstants.deErrorKey, "");
                    returnIntent.putExtra(ApiConstants.serialKey, activity.sensorName);

                } else {
                    // A success flag with a non-zero code still finishes, but as an error carrying
                    // the SDK's text for that code.
                    returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
                    returnIntent.putExtra(ApiConstants.coErrorKey, resultCode);
                    returnIntent.putExtra(ApiConstants.deErrorKey, ErrorCodes.getError(resultCode, -1));
                }
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.fingerprintSensor.captureThread.interrupt();
                activity.finish();
            }
            // This runs after the success branch too, so the message is set even after finish was
            // called. With success false it is the branch's only effect.
            Log.i("ProcessBioActivity", "no complete updateImageView.capture.message="+text);
            activity.messageView.setText(text);
        }
    }
}
