package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK (not to be had here): a fingerprint template (FMD).
 */
public class Fmd {
    /** Template formats; this stand-in makes ANSI 378-2004 only. */
    public enum Format {
        ANSI_378_2004
    }

    private final byte[] data;

    Fmd(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
