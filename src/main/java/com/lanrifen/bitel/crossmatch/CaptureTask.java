/*
 * Ties a capture job to the CrossmatchActivity that owns it, fixed when the task is built.
 */
package com.lanrifen.bitel.crossmatch;

/**
 * Holds the activity whose reader CaptureRunnable opens.
 */
class CaptureTask {
    final CrossmatchActivity owner;

    CaptureTask(CrossmatchActivity owner) {
        this.owner = owner;
    }
}
