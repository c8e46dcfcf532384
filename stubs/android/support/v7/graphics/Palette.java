// Stand-in for Palette of the Android Support Library (palette-v7): only generate(Bitmap, int),
// from(Bitmap).generate() and getVibrantColor(int). The vibrant colour is worked out from the
// pixels: they are bucketed by quantised colour, and the most populous bucket whose HSL
// saturation is at least 0.35 and lightness within 0.3..0.7 gives its average colour.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public final class Palette {
    /** About this many pixels are sampled, evenly spread over the bitmap. */
    private static final int SAMPLED_PIXELS = 12544;
    /** Bits kept per channel when bucketing. */
    private static final int QUANTIZE_BITS = 4;
    private static final float MIN_VIBRANT_SATURATION = 0.35f;
    private static final float MIN_VIBRANT_LIGHTNESS = 0.3f;
    private static final float MAX_VIBRANT_LIGHTNESS = 0.7f;

    private final Integer mVibrantColor;

    private Palette(Integer vibrantColor) {
        mVibrantColor = vibrantColor;
    }

    /**
     * Generates the palette of the bitmap.
     *
     * @param numColors the palette size of the real library; here every bucket is a candidate.
     */
    public static Palette generate(Bitmap bitmap, int numColors) {
        return new Palette(findVibrantColor(bitmap));
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /**
     * Returns the vibrant colour of the bitmap, or defaultColor if it has none.
     */
    public int getVibrantColor(int defaultColor) {
        return mVibrantColor != null ? mVibrantColor : defaultColor;
    }

    private static Integer findVibrantColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // This samples every step-th pixel rather than scaling the bitmap as the library does. For
        // example, a 1000×1000 bitmap gives step 8 and 15625 samples.
        int step = Math.max(1, (int) Math.sqrt((double) width * height / SAMPLED_PIXELS));

        // bucket -> {population, red sum, green sum, blue sum}
        Map<Integer, long[]> buckets = new HashMap<>();
        int shift = 8 - QUANTIZE_BITS;
        int[] row = new int[width];
        for (int y = 0; y < height; y += step) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                int pixel = row[x];
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int key = ((red >> shift) << (2 * QUANTIZE_BITS)) | ((green >> shift) << QUANTIZE_BITS) | (blue >> shift);
                long[] bucket = buckets.get(key);
                if (bucket == null) {
                    bucket = new long[4];
                    buckets.put(key, bucket);
                }
                bucket[0]++;
                bucket[1] += red;
                bucket[2] += green;
                bucket[3] += blue;
            }
        }

        long bestPopulation = 0;
        Integer vibrantColor = null;
        for (long[] bucket : buckets.values()) {
            // Population alone ranks buckets here, whereas the library also weighs closeness to
            // its target saturation and lightness.
            if (bucket[0] <= bestPopulation) {
                continue;
            }
            int color = Color.rgb((int) (bucket[1] / bucket[0]), (int) (bucket[2] / bucket[0]), (int) (bucket[3] / bucket[0]));
            float[] sl = saturationAndLightness(color);
            if (sl[0] >= MIN_VIBRANT_SATURATION && sl[1] >= MIN_VIBRANT_LIGHTNESS && sl[1] <= MAX_VIBRANT_LIGHTNESS) {
                bestPopulation = bucket[0];
                vibrantColor = color;
            }
        }
        return vibrantColor;
    }

    /**
     * Returns {saturation, lightness} of the colour in HSL, each 0..1.
     */
    private static float[] saturationAndLightness(int color) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f;
        float s = max == min ? 0f : (max - min) / (1f - Math.abs(2f * l - 1f));
        return new float[]{s, l};
    }

    public static final class Builder {
        private final Bitmap mBitmap;

        private Builder(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Palette generate() {
            return new Palette(findVibrantColor(mBitmap));
        }
    }
}
