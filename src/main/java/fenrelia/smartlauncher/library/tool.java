package fenrelia.smartlauncher.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Static helpers for packages, files, bitmaps, display units and device checks.
 */
public class tool {	
	public final static int CINQUE = 5;
	
	/** Function to check if an application is actually installed */
	public static boolean isInstalled(Context context,String packagename){
		boolean mybool;
		try {
			context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_ACTIVITIES);
			mybool = true;
		} catch (Exception e) {
			mybool = false;
		}
		return mybool;
	}
	
	/** Returns whether the "dbAvaible" flag was set and clears it.
	 * IMPORTANT:  Use dbRelease after use*/
	public static boolean dbGet(Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences(c.getPackageName(), 0);
		boolean available= sharedPreferences.getBoolean("dbAvaible", true);
		SharedPreferences.Editor edt = sharedPreferences.edit();
		edt.putBoolean("dbAvaible", false);
		edt.commit();
		return available;
	}
	/** Sets the "dbAvaible" flag again after dbGet */
	public static void dbRelease(Context c){
		SharedPreferences sharedPreferences = c.getSharedPreferences(c.getPackageName(), 0);
		SharedPreferences.Editor edt = sharedPreferences.edit();
		edt.putBoolean("dbAvaible", true);
		edt.commit();
	}
	
	/** Build and return an alert dialog builder (backward compatible) */
	@SuppressLint("NewApi")
	public static AlertDialog.Builder createBuilder(Context c) {
	    if (atLeast(11)) {
	        // Theme 5 is passed as a raw int. The two-argument constructor needs API 11, hence the
	        // version check.
	        return new AlertDialog.Builder(c, 5);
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
	    	File[] filenames=fileOrDirectory.listFiles();
	    	for(File tmpf:filenames)
	    		tmpf.delete();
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
		InputStream in = new FileInputStream(srFile);
		dtFile.delete();
		OutputStream out = new FileOutputStream(dtFile);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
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
	public static Drawable getExternalResId(String resourcename, String key, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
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
	    int dp = (int) (px / displayMetrics.density);
	    return dp;
	}
	
	/** Convert dp in px unit */
	public static int dpToPx(float dp) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density);
	    return px;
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
		int start=0+padding;
		int size=144-padding;
		int hsize=72+0;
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
	    String sharedLibName = null;
	    final PackageManager pm = ctx.getPackageManager();
	    final String[] libs = pm.getSystemSharedLibraryNames();
	    if (libs != null) {
	        // the last matching library decides which flag is used
	        for (String lib : libs) {
	            if (lib.equals("touchwiz")) {
	                sharedLibName = "SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND";   
	            } else if (lib.startsWith("com.sonyericsson.navigationbar")) {
	                sharedLibName = "SYSTEM_UI_FLAG_TRANSPARENT";
	            }
	        }
	        try {
	            if (sharedLibName != null) {
	                final Field field = View.class.getField(sharedLibName);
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
}
