package com.lanrifen.bitel.crossmatch;

/**
 * Runnable que abre el lector a través de la tarea asociada.
 */
class CaptureRunnable implements Runnable {
    final CaptureTask task;

    CaptureRunnable(CaptureTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Opening is delegated to the owner the task was created for.
        task.owner.openReader();
    }
}
