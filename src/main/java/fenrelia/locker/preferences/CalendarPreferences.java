/*
 * Shows the lock preference screen from R.xml.pref_lock, either with a translucent look over the
 * wallpaper or with an opaque light theme when the launching intent sets the boolean extra
 * fromSmartLocker. onCreate picks the theme before super.onCreate, because Android applies a theme
 * only when it is set before the window is built, and then loads the preferences. On API 17 and up
 * it then adds a FrameLayout that fits system windows and a custom title bar to the decor view. A
 * posted runnable later pads the list by the title height and the frame's insets. Tapping the
 * title acts like Back, and the Home button finishes the activity.
 */
package fenrelia.locker.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.R;
import fenrelia.logger.Log;

/**
 * View containing the locker preference
 */
@SuppressLint("NewApi")
public class CalendarPreferences extends PreferenceActivity {

	
    public static final String PREF_LOOK_AHEAD_HOURS = "pref_calendar_look_ahead_hours";
    public static final String PREF_SELECTED_CALENDARS = "pref_calendar_selected";
    public static final String PREF_SHOW_ALL_DAY = "pref_calendar_show_all_day";
	private static final String TAG = "CalendarPreferences";

	FrameLayout fl;
	RelativeLayout titlebar;
	boolean translucent = true;
	/**
	 * Set from the intent extra. When true it forces the opaque theme and turns on a slide
	 * transition when Back is pressed.
	 */
	boolean fromSmartLocker = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getExtras() returns null when the intent carries no extras. The caught
		// NullPointerException then leaves fromSmartLocker false, so the translucent look is kept.
		try { // Try to getting extras;
		fromSmartLocker  = getIntent().getExtras().getBoolean("fromSmartLocker");
		} catch (NullPointerException e) {}
		
		if (fromSmartLocker) {
			translucent = false;
		}

		// Setting Theme
		if (!translucent) {
			// In opaque mode, API 17 and up get no action bar because the custom title is added
			// later. API 14 to 16 style the platform action bar instead, and older versions use
			// plain Theme_Light.
			if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
			} else {
				if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					// API 14 to 16
					setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
					// The action bar may not exist yet this early, before super.onCreate, so it is
					// checked for null.
					if (getActionBar() != null) {
						getActionBar().setIcon(
							new ColorDrawable(Color.TRANSPARENT));   
						getActionBar().setBackgroundDrawable(new ColorDrawable(
								getResources().getColor(R.color.titleBackground)));   
						getActionBar().setDisplayHomeAsUpEnabled(true);
					}
				} else {
					// Below API 14
					setTheme(android.R.style.Theme_Light);
				}
			}
		} else
			if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
				setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
			else
				setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);

		// Must be put after setting theme
		super.onCreate(savedInstanceState);
		
		// Setting preference layout
		addPreferencesFromResource(R.xml.pref_lock);
		
		if (translucent) {
			tool.setTranslucentBars(getWindow(), getWindow().getDecorView(), getWindow().getDecorView());
			// 0x88 in the alpha byte gives a half-transparent black layer over the wallpaper
			// behind the list.
			getWindow().getDecorView().setBackgroundColor(0x88000000);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
				
		init();
		
		// Creating custom title
		if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			// The frame goes in just before the decor view's last child. With fitsSystemWindows it
			// takes the system bar insets as its padding, which addTitle and setFitSystemWindow
			// then read.
			fl = new FrameLayout(this);
			fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup)getWindow().getDecorView()).addView(fl, ((ViewGroup)getWindow().getDecorView()).getChildCount()-1);

			fl.setFitsSystemWindows(true);

			addTitle();

			Runnable run = new Runnable() {
				@Override
				public void run() {
					// Posted so that it runs after layout, when the title height is known
					setFitSystemWindow();
				}
			};
			// Posting defers the padding until after layout, when titlebar.getHeight() and the
			// frame's padding hold real values instead of zero.
			fl.post(run);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Home/Up button finishes the activity
		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			handled = true;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The custom slide animation is used only when the activity was opened with
		// fromSmartLocker.
		if (fromSmartLocker) {
			overridePendingTransition(R.anim.from_left_to_center, R.anim.from_center_to_right);
		}
	}
	/**
	 * Start the Notification Manager settings activity
	 */
	static void notificationSettings(Context context) {
		try {
			// The target activity lives in another package and is named explicitly. Any failure to
			// start it, such as the activity not being installed, is logged rather than thrown.
			context.startActivity(new Intent().setClassName("fenrelia.smartlauncher.notifier", 
					"fenrelia.smartlauncher.notifier.NotificationSettings"));
		} catch (Exception e) {
			Log.e("notificationSettings", "Error starting notification settings", e.fillInStackTrace());
		}
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		
	}
	
	/**
	 * Add the custom top title
	 */
	void addTitle() {
		titlebar = (RelativeLayout) getLayoutInflater().inflate(R.layout.pref_title, null);
		TextView title = titlebar.findViewById(R.id.title);
		
		if (translucent) {
			titlebar.setBackgroundResource(R.drawable.actionbar_line);
			title.setTextColor(Color.WHITE);
		} else {
			titlebar.setBackgroundResource(R.color.titleBackground);
			title.setTextColor(getResources().getColor(R.color.titleColor));
		}
		
		
		
		// fl's top padding may still be zero here. setFitSystemWindow applies it again after
		// layout.
		titlebar.setPadding(titlebar.getPaddingLeft(), fl.getPaddingTop(), titlebar.getPaddingRight(), titlebar.getPaddingBottom());
		titlebar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		((ViewGroup) getWindow().getDecorView()).addView(titlebar, 
				((ViewGroup) getWindow().getDecorView()).getChildCount());
	}

	
	/**
	 * Add the paddings to manage overlap of systembar
	 */
	void setFitSystemWindow() {
		// The List view
		View list = findViewById(android.R.id.list);
		View listparent = (View) list.getParent();
		if (listparent == null) 
			listparent = list;
		// The top padding is replaced, while left, right and bottom are added to the existing
		// padding. For example, a 48px title and a 24px frame inset give a top padding of 72.
		listparent.setPadding(listparent.getPaddingLeft()+fl.getPaddingLeft(), 
				titlebar.getHeight()+fl.getPaddingTop(), 
				listparent.getPaddingRight()+fl.getPaddingRight(),
				listparent.getPaddingBottom()+fl.getPaddingBottom());
		titlebar.setPadding(titlebar.getPaddingLeft(), fl.getPaddingTop(), titlebar.getPaddingRight(), 
				titlebar.getPaddingBottom());
	}
	
	/**
	 * Custom title onClick listener
	 * Only the return button {@link R.id#title} is supported
	 * @param v 
	 * 		Clickable view
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Init preference views
	 */
	public void init() {
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Returning false means the click is not consumed here, so the preference's own handling
		// goes ahead.
		return false;
	}
	
	/**
	 * Remove preference
	 * @param key
	 * 		The key of preference to remove. See {@link android.preference.Preference#getKey()}
	 */
	public void removePref(CharSequence key) {
		Preference preference = findPreference(key);
		if (preference != null) {
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			// This returns false when the preference sits inside a category rather than directly
			// on the screen. In that case each top-level category is asked to remove it.
			if (!preferenceScreen.removePreference(preference)) {
				for (int i=0;i<preferenceScreen.getPreferenceCount();i++) {
					if (preferenceScreen.getPreference(i) instanceof PreferenceCategory)
						((PreferenceCategory)preferenceScreen.getPreference(i)).removePreference(preference);
				}
			}
		}
	}
}
