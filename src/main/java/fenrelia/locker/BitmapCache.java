package fenrelia.locker;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * Cache of bitmaps, measured in kilobytes.
 * Do not use unless you know what you're doing!
 */
public class BitmapCache extends LruCache<String, Bitmap>{
    private static final String TAG = "BitmapCache";

    /**
     * Create a BitmapCache. Size is limited only by a "size" of bitmaps, not its
     * quantity.
     * @param maxSizeKb max size of the cache, in Kb
     */
    public BitmapCache(int maxSizeKb) {
        super(maxSizeKb);
        Log.i(TAG, "INIT creating a new cache of " + maxSizeKb + "Kb");
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return tool.getBitmapByteCount(bitmap) / 1024;
    }

    /**
     * Attempts to get a cached bitmap.
     *
     * @param key the bitmap key
     *
     * @return a bitmap. Could be null
     */
    public Bitmap getBitmap(@NonNull String key) {
        Bitmap retval = get(key);
        if (retval == null) {
            Log.d(TAG, "GET MISS   " + key);
        } else if (retval.isRecycled()) {
            Log.d(TAG, "GET RECYCLED " + key);
            retval = null;
        } else {
            Log.d(TAG, "GET OK     " + key);
        }

        return retval;
    }

    /**
     * Adds a bitmap to this cache
     *
     * @param key the bitmap key
     * @param bitmap a bitmap. This bitmap cannot be null.
     */
    public void putBitmap(@NonNull String key, @NonNull Bitmap bitmap) {
        // Putting a key that already exists replaces the old bitmap. The cache evicts least
        // recently used entries when the total KB exceeds maxSizeKb.
        put(key, bitmap);
        Log.d(TAG, "PUT " + tool.getBitmapByteCount(bitmap)/1024 + "kb " + key);
    }
}
