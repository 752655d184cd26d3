package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): called members only.
 */
public enum StrategyAcquisitionMode {
    MORPHO_ACQ_EXPERT_MODE
}
