/*
 * Holds capture settings with defaults: empty strings, verbose and enabled off, and a timeout of
 * -1 seconds. Only the timeout and the two flags have setters, and the class offers no getters.
 */
package com.lanrifen.bitel.callback;

public class CaptureConfig {
    private String user = "";
    private boolean verbose = false;
    private String operation = "";
    private String deviceModel = "";
    private int timeoutSeconds = -1;
    private boolean enabled = false;

    private String serialNumber = "";
    private String outputPath = "";

    public void setTimeoutSeconds(int timeout) {
        this.timeoutSeconds = timeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
