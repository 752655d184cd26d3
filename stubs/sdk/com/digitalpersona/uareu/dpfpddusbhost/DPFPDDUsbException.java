package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * Stand-in for the U.are.U SDK's USB host helper (not to be had here): a USB failure.
 */
public class DPFPDDUsbException extends Exception {
    public DPFPDDUsbException(String message) {
        super(message);
    }
}
