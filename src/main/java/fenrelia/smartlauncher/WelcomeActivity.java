/*
 * Shows a welcome screen whose main button opens NotificationPreferences when any package in HOSTS
 * is installed, and otherwise shows a dialog whose OK button opens a Play Store listing through a
 * market URI. onCreate also sets a solid wallpaper color, loads a preview drawable found by name,
 * and lays out a container by orientation. If the checkbox is ticked when the preferences open,
 * the activity closes and disables its own component.
 */
package fenrelia.smartlauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fenrelia.smartlauncher.notifier.NotificationPreferences;
import fenrelia.smartlauncher.notifier.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Welcome screen: opens the notification settings if a host launcher is installed,
 * otherwise offers to download it from the Play Store.
 */
public class WelcomeActivity extends Activity {
	private final static String TAG = "WizardActivity";
	final static int REQ_CODE_SETLOCKSCREEN = 9001;

	final static boolean AUTOMATICALLY_SET_ON_STANDALONE = true;
	
	/**
	 * Checked in order by isHostInstalled; finding any one of them installed is enough.
	 */
	public static ArrayList<String> HOSTS = new ArrayList<String>(
			Arrays.asList("fenrelia.flowerpro",
					"fenrelia.flowerfree"));
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_sl);
		
		final Button enableButton = findViewById(R.id.getSL);
		enableButton.setText(getString( R.string.enableNotificationButton ).toUpperCase(Locale.getDefault()));
		enableButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isHostInstalled())
					enableNotificationPlugin();
				else
					showPopup();

			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
				
		ImageView wallpaper = findViewById(R.id.wallpaper);
		wallpaper.setImageDrawable(new ColorDrawable(0xff464691));
		
		ImageView preview = findViewById(R.id.preview);
				
		// The drawable is resolved by name at runtime; getIdentifier returns 0 when no drawable
		// named "preview" exists.
		int resId = getResources().getIdentifier("preview", "drawable", getPackageName());
		try {
			preview.setImageResource(resId);
		} catch (OutOfMemoryError | Exception e) {
			// retry with a downsampled bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of width and height, one sixteenth of the
			// pixels, to lower memory use.
			options.inSampleSize = 4;
			Bitmap previewIm = BitmapFactory.decodeResource(getResources(), resId, options);
			preview.setImageBitmap(previewIm);
		}
			
		LinearLayout rotateWithActivity = findViewById(R.id.rotateWithActivity);
		// Portrait stacks the children vertically and any other orientation side by side; the
		// orientation is read only when onCreate runs.
		rotateWithActivity.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?LinearLayout.VERTICAL
				:LinearLayout.HORIZONTAL);

	}

	private void enableNotificationPlugin(){
		// The preferences screen is started before this activity may finish, so the user lands
		// there.
		startActivity(new Intent().setClass(this, NotificationPreferences.class));
		final CheckBox removeAfterApply = findViewById(R.id.removeAfterApply);

		if(removeAfterApply.isChecked()) {
			// After finishing, disabling this component removes its launcher entry, while
			// DONT_KILL_APP keeps the process running.
			finish();
			// hide this activity's launcher entry
			getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), WelcomeActivity.class.getName()),
						  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}
	protected void startPlayStore() {
		try {			
			// If no installed app handles market URIs, startActivity throws and a short toast is
			// shown instead.
			startActivity(marketIntentBuilder());			
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Play Store not available");
			Toast.makeText(getBaseContext(), 
					"Play Store not available." ,
					Toast.LENGTH_SHORT).show();	
		}
	}
	public Intent marketIntentBuilder() {
		// The referrer parameter carries this app's package name as utm_source, with "="
		// URL-encoded as %3D.
		final String url = "market://details?id=fenrelia.flowerfree" + 
				"&referrer=utm_source%3D" + 
				getPackageName();
		
		return new Intent().setData(Uri.parse(url));
	}
	
	public static boolean isInstalled(Context context, String packagename) {
		// getApplicationInfo throws when the package is not installed, so any exception counts as
		// not found.
		boolean found = true;
		
		try {
			context.getPackageManager().getApplicationInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			found = false;
		}
		return found;
	}
	private void rateThisApp() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store activity out of the history stack once the user leaves it.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
		  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
		   startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// With no market handler, the same listing is opened as a web page instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, 
			  Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())); 
		    startActivity(intent);
		}
	}
	
	public static boolean atLeast(int sdkVersion) {
		return Build.VERSION.SDK_INT >= sdkVersion ;
	}
	
	public void showPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.downloadSLFree);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPlayStore();				
			}
		});
		builder.show();		
	}
	
	private boolean isHostInstalled() {
		for (String host : HOSTS) {
			if (isInstalled(this.getBaseContext(), host))
				return true;
		}
		return false;
	}
}
