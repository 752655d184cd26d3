/*
 * Holds an EnrollmentCaptureCallback and, when run, calls updateView on that callback's activity
 * field.
 */
package com.lanrifen.bitel.crossmatch;

class EnrollmentUpdateRunnable implements Runnable {
    final EnrollmentActivity.EnrollmentCaptureCallback callback;

    EnrollmentUpdateRunnable(EnrollmentActivity.EnrollmentCaptureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.updateView();
    }
    
}
