package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK (not to be had here): an SDK failure with its code.
 */
public class UareUException extends Exception {
    private final int code;

    public UareUException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
