package com.drateria.sdk.model.help;

/**
 * Clamping of fractions.
 */
public class Clamp {

    /**
     * Clamps a fraction to [0, 1]. NaN is returned as NaN.
     */
    public static float fraClamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
