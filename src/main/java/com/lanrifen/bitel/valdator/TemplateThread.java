/*
 * Background thread started by ImageUpdater once a frame passes the coverage, centering and
 * quality checks. It builds a WSQ image and a template from the capture's imageBuffer, fills the
 * result intent with them or with an error, and finishes the activity. It reads width, height,
 * serialNumber, template and imageBuffer from the activity's FingerprintCapture, so that object
 * must be initialized and hold the accepted frame.
 */
package com.lanrifen.bitel.valdator;

import android.app.Activity;
import android.content.Intent;

import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.LoginUtils;

class TemplateThread extends Thread {
    final ImageUpdater updater;
    final Intent resultIntent;

    TemplateThread(ImageUpdater updater, Intent returnIntent) {
        this.updater = updater;
        this.resultIntent = returnIntent;
    }

    public void run() {
        byte[] wsqBuffer;
        // A nonzero code returns a generic error that carries that code.
        if (updater.code == 0) {
            // The WSQ data is computed first but reaches the intent only if template creation
            // succeeds.
            wsqBuffer = LoginUtils.toWsq(updater.activity.capture.imageBuffer,updater.activity.capture.width,updater.activity.capture.height,0.75f,8,500);
            // The template is written into the buffer sized in FingerprintCapture.initialize; 0
            // means success.
            long error = JSGDActivity.fpLib.CreateTemplate(null, updater.activity.capture.imageBuffer, updater.activity.capture.template);
            if (error == 0) {
                // On success the intent carries the template, the WSQ data, and the raw frame with
                // its size, plus codeOne, okCode and the reader serial number.
                resultIntent.putExtra(ApiConstants.templateBufferKey, updater.activity.capture.template);
                resultIntent.putExtra("imagebufferwsq",wsqBuffer);
                resultIntent.putExtra("height_bitmap",updater.activity.capture.height);
                resultIntent.putExtra("width_bitmap",updater.activity.capture.width);
                resultIntent.putExtra("bitmapforviewer",updater.activity.capture.imageBuffer);
                resultIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeOne);
                resultIntent.putExtra(ApiConstants.coErrorKey, ApiConstants.okCode);
                resultIntent.putExtra(ApiConstants.deErrorKey, "");
                resultIntent.putExtra(ApiConstants.serialKey, updater.activity.capture.serialNumber);
            } else {
                resultIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
                // On template failure, the library's error code is returned with a fixed message.
                resultIntent.putExtra(ApiConstants.coErrorKey, (int) error);
                resultIntent.putExtra(ApiConstants.deErrorKey, "Hubó un error al generar el template ANSI");
            }
        } else {
            resultIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
            resultIntent.putExtra(ApiConstants.coErrorKey, (int) updater.code);
            resultIntent.putExtra(ApiConstants.deErrorKey, "algun error");

        }
        // Success and failure both use RESULT_OK; the loop is stopped before the activity
        // finishes.
        updater.activity.setResult(Activity.RESULT_OK, resultIntent);
        updater.activity.capture.capturing = false;
        updater.activity.finish();
    }
}
