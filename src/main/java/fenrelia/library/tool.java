package fenrelia.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Static helpers for packages, files, bitmaps, display units and device checks.
 */
public class tool {	
	public final static int CINQUE = 5;
	
	/** Function to check if an application is actually installed */
	public static boolean isInstalled(Context context,String packagename){
		boolean installed;
		try {
			context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}
	
	/** Returns whether the "dbAvaible" flag was set and clears it.
	 * IMPORTANT:  Use dbRelease after use*/
	public static synchronized boolean dbGet(Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
		boolean available= sharedPreferences.getBoolean("dbAvaible", true);
		SharedPreferences.Editor edt = sharedPreferences.edit();
		edt.putBoolean("dbAvaible", false);
		edt.commit();
		return available;
	}
	/** Sets the "dbAvaible" flag again after dbGet */
	public static void dbRelease(Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = sharedPreferences.edit();
		edt.putBoolean("dbAvaible", true);
		edt.commit();
	}
	
	/** Build and return an alert dialog builder (backward compatible) */
	@SuppressLint("NewApi")
	public static AlertDialog.Builder createBuilder(Context c) {
	    if (atLeast(Build.VERSION_CODES.HONEYCOMB)) {
	        // The two-argument constructor needs API 11, hence the version check.
	        return new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	    } else {
	        return new AlertDialog.Builder(c);
	    }
	}
	
	/** Returns the selected typeface from file */
	public static Typeface getFontFromFile(Context c,String filename) {
		File file = c.getFileStreamPath(filename);

        if(!file.exists())
            return null;
		return Typeface.createFromFile(c.getFileStreamPath(filename));	
	}
	
	/** Delete every file in the app's files directory */
	public static void deleteFiles(Context context){
	    // listFiles returns null if the directory cannot be read, which would throw in the loop.
	    // Only plain files and empty subdirectories are removed, because delete() fails on
	    // non-empty directories.
	    File fileOrDirectory=new File(context.getFilesDir(), "");
	    if(fileOrDirectory!=null){
	    	File[] files=fileOrDirectory.listFiles();
	    	for(File file:files)
	    		file.delete();
	    }
	}
	
	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	/** Copy file */
	public static final void copyFile(File srFile, File dtFile)
			throws IOException, FileNotFoundException {
		try (InputStream in = new FileInputStream(srFile)) {
			dtFile.delete();
			try (OutputStream out = new FileOutputStream(dtFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
		Log.d("MyUtilities", "File copied to " + dtFile.getAbsolutePath());
	}

	/** Returns the resources of the given package, or null if it is not installed */
	public static Resources getThemeResources(Context context, String currenttheme) {
		Resources resources = null;
		try {
			resources = context.getPackageManager().getResourcesForApplication(currenttheme);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return resources;
	}

	/** Looks up a drawable by name in the package stored under "key", or returns null */
	public static Drawable getExternalDrawable(String resourcename, String key, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// The package name comes from the app-private preferences file, not the default one, and
		// defaults to this app's own package.
		String currentTheme = sharedPreferences.getString(key, context.getPackageName());
		Resources theme = null;
		int resid = 0;
		try {
			theme = context.getPackageManager().getResourcesForApplication(currentTheme);
			resid = theme.getIdentifier(resourcename, "drawable", currentTheme);
		} catch (Exception e) {
		}
		// Both a missing package and a missing drawable leave resid at 0, so either gives null.
		if (resid <= 0)
			return null;
		return theme.getDrawable(resid);
	}

	/** Returns the version name of this app */
	public static String getVersion(Context context) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "unknow";
		}
		return versionName;
	}

	/** Convert px in dp unit */
	public static int pxToDp(int px) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    return (int) (px / displayMetrics.density);
	}
	
	/** Convert dp in px unit */
	public static int dpToPx(float dp) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    return (int) (dp * displayMetrics.density);
	}
	
	/** Return screen width in pixel residual */
	public static int getScreenWidthPixel(Context ctx){
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.widthPixels;
	}
	/** Return screen height in pixel with statusbar size  residual */
	public static int getScreenHeightPixel(Context ctx){
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.heightPixels;
	}
	
	/** Read a bitmap from the file "name"*/
	public static Bitmap readBitmapFromFile(Context ctx,String name){
		Bitmap bitmap;
		try {
			File f = new File(ctx.getFilesDir(), name); //the location and name of image on device
			FileInputStream fis = new FileInputStream(f);
		    bitmap = BitmapFactory.decodeStream(fis);
		    fis.close();
		}
		catch (Exception e) {
			Log.e( "readBitmapToFile", name +" not found");
			bitmap=null;
		}
	    return bitmap;
	}
	
	/** Write a bitmap to a file */
	public static int writeBitmapToFile(Context ctx,String name, Bitmap bitmap){
		try {
			File f = new File(ctx.getFilesDir(), name); //the location and name of image on device
			f.getParentFile().mkdirs();
			//write the bytes in file
			FileOutputStream fos = new FileOutputStream(f);
		    // The output is always JPEG at quality 100, whatever the file name says, and alpha is
		    // lost.
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    fos.close();
		}
		catch (Exception e) {
			Log.e("writeBitmapToFile", "Error");
			return -1;
		}
		return 0;
	}
	
	/** Delete a directory's content, or a single file */
	public static void deleteFile(Context ctx,String name){
		File dir=new File(ctx.getFilesDir(),name);
		if (dir.isDirectory()) {
		    String[] children = dir.list();
		    for (int i = 0; i < children.length; i++) {
		        new File(dir, children[i]).delete();
		    }
		}
		else {
			dir.delete();
		}
	}
	
	/** Return a bitmap that is made of the source bitmap collection. Images are limited to 4! */
	public static Bitmap mergeBitmaps(Context c,Bitmap[] bitmap){
		int images=Math.min(4, bitmap.length);
		int padding=0;
		int start=padding;
		int size=144-padding;
		int hsize=72;
        Rect[] r= {
                new Rect(start, start, hsize, hsize),
                new Rect(hsize, start, size, hsize),
                new Rect(start, hsize, hsize, size),
                new Rect(hsize, hsize, size, size)
        };


		Bitmap cs = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(cs);

		for (int i=0; i<images; i++){
			if (bitmap[i]!=null)
				comboImage.drawBitmap(bitmap[i], null, r[i], null);
		}
		comboImage.save();
		return cs;
	}
	
	/** Check if the the phone contains a file named "itsmetheboss" in the external storage root */
	public static boolean isTheBoss(){
		File mydir = new File(Environment.getExternalStorageDirectory(), "itsmetheboss");
		return mydir.exists();
	}
	
	/** Check if the device is a phone */
	public static boolean isPhone(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	public static boolean atLeast(int sdkVersion){
		return Build.VERSION.SDK_INT>=sdkVersion;
	}
	
	/** Simple function for easy logcat errors */
	public static void e( String text){
		Log.e(text, text+".");
	}
	
	/**
	 * Returns the first index holding n, or -1.
	 */
	public static int getIndex(int [] array,int n){
		for (int i=0;i<array.length;i++)
			if (array[i]==n) return i;
			return -1;
		}
	
	/**
	 * Vendor-specific transparent-bar flag looked up by reflection on View. If no known library is
	 * present, or the field is missing or not an int, the result is 0.
	 */
	static int resolveTransparentStatusBarFlag(Context ctx) {
	    int flag = 0;
	    String flagName = null;
	    final PackageManager pm = ctx.getPackageManager();
	    final String[] libs = pm.getSystemSharedLibraryNames();
	    if (libs != null) {
	        // the last matching library decides which flag is used
	        for (String lib : libs) {
	            if (lib.equals("touchwiz")) {
	                flagName = "SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND";   
	            } else if (lib.startsWith("com.sonyericsson.navigationbar")) {
	                flagName = "SYSTEM_UI_FLAG_TRANSPARENT";
	            }
	        }
	        try {
	            if (flagName != null) {
	                final Field field = View.class.getField(flagName);
	                if (field.getType() == Integer.TYPE) {
	                    flag = field.getInt(null);
	                }
	            }
	        } catch (Exception ignored) {
	        }
	    }
	    return flag;
	}
	
	/** Mail validation */
	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/** Convert a drawable into a bitmap */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) { 
            bitmap=((BitmapDrawable) drawable).getBitmap(); 
		}
		else{
			  // A drawable with no intrinsic size reports -1, and createBitmap then throws. A
			  // BitmapDrawable returns its own bitmap rather than a copy.
			  bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		      Canvas canvas = new Canvas(bitmap); 
		      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
		      drawable.draw(canvas);
			
		}
		return bitmap;
	}
	
	public static int BLACK=0;
	public static int WHITE=1;
	
	public static int COLOR=0;
	public static int INACTIVE=0;
	public static int RUNNING=1;
	public static int FAILED=2;
	
	
	public static int NORMAL=0;
	public static int BLUR=1;
	public static int DARK=2;
	
	/**
	 * Clamps n to [min, max]. If min > max, max wins.
	 */
	public static int between(int min,int n, int max){
		return Math.min(max, Math.max(n, min));
	}
	
	void greyScale(Bitmap cs){
		for (int x=0;x<cs.getWidth();x++)
			for (int y=0;y<cs.getHeight();y++){
				int color=cs.getPixel(x, y);
				// Makes a white bitmap whose alpha is the pixel's average brightness scaled by its
				// old alpha. For example, a grey of 120 at alpha 255 gives alpha 120. The bitmap
				// must be mutable.
				int alpha=(int) (( (Color.blue(color)+Color.red(color)+Color.green(color)) /3) * (Color.alpha(color)/255f));
				cs.setPixel(x, y, Color.argb(alpha, 255, 255, 255));
			}
	}
	
	public static boolean areWeOnline(Context c) {
	    ConnectivityManager cm =
	        (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network gives null, which reads as offline.
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null)
	        return false;
	    else 
	       return ni.isConnected();
	}

	/** Returns the explicit intent that opens the lock screen activity of the given package. The
	 * callers store its toUri(0); a service starting it adds FLAG_ACTIVITY_NEW_TASK to a copy. */
	public static Intent makeLockscreenIntent(String pkg, String activityClass) {
		Intent i = new Intent("fenrelia.smartlauncher.lockscreen");
		i.setClassName(pkg, activityClass);
		// Same flags the lock screen uses when it brings its launch activity back on top
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return i;
	}

	/** Decodes the picture file at path and rotates it as its EXIF orientation says */
	public static Bitmap fixRotationBitmap(String path) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		ExifInterface exif = new ExifInterface(path);
		int degrees;
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/** Returns the screen density in dpi */
	public static int getDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Makes the status and navigation bars translucent, and lets the layout go behind them:
	 * statusBarView is laid out under the status bar and navigationBarView under the navigation bar
	 * (they may be the same view, e.g. the decor view). Views that fit system windows get the insets.
	 */
	@SuppressLint("InlinedApi")
	public static void setTranslucentBars(Window window, View statusBarView, View navigationBarView) {
		if (atLeast(Build.VERSION_CODES.KITKAT)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			statusBarView.setSystemUiVisibility(statusBarView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			navigationBarView.setSystemUiVisibility(navigationBarView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}

	/** Shows a message in a dialog with an OK button */
	public static void showMessage(Context context, String message) {
		AlertDialog.Builder builder = createBuilder(context);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/** Reads the whole stream as UTF-8 text and closes it */
	public static String readFromStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			char[] buffer = new char[1024];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/** Returns the parameters as an application/x-www-form-urlencoded body: key=value&key2=value2 */
	public static String getUrlParamString(Hashtable<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/** Time after boot during which the system counts as booting */
	private static final long BOOT_TIME = 3 * 60 * 1000;

	/** Returns true while the system has just booted (less than BOOT_TIME since boot) */
	public static boolean isAtBoot() {
		return SystemClock.elapsedRealtime() < BOOT_TIME;
	}

	/** Returns true if the screen is on */
	public static boolean isScreenOn(Context context) {
		return isScreenOn((PowerManager) context.getSystemService(Context.POWER_SERVICE));
	}

	/** Returns true if the screen is on */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(PowerManager powerManager) {
		if (atLeast(Build.VERSION_CODES.KITKAT_WATCH))
			return powerManager.isInteractive();
		else
			return powerManager.isScreenOn();
	}

	/** Returns the bytes used by the bitmap's pixels */
	@SuppressLint("NewApi")
	public static int getBitmapByteCount(Bitmap bitmap) {
		if (atLeast(Build.VERSION_CODES.KITKAT))
			return bitmap.getAllocationByteCount();
		else if (atLeast(Build.VERSION_CODES.HONEYCOMB_MR1))
			return bitmap.getByteCount();
		else
			return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Returns a blurred copy of the image, the same size. The blur is a gaussian approximated by
	 * three box blurs per direction; radius means what it means for a gaussian blur in RenderScript
	 * (sigma = 0.4 * radius + 0.6).
	 */
	public static Bitmap createBlurredImage(Context context, Bitmap image, int radius) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		// three boxes of radius r have a variance of about r*r, so r is sigma
		int boxRadius = Math.max(1, Math.round(0.4f * radius + 0.6f));
		for (int pass = 0; pass < 3; pass++) {
			boxBlurRows(pixels, transposed, w, h, boxRadius);
			boxBlurRows(transposed, pixels, h, w, boxRadius);
		}
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	/** Box blurs each row of in (w x h pixels) and writes the result transposed to out (h x w) */
	private static void boxBlurRows(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, red = 0, g = 0, b = 0;
			// the edge pixels are repeated outside the row
			for (int i = -r; i <= r; i++) {
				int c = in[row + between(0, i, w - 1)];
				a += c >>> 24;
				red += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = ((a + div / 2) / div) << 24 | ((red + div / 2) / div) << 16
						| ((g + div / 2) / div) << 8 | ((b + div / 2) / div);
				int cin = in[row + Math.min(x + r + 1, w - 1)];
				int cout = in[row + Math.max(x - r, 0)];
				a += (cin >>> 24) - (cout >>> 24);
				red += ((cin >> 16) & 0xff) - ((cout >> 16) & 0xff);
				g += ((cin >> 8) & 0xff) - ((cout >> 8) & 0xff);
				b += (cin & 0xff) - (cout & 0xff);
			}
		}
	}

	/**
	 * Sizes of the display: the real size, the size left to apps, and the system bars.
	 * Call refresh() after the orientation changes.
	 */
	public static class SimpleDisplayMetric {
		/** Full display size in the current orientation, bars included */
		public int realWidth, realHeight;
		/** Width of the navigation bar when it stands at the side (landscape), else 0 */
		public int softBarWidthLandscape;
		/** Height of the navigation bar as it is in portrait; 0 when there is no soft navigation bar */
		public int softBarHeightPortrait;
		public int statusBarHeight;
		/** Display height left to apps, without a navigation bar at the bottom */
		public int usableHeight;

		private final Context mContext;
		private final WindowManager mWindowManager;

		public SimpleDisplayMetric(Context context, WindowManager windowManager) {
			mContext = context;
			mWindowManager = windowManager;
			refresh();
		}

		public SimpleDisplayMetric(Context context) {
			this(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		}

		@SuppressLint("NewApi")
		public void refresh() {
			Display display = mWindowManager.getDefaultDisplay();
			DisplayMetrics real = new DisplayMetrics();
			DisplayMetrics usable = new DisplayMetrics();
			if (atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1))
				display.getRealMetrics(real);
			else
				display.getMetrics(real);
			display.getMetrics(usable);

			realWidth = real.widthPixels;
			realHeight = real.heightPixels;
			usableHeight = usable.heightPixels;
			softBarWidthLandscape = realWidth - usable.widthPixels;
			if (softBarWidthLandscape > 0 || realHeight > usableHeight)
				softBarHeightPortrait = getSystemDimension("navigation_bar_height");
			else
				softBarHeightPortrait = 0;
			statusBarHeight = getSystemDimension("status_bar_height");
		}

		private int getSystemDimension(String name) {
			Resources res = mContext.getResources();
			int id = res.getIdentifier(name, "dimen", "android");
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}
	}
}
