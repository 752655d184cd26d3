/*
 * Prints each uncaught throwable's stack trace, then hands it on to the handler that was the
 * default before BioApiApplication installed this one.
 */
package com.lanrifen.bitel;

class CrashReporter implements Thread.UncaughtExceptionHandler {

    final BioApiApplication application;

    CrashReporter(BioApiApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();

        application.previousHandler.uncaughtException(t, e);
    }

}
