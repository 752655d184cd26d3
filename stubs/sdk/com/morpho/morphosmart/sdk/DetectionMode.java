package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): called members only.
 */
public enum DetectionMode {
    MORPHO_ENROLL_DETECT_MODE(0x01),
    MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE(0x10);

    private final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
