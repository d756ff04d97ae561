// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.math.MathUtils (library not served by any
// registry); holds only what this project calls.
package com.raizlabs.coreutils.math;

public class MathUtils {

    /**
     * Linear interpolation: amount 0 gives start, 1 gives end, 0.5 the midpoint.
     */
    public static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }
}
