/*
 * Installs CrashReporter as the default uncaught exception handler; field initializers run before
 * the constructor body, so previousHandler keeps the earlier default.
 */
package com.lanrifen.bitel;

import android.app.Application;

public class BioApiApplication extends Application {

    private Thread.UncaughtExceptionHandler crashHandler = new CrashReporter(this);
    Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public BioApiApplication() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

}
