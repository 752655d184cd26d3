/*
 * Queued on the UI thread by CaptureLoop to call refreshView on that loop's activity.
 */
package com.lanrifen.bitel.crossmatch;

class CaptureUpdateTask implements Runnable {
    final CaptureLoop parent;

    CaptureUpdateTask(CaptureLoop captureLoop) {
        parent = captureLoop;
    }

    @Override
    public void run() {
        parent.activity.refreshView();
    }
}
