/*
 * Application class that sets up logging when the process starts and owns one bitmap cache,
 * created on first request, for the whole app. Under critical or complete memory trim it empties
 * that cache, if one was ever created.
 */
package fenrelia.locker;

import android.app.Application;

import fenrelia.logger.AbsLogger;
import fenrelia.logger.CompositeLogger;
import fenrelia.logger.FileLogger;
import fenrelia.logger.Log;
import fenrelia.logger.LogLevel;
import fenrelia.logger.LogcatLogger;

import java.io.File;

public class LockscreenContext extends Application {
	private static final String TAG = "LockscreenContext";
	private BitmapCache bitmapCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// ENABLE LOG MANAGER
		AbsLogger logger = new CompositeLogger(new LogcatLogger(), new FileLogger(getLogFile()));

		// Sends log output to both logcat and the file from getLogFile, at every level from
		// VERBOSE up, with no stack entries.
		new Log.Builder().enabled(true).setMaxStackEntries(0).setMinimumLogLevel(LogLevel.VERBOSE)
				.setLogger(logger).showFullyQualifiedClassNames(true).build();
	}

	public File getLogFile() {
		return new File(getDir("log", MODE_PRIVATE), "log.txt");
	}

	/**
	 * The size is passed in kilobytes; for example, a 256 MB heap gives 262144 KB, so the cache
	 * gets 65536.
	 */
	public BitmapCache getBitmapCache() {
		if (bitmapCache == null) {
			// Get memory class of this device, exceeding this amount will throw an
			// OutOfMemory exception.
			final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/4th of the available memory for this memory cache.
			final int cacheSize = maxMemoryKb / 4;

			bitmapCache = new BitmapCache(cacheSize);
		}
		return bitmapCache;
	}

	@Override
	public void onTrimMemory(int level) {
		Log.w(TAG, "onTrimMemory level: " + level);
		super.onTrimMemory(level);
		// Other trim levels leave the cache as it is.
		switch (level) {
		case TRIM_MEMORY_RUNNING_CRITICAL:
		case TRIM_MEMORY_COMPLETE:
			if (bitmapCache != null)
				bitmapCache.evictAll();
			break;
		}
	}

}
