/*
 * Queued on the UI thread by CrossmatchCaptureLoop to call refreshView on that loop's activity.
 */
package com.lanrifen.bitel.crossmatch;

class CrossmatchUiRunnable implements Runnable {
    final CrossmatchCaptureLoop parent;

    CrossmatchUiRunnable(CrossmatchCaptureLoop captureLoop) {
        parent = captureLoop;
    }

    @Override
    public void run() {
        parent.activity.refreshView();
    }
}
