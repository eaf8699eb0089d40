package com.tallevel.voicechanger.util;

public class Interpolator {
    /**
     * Maps value linearly from the range [fromMin, fromMax] to [toMin, toMax]; values outside the
     * first range are extrapolated.
     */
    public static float interpolate(float value, float fromMin, float fromMax, float toMin, float toMax) {
        // Example: 5 from [0, 10] to [100, 200] gives 150. Equal fromMin and fromMax give infinity
        // or NaN, not an exception.
        return toMin + (value - fromMin) * (toMax - toMin) / (fromMax - fromMin);
    }
}
