package fenrelia.library;

import android.animation.TimeInterpolator;

/**
 * The material "fast out, slow in" curve: the cubic bezier from (0,0) to (1,1) with control
 * points (0.4, 0) and (0.2, 1). It starts quickly and settles slowly on the end value.
 */
public class MaterialInterpolator implements TimeInterpolator {
    private static final float X1 = 0.4f;
    private static final float Y1 = 0f;
    private static final float X2 = 0.2f;
    private static final float Y2 = 1f;

    public MaterialInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        // Out-of-range input is clamped, which also keeps the search below inside [0, 1].
        if (input <= 0f)
            return 0f;
        if (input >= 1f)
            return 1f;
        // x(t) grows with t, so the t giving x(t) = input is found by halving the interval
        float low = 0f;
        float high = 1f;
        float t = input;
        // 24 halvings leave an interval of 2^-24 (about 6e-8), finer than float precision near 1.
        for (int i = 0; i < 24; i++) {
            t = (low + high) / 2f;
            if (bezier(t, X1, X2) < input)
                low = t;
            else
                high = t;
        }
        // The last midpoint is within that interval of the exact t.
        return bezier(t, Y1, Y2);
    }

    /** One coordinate of the cubic bezier with end points 0 and 1 and control points p1, p2 */
    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }
}
