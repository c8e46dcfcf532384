/*
 * Builds and shows the lock screen background. The constructor reads the stored background mode.
 * In transparent mode it registers a receiver whose background and foreground broadcasts call
 * lightOff and lightOn, and these play one shared ValueAnimator between the overlay colour and the
 * light-off colour on the view given to setBackgroundView. In other modes load starts an AsyncTask
 * whose worker calls loadWallpaper. That crops the source picture into portrait and landscape
 * bitmaps through prepareWallpaper, keeps them as files and in the shared BitmapCache, and the
 * result is applied by setWallpaper on the UI thread. The view must be set before any animation or
 * load result paints it, and onDestroy cancels the task and unregisters the receiver.
 */
package fenrelia.locker;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import fenrelia.library.MaterialInterpolator;
import fenrelia.library.tool;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.io.File;

/**
 * Wallpaper loading and manipulation.
 */
public class WallpaperHelper {
    private static final String TAG = "WallpaperHelper";
    /**
     * Application-wide cache from LockscreenContext, keyed by the absolute file path of each
     * prepared background, so the portrait and landscape bitmaps each have their own entry.
     */
    protected final BitmapCache mBitmapCache;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask loadWallpaperAsync;
    /**
     * Null until setBackgroundView is called; every paint in this class goes through it.
     */
    private View backgroundView;
    /**
     * Animator end value: the colour shown while the light is off.
     */
    private int lightOffColor = Color.BLACK;
    /**
     * Animator start value, and the colour setBackgroundView paints in transparent mode.
     */
    private int transparentOverlayColor = 0x88000000;
    /**
     * One animator shared by lightOff (played forward) and lightOn (reversed). It is null unless
     * the mode is transparent and initAnimator ran on Honeycomb or later.
     */
    private ValueAnimator lightOnAnimator;
    /**
     * True while the overlay is showing; lightOn and lightOff each act only when this flag says
     * the state will change.
     */
    private boolean lightOn;
    private boolean screenOn;
    /**
     * Compared with the LockPreferences constants to choose between transparent handling and
     * bitmap loading.
     */
    protected int currentMode;

    public WallpaperHelper(@NonNull Context ctx) {
        mContext = ctx;
        // Handler on the constructing thread's looper; lightOn posts its delayed animation through
        // it.
        mHandler = new Handler();

        // Load mode and checks preconditions
        final int defaultMode = ctx.getResources().getInteger(R.integer.defaultWallpaperMode);
        // Falls back to the resource default when the preference has never been written.
        currentMode = Pref.getInt(mContext, "LockscreenBackground", defaultMode);
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            // The animator exists only in transparent mode, which is why lightOn and lightOff
            // check the mode first.
            initAnimator();

            // Transparent mode needs the build to allow a transparent wallpaper; otherwise the
            // stored mode is reset so later runs do not try it again.
            if (mContext.getResources().getBoolean(R.bool.transparentWallpaper)) {
                IntentFilter launchReceiverFilter = new IntentFilter("fenrelia.locker.LaunchActivity.BACKGROUND");
                launchReceiverFilter.addAction("fenrelia.locker.LaunchActivity.FOREGROUND");
                // This stays registered until onDestroy, which unregisters under the same
                // transparent-mode check.
                mContext.registerReceiver(launchActivityBr, launchReceiverFilter);
                // Starts with the overlay showing, which matches what setBackgroundView paints, so
                // the first BACKGROUND broadcast can run lightOff.
                lightOn = true;
                screenOn = tool.isScreenOn(mContext);
            } else {
                // This is not supported. Fallback to default wallpaper.
                currentMode = defaultMode;
                Pref.setInt(mContext, "LockscreenBackground", defaultMode);
            }

        }
        // Taken from the application context, so the bitmaps that the static prepareWallpaper
        // caches are the ones found here.
        mBitmapCache = ((LockscreenContext) mContext.getApplicationContext()).getBitmapCache();
    }

    /**
     * Hides the views that should be hidden when the LaunchActivity has been launched
     */
    private final BroadcastReceiver launchActivityBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action matches no case and is ignored.
            switch (intent.getAction()) {
                case "fenrelia.locker.LaunchActivity.BACKGROUND":
                    // BACKGROUND fades to the light-off colour, then asks the system to close
                    // dialogs such as the notification shade.
                    lightOff();
                    // Closes the Notification bar
                    mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
                case "fenrelia.locker.LaunchActivity.FOREGROUND":
                    lightOn();
                    break;
            }
        }
    };

    /**
     * Crops fullSize about its centre to the screen's aspect ratio twice, once portrait and once
     * landscape. It scales each crop to the real screen size, tints it with overlaycolor, writes
     * it to the app files and puts it in the BitmapCache under its file path. It returns false on
     * the first Exception or OutOfMemoryError; a landscape failure leaves the portrait file, cache
     * entry and prefs already stored. The work blocks, and loadWallpaper calls it from the worker
     * thread.
     */
    @Deprecated
    public static boolean prepareWallpaper(Context context, Bitmap fullSize, int overlaycolor) {
        long time = System.currentTimeMillis();
        final BitmapCache cache = ((LockscreenContext) context.getApplicationContext()).getBitmapCache();
        final tool.SimpleDisplayMetric metric = new tool.SimpleDisplayMetric(context);
        Log.d(TAG, "prepareWallpaper started");

        // Compute and save portrait background
        String path;
        try {
            // w and h give the portrait size whatever the current orientation. For a 1920x1080
            // real display, w=1080, h=1920 and ratio=0.5625.
            int w = Math.min(metric.realWidth, metric.realHeight);
            int h = Math.max(metric.realHeight, metric.realWidth);
            float ratio = (float) w / h;
            Log.d(TAG, "Cropping wallpaper " + w + "/" + h + " ratio: " + ratio);
            Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);


            Canvas cc = new Canvas(resized);

            // Finds the largest source area with the target ratio: full height with width
            // height*ratio, or full width with height width/ratio if the first is too wide.
            // Example: a 2000x1500 source gives sw=843, sh=1500; a 600x1500 source gives 843>600,
            // so sw=600, sh=1066.
            int sw = (int) (fullSize.getHeight() * ratio);
            int sh = fullSize.getHeight();
            if (sw > fullSize.getWidth()) {
                sw = fullSize.getWidth();
                sh = (int) (fullSize.getWidth() / ratio);
            }

            Log.d(TAG, "Original: " + fullSize.getWidth() + "/" + fullSize.getHeight());
            Log.d(TAG, "Destination: " + sw + "/" + sh);
            // Centres the crop. For 2000x1500 with sw=843: left=(2000-843)/2=578,
            // right=578+843=1421, top=0, bottom=1500.
            Rect src = new Rect((fullSize.getWidth() - sw) / 2, (fullSize.getHeight() - sh) / 2,
                    ((fullSize.getWidth() - sw) / 2) + sw, ((fullSize.getHeight() - sh) / 2) + sh);
            Rect dst = new Rect(0, 0, w, h);
            Paint p = new Paint();
            // Filtering smooths the crop while it is scaled into dst.
            p.setFilterBitmap(true);
            cc.drawBitmap(fullSize, src, dst, p);
            // Colour extraction reads the crop before the overlay is drawn, so the tint does not
            // affect the result; it uses a 16-colour palette and falls back to gray.
            if(context.getResources().getBoolean(R.bool.avgColor)) {
                final int defaultAvgColor = Color.GRAY;
                int avgColor = Palette.generate(resized, 16).getVibrantColor(defaultAvgColor);

                Pref.setInt(context, Pref.KEY_AVERAGECOLOR, avgColor);
            }

            try {
                // A vibrant colour of 0 means none was found, so the key is removed rather than
                // left holding an earlier picture's colour.
                int vibrantColor = Palette.from(resized).generate().getVibrantColor(0);
                if (vibrantColor != 0) {
                    Pref.setInt(context, Pref.KEY_VIBRANT_LIGHT_COLOR, vibrantColor);
                } else {
                    Pref.remove(context, Pref.KEY_VIBRANT_LIGHT_COLOR);
                }
            } catch (Exception e) {
                // A Palette failure only skips the colour; the crop is still tinted and saved.
                e.fillInStackTrace();
            }

            // Paints overlaycolor over the whole crop; a translucent value darkens the picture
            // instead of hiding it.
            cc.drawColor(overlaycolor);

            // We cache our wallpaper Bitmap, since creating such a huge bitmap is expensive.
            path =  context.getFilesDir() + File.separator + "LockscreenBackground";
            // The file name matches the path used as the cache key and read by loadWallpaper, so a
            // later cache miss decodes this file.
            tool.writeBitmapToFile(context, "LockscreenBackground", resized);
            cache.putBitmap(path, resized);
            Log.d(TAG, "prepareWallpaper after writing elapsed time: " + (System.currentTimeMillis() - time));

            // The prepared picture is now the background mode that the constructor and loadWallpaper
            // read.
            Pref.setInt(context, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_CUSTOM);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "Unable to set portrait wallpaper: ", e.fillInStackTrace());
            return false;
        }

        // Compute and save landscape wallpaper
        try {
            // Same sizes swapped: the bitmap is h wide and w tall, and ratio is h/w. With
            // 1920/1080≈1.778, a 2000x1500 source gives sw=2666>2000, so sw=2000 and sh=1125.
            int w = Math.min(metric.realWidth, metric.realHeight);
            int h = Math.max(metric.realHeight, metric.realWidth);
            float ratio = (float) h / w;
            Log.d(TAG, "Cropping wallpaper " + h + "/" + w + " ratio: " + ratio);
            Bitmap landscapebackground = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

            Canvas cc = new Canvas(landscapebackground);
            int sw = (int) (fullSize.getHeight() * ratio);
            int sh = fullSize.getHeight();
            if (sw > fullSize.getWidth()) {
                sw = fullSize.getWidth();
                sh = (int) (fullSize.getWidth() / ratio);
            }

            Log.d(TAG, fullSize.getWidth() + "/" + fullSize.getHeight());
            Log.d(TAG, sw + "/" + sh);

            Rect src = new Rect((fullSize.getWidth() - sw) / 2, (fullSize.getHeight() - sh) / 2,
                    ((fullSize.getWidth() - sw) / 2) + sw, ((fullSize.getHeight() - sh) / 2) + sh);
            Rect dst = new Rect(0, 0, h, w);

            Paint p = new Paint();
            p.setFilterBitmap(true);
            cc.drawBitmap(fullSize, src, dst, p);

            //so the landscape image is darkened
            cc.drawColor(overlaycolor);

            tool.writeBitmapToFile(context, "LandscapeBackground", landscapebackground);
            Pref.setInt(context, "LandscapeBackground", landscapebackground.hashCode());

            path = context.getFilesDir() + File.separator + "LandscapeBackground";
            cache.putBitmap(path, landscapebackground);
            Log.d(TAG, "prepareWallpaper after writing 2 elapsed time: " + (System.currentTimeMillis() - time));
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "Unable to set landscape background: ", e.fillInStackTrace());
            return false;
        }

        return true;
    }

    /**
     * Builds a new lightOnAnimator from the current transparentOverlayColor and lightOffColor,
     * fixing the animated range at that moment, so setters rerun it after a colour changes. Before
     * Honeycomb it does nothing and the animator stays null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initAnimator() {
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                // Lollipop compat.
                lightOnAnimator = ValueAnimator.ofArgb(transparentOverlayColor, lightOffColor);
                lightOnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        getBackgroundView().setBackgroundColor((Integer) animation.getAnimatedValue());
                    }
                });
            } else {
                // Pre Lollipop compat.
                final int colorStart = 0xFF - Color.alpha(transparentOverlayColor);
                lightOnAnimator = ValueAnimator.ofInt(colorStart, 0);
                lightOnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Subtracting alpha<<24 from lightOffColor lowers its alpha byte. Example:
                        // black 0xFF000000 minus 0x77<<24 gives the overlay's 0x88000000.
                        getBackgroundView().setBackgroundColor((lightOffColor - (((Integer) animation.getAnimatedValue()) << 24)));
                    }
                });
            }
        }
    }

    /**
     * Light-off is short and decelerating; light-on is slower.
     */
    private static final TimeInterpolator OFF_INTERPOLATOR = new DecelerateInterpolator(1.5f);
    private static final int OFF_DURATION = 100;

    private static final TimeInterpolator ON_INTERPOLATOR = new MaterialInterpolator();
    private static final int ON_DURATION = 400;

    /**
     * Animates away the background
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void lightOn() {
        Log.i(TAG, "lightOn");
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT && !lightOn) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
                        if (lightOnAnimator != null) {
                            // A one-shot listener that removes itself on end, so listeners do not
                            // pile up on the shared animator across toggles.
                            lightOnAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    lightOn = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    lightOnAnimator.removeListener(this);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            lightOnAnimator.setInterpolator(ON_INTERPOLATOR);
                            lightOnAnimator.setDuration(ON_DURATION);
                            if (lightOnAnimator.isRunning()) {
                                lightOnAnimator.pause();
                            }
                            // Reversing plays from the light-off colour back to the overlay over
                            // ON_DURATION.
                            lightOnAnimator.reverse();
                        }
                    } else {
                        // Without animator support the overlay is set directly.
                        getBackgroundView().setBackgroundColor(transparentOverlayColor);
                        lightOn = true;
                    }
                }
            }, ON_DURATION);
        }
    }

    /**
     * Animates in the background
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lightOff() {
        Log.i(TAG, "lightOff");
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT && lightOn) {
            if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
                lightOnAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        lightOn = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lightOnAnimator.removeListener(this);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                lightOnAnimator.setInterpolator(OFF_INTERPOLATOR);
                lightOnAnimator.setDuration(OFF_DURATION);
                if (lightOnAnimator.isRunning()) {
                    lightOnAnimator.pause();
                }
                // Plays forward from the overlay to lightOffColor over OFF_DURATION.
                lightOnAnimator.start();
            } else {
                getBackgroundView().setBackgroundColor(lightOffColor);
            }
        }
    }

    /**
     * Transparent mode shows no bitmap, so the task starts only in other modes. On Honeycomb and
     * later it goes to the thread pool instead of AsyncTask's default serial executor.
     */
    public void load() {
        if (currentMode != LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            loadWallpaperAsync = new AsyncSetWallpaper();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadWallpaperAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadWallpaperAsync.execute();
        }
    }

    /**
     * These only record screen state in screenOn.
     */
    public void onScreenOn() {
        screenOn = true;
    }

    public void onScreenOff() {
        screenOn = false;
    }

    /**
     * Loads the wallpaper on a worker thread; onPostExecute then applies it on the UI thread.
     */
    private class AsyncSetWallpaper extends AsyncTask<Object, Integer, Boolean> {
        private static final String TAG = "AsyncSetWallpaper";
        long startMs;
        Drawable wallpaperDrawable;

        public AsyncSetWallpaper() {
            Log.d(TAG, "created");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.d(TAG, " started");
            // The pooled thread is named while it works and marked idle afterwards, which labels
            // it in thread dumps.
            Thread.currentThread().setName("AsyncSetWallpaper - running");
            startMs = System.currentTimeMillis();

            wallpaperDrawable = loadWallpaper();

            Thread.currentThread().setName("AsyncSetWallpaper - idle");
            // False when loadWallpaper returned null; onPostExecute then logs instead of applying.
            return wallpaperDrawable != null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask does not call onPostExecute after cancel, so a task cancelled in onDestroy
            // never touches the view.
            if (result) {
                setWallpaper(wallpaperDrawable);
            } else {
                Log.w(TAG, "Errore nel caricare lo sfondo ");
            }
        }
    }

    /**
     * @return a Drawable representing the proper wallpaper for the current state.
     * @see #getDrawableFromCacheOrCreate(String)
     */
    protected Drawable loadWallpaper() {
        //Default backgrounds are recreated at each start
        int mode = Pref.getInt(mContext, "LockscreenBackground", mContext.getResources().getInteger(R.integer.default_wallpaper) == 0 ? LockPreferences.BACKGROUND_MODE_DEFAULT : LockPreferences.BACKGROUND_MODE_AS_HOME);
        // Mode 0 rebuilds the bundled wallpaper on every load and keeps mode 0 stored.
        if (mode == LockPreferences.BACKGROUND_MODE_DEFAULT) { // 0 is basic wallpaper
            // The bundled drawable is looked up by name. A missing resource gives id 0 and aborts
            // the load with a RuntimeException.
            int resid = mContext.getResources().getIdentifier("wall0", "drawable", mContext.getPackageName());
            if (resid == 0) {
                throw new RuntimeException("wall0 assente fra gli asset!");
            }
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), resid);

            // prepareWallpaper stores the custom mode, which the next line overwrites.
            prepareWallpaper(mContext, b, mContext.getResources().getInteger(R.integer.overlaycolor));
            Pref.setInt(mContext, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_DEFAULT);

            // Now that we've created the wallpaper in the internal storage we don't need anymore
            // the basic wallpapers in the cache. Evict'em all.
            LockscreenContext context = ((LockscreenContext) mContext.getApplicationContext());
            final BitmapCache bitmapCache = context.getBitmapCache();
            // This also drops the portrait and landscape bitmaps that prepareWallpaper just
            // cached, so the lookups below decode them back from the files.
            bitmapCache.evictAll();
        }
        // Orientation picks which prepared file to use; the path also serves as the cache key.
        int orientation = mContext.getResources().getConfiguration().orientation;
        Drawable wallpaperDrawable;
        String path;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            path = mContext.getFilesDir() + File.separator + "LandscapeBackground";
            wallpaperDrawable = getDrawableFromCacheOrCreate(path);

        } else {
            path = mContext.getFilesDir() + File.separator + "LockscreenBackground";
            wallpaperDrawable = getDrawableFromCacheOrCreate(path);
        }
        // With neither a cache entry nor a file, the system wallpaper is prepared. The portrait
        // file is then read directly whatever the orientation.
        if (wallpaperDrawable == null) {
            WallpaperManager wm = WallpaperManager.getInstance(mContext);
            Drawable d = wm.getDrawable();
            // A null system drawable skips preparation, so the read below finds a file only if one
            // was written before.
            if (d != null)
                prepareWallpaper(mContext, tool.drawableToBitmap(d), mContext.getResources().getInteger(R.integer.overlaycolor));

            path = mContext.getFilesDir() + File.separator + "LockscreenBackground";
            wallpaperDrawable = Drawable.createFromPath(path);
            if (wallpaperDrawable == null)
                return null;
        }
        wallpaperDrawable.setDither(false);
        wallpaperDrawable.setFilterBitmap(false);
        return wallpaperDrawable;
    }

    /**
     * Try to obtain a Drawable from either the bitmap cache or the app storage.
     * Can be expensive. Don't run on UI Thread.
     * @return A drawable from a bitmap or null
     */
    @Nullable
    protected Drawable getDrawableFromCacheOrCreate(String pathName) {
        // Drawable and bitmap image caching
        Bitmap bm;
        // The key is the same absolute path prepareWallpaper uses, so freshly prepared bitmaps are
        // found here.
        bm = mBitmapCache.getBitmap(pathName);
        if (bm == null) {
            // Cache miss. Expensive call, it should not be run from the UI.
            bm = BitmapFactory.decodeFile(pathName);
            // Only successful decodes are cached; a missing or unreadable file is tried again on
            // the next call.
            if (bm != null) {
                // cache this expensive result for later use
                mBitmapCache.putBitmap(pathName, bm);
            }
        }

        // Each call wraps the bitmap in a new BitmapDrawable; the bitmap itself stays shared with
        // the cache.
        return bm != null ? new BitmapDrawable(mContext.getResources(), bm) : null;
    }

    /**
     * setBackground exists from Jelly Bean; older versions use setBackgroundDrawable. It runs on
     * the UI thread from onPostExecute.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setWallpaper(@NonNull Drawable d) {
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            getBackgroundView().setBackground(d);
        } else {
            getBackgroundView().setBackgroundDrawable(d);
        }
    }

    protected View getBackgroundView() {
        return backgroundView;
    }

    /**
     * Must be called before load's result or any light animation arrives, since those paint
     * through getBackgroundView. In transparent mode it shows the overlay at once.
     */
    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            this.backgroundView.setBackgroundColor(transparentOverlayColor);
        }
    }

    /**
     * cancel(true) may interrupt the worker. The receiver is unregistered only in transparent
     * mode, the only mode that registers it, and an IllegalArgumentException from unregistering is
     * logged.
     */
    public void onDestroy() {
        if (null != loadWallpaperAsync) {
            loadWallpaperAsync.cancel(true);
        }
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            try {
                mContext.unregisterReceiver(launchActivityBr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Error unregisterReceiver ", e.fillInStackTrace());
            }
        }
    }

    /**
     * Rebuilds the animator so the new overlay is its start value. It paints the overlay at once
     * unless an animation is running; before Honeycomb nothing is painted.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setTransparentOverlayColor(int transparentOverlay) {
        transparentOverlayColor = transparentOverlay;
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            initAnimator();
            if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB) && !lightOnAnimator.isRunning()) {
                getBackgroundView().setBackgroundColor(transparentOverlay);
            }
        }
    }

    /**
     * Only rebuilds the animator; the view keeps its colour until the next animation.
     */
    public void setLightOffColor(int lightOffColor) {
        this.lightOffColor = lightOffColor;
        if (currentMode == LockPreferences.BACKGROUND_MODE_TRANSPARENT) {
            initAnimator();
        }
    }
}
