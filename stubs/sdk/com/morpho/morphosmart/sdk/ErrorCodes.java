package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): called members only.
 */
public class ErrorCodes {
    public static final int MORPHO_OK = 0;
    public static final int MORPHOERR_CONNECT = -3;
    public static final int MORPHOERR_TIMEOUT = -19;
    public static final int MORPHOERR_CMDE_ABORTED = -26;
    public static final int MORPHOERR_USB_PERMISSION_DENIED = -99;

    /** The text of a code this stand-in returns; internalError is not used. */
    public static String getError(int code, int internalError) {
        switch (code) {
            case MORPHO_OK:
                return "No error";
            case MORPHOERR_CONNECT:
                return "Cannot connect to the device";
            case MORPHOERR_TIMEOUT:
                return "Timeout has expired, the command was not completed";
            case MORPHOERR_CMDE_ABORTED:
                return "Command has been aborted";
            case MORPHOERR_USB_PERMISSION_DENIED:
                return "USB permission denied";
            default:
                return "Unknown error " + code;
        }
    }
}
