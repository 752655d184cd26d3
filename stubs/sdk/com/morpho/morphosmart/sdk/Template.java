package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): called members only.
 */
public class Template {
    private final byte[] data;

    Template(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
