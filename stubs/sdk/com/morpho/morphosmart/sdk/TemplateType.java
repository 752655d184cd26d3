package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): called members only.
 */
public enum TemplateType {
    MORPHO_PK_COMP(0),
    MORPHO_PK_ISO_FMR(5),
    MORPHO_NO_PK_FP(255);

    private final int code;

    TemplateType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with this code, or MORPHO_NO_PK_FP for an unknown code. */
    public static TemplateType getValue(int code) {
        for (TemplateType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return MORPHO_NO_PK_FP;
    }
}
