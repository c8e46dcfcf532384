/*
 * A lock screen built on a three-page pager: page 1 is the main page, and pages 0 and 2 are either
 * new PinPage views, when security is on, or the layout's own side pages, which unlock once the
 * pager comes to rest on them. createLockscreen connects a wallpaper helper that keeps a blurred
 * copy for the tools panel, then sets up the pager, adapter and page scroller, the tools-panel
 * animator and optional ads. Digits arrive through addKey, which builds currentPin and checks it
 * with PinManager once it holds four characters, then calls onRightCode or onWrongPin. The shared
 * gotoMainPage runnable on mHandler returns the pager to page 1 after PIN_TIMEOUT; dragging and
 * unlocking cancel it, and a wrong PIN or a stopped scroll posts it again. resetPin lays a
 * recover-PIN overlay over the current PIN page and turns off paging until hideResetPin or
 * onScreenOff removes it.
 */
package fenrelia.locker.jOS;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.LockScreen;
import fenrelia.locker.MusicWidget;
import fenrelia.locker.PinManager;
import fenrelia.locker.Torch;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.ads.GlobalAdProvider;
import fenrelia.locker.notification.NotificationList;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InlinedApi")
public class SlideToUnlock extends LockScreen implements SharedPreferences.OnSharedPreferenceChangeListener{
	static final String TAG = "SlideToUnlock";
	

	
	/** After this time from last screen touch, the screen 
	 * automatically moves to the main page */
	private static final int PIN_TIMEOUT = 20*1000;
	
	/**
	 * Duration in milliseconds of the layout transition that createLockscreen sets on topBlock.
	 */
	private static final int VIEW_TRANSITION_TIME = 400;
	
	/**
	 * The number of input wrong pin needed in order to show pin recovery button
	 */
	public static final int MIN_WRONG_PIN_RECOVERY = 3;

	/**
	 * Auto scroll to main page after pin timeout
	 */
	private final Runnable gotoMainPage = new Runnable() {
		@Override
		public void run() {
			// Clears the intent kept for after unlock before going back, so the next unlock starts
			// without it.
			afterUnlockPendingIntent = null;
			// Page 1 is the main page between the two side pages, so this animates back to the
			// centre.
			mPager.setCurrentItem(1, true);
		}
	};
	


	private RelativeLayout topBlock;
	/**
	 * Built only on Honeycomb and later; it scrolls the tools panel from its current scroll to
	 * minus the soft-bar height, or to minus HEIGHT_OUT_AREA when there is no soft bar.
	 */
	public ValueAnimator toolsPanelAnimator;

	private RelativeLayout slideToUnlock;
	private View background;



	private TextView batteryPercentage;
	private RecoverPinPage mRecoverPinPage;
	/**
	 * True while the recover overlay is attached; onBackPressed uses it to choose between hiding
	 * the overlay and closing the tools panel.
	 */
	private boolean resetPinShowing;

	/**
	 * Static flag: true while the pager is being dragged, false once any other scroll state
	 * arrives.
	 */
	static boolean isScrolling=false;
	private TranslucentRelativeLayout toolspanel;

	private NotificationList mNotificationList;
	private Torch torch;


	/**
	 * Current PIN. This PIN is not still validated 
	 */
	private String currentPin;


	/**
	 * Static, like mPager, so every instance shares it; each createLockscreen call replaces both.
	 */
	private static STUAdapter mSTUAdapter;
	/**
	 * The PIN page that was last selected or used by resetPin; drawPin and hideResetPin act on it.
	 */
	private PinPage mPinPage; 
	/**
	 * Set to null on an orientation change, which is why onPageScrolled and enableSecurity check
	 * it before use.
	 */
	static STUViewPager mPager;

	@Override
	@SuppressLint("NewApi")
	protected void createLockscreen() {
		Log.i(TAG, "createLockscreen()");
		// The helper is built only once, and it keeps a blurred copy of the wallpaper next to the
		// normal background.
		if(mWallpaperHelper == null) {
			mWallpaperHelper = new WallpaperHelper(this) {
				// Blurred wallpaper produced by loadWallpaper and passed to the tools panel by
				// setWallpaper.
				private Bitmap mBlurred;
				@Override
				public Drawable loadWallpaper() {
					Log.d(TAG, "loadWallpaper()");
					Drawable background = super.loadWallpaper();
					
					/* Pick the background key for the current orientation */
					String orientation;
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
						orientation = "LockscreenBackground";
					else
						orientation = "LandscapeBackground";

					try {
						// The blurred file sits next to the wallpaper file in the app's files
						// directory, for example LockscreenBackgroundblurred in portrait.
						String blurredPath = getFilesDir()+File.separator+orientation+"blurred";
						// Lookup order: the memory cache, then the file on disk, then a new blur
						// made from the wallpaper.
						mBlurred = mBitmapCache.getBitmap(blurredPath);
						if(mBlurred == null) {
							mBlurred = BitmapFactory.decodeFile(blurredPath);
							if(mBlurred != null)
								mBitmapCache.putBitmap(blurredPath, mBlurred);
						}
						if(mBlurred == null){
							Log.w(TAG, "No blurred cache");
							// try to generate blurred image
							Bitmap b = mBitmapCache.getBitmap(getFilesDir()+File.separator+orientation);
							if(b == null)
								b = tool.drawableToBitmap(background);
							mBlurred = tool.createBlurredImage(getBaseContext(), b, getResources().getDimensionPixelSize(R.dimen.blurRadius));
							// The new blur is written to disk under the same name and cached, so
							// the next load finds it in the first or second step.
							tool.writeBitmapToFile(SlideToUnlock.this, orientation+"blurred", mBlurred);
							mBitmapCache.putBitmap(blurredPath, mBlurred);
						}
						
					} catch (OutOfMemoryError | NullPointerException e) {
						// Running out of memory or meeting a missing bitmap only leaves mBlurred
						// unset; the normal wallpaper is still returned.
						Log.e(TAG, "no blur!",e.fillInStackTrace());
					}
					return background;
					
					
				}
				@Override
				protected void setWallpaper(@NonNull Drawable d) {
					// These views are null before createLockscreen finds them and after
					// onConfigurationChanged clears them.
					if(background != null) {
						// setBackground exists from Jelly Bean; older versions use
						// setBackgroundDrawable.
						if(tool.atLeast(Build.VERSION_CODES.JELLY_BEAN))
							background.setBackground(d);
						else
							background.setBackgroundDrawable(d);
					}

					if(toolspanel != null)
						toolspanel.setBlurred(mBlurred);
				}
			};
		}
		super.createLockscreen();

		slideToUnlock = (RelativeLayout) findViewById(R.id.slide_to_unlock);
		mPager = (STUViewPager) findViewById(R.id.pager);
		mSTUAdapter = new STUAdapter();
		mPager.setAdapter(mSTUAdapter);
		// Starts on the main page; with two offscreen pages all three pages stay created while
		// page 1 is shown.
		mPager.setCurrentItem(1);
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(new STUPageScroller());

		mNotificationList = (NotificationList) findViewById(R.id.notificationlist);
		mNotificationList.hideOnNoNotification();
		if(tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
			View noPagerArea  = findViewById(R.id.upperContainer);
			// The upper container's on-screen rectangle is passed to the pager as an area where
			// swipes do not page, and it is recomputed on every layout change.
			noPagerArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					Rect noPagerArea = new Rect();
					v.getGlobalVisibleRect(noPagerArea);
					if(mPager != null)
						mPager.setNoPagingArea(noPagerArea);

				}
			});
		}

		Typeface fontM = Typeface.createFromAsset(getAssets(), "roboto-light.ttf");
		TextView clock = (TextView) findViewById(R.id.clock);
		clock.setTypeface(fontM);

		background = findViewById(R.id.background);
		background.setBackgroundColor(Color.BLACK);
		
		topBlock = (RelativeLayout) findViewById(R.id.topBlock);

		toolspanel = (TranslucentRelativeLayout) findViewById(R.id.toolspanel);

		batteryPercentage = (TextView) findViewById(R.id.batteryPercentage);

		LayoutTransition layoutTransition = null;
		// LayoutTransition is only used from Honeycomb, and its CHANGING type is enabled only from
		// Jelly Bean.
		if(tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
			getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

			// create the layout transition
			layoutTransition = new LayoutTransition();
			if(tool.atLeast(Build.VERSION_CODES.JELLY_BEAN))
				layoutTransition.enableTransitionType (LayoutTransition.CHANGING);
			layoutTransition.setDuration(VIEW_TRANSITION_TIME);
		}
		final LayoutTransition transition = layoutTransition;

		// Deferred to a later message so the pager has had a chance to create its pages before
		// they are searched for PinPage instances.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// set the layout transition on the main container
				if(transition != null && topBlock != null)
					topBlock.setLayoutTransition (transition);
				// This ViewPager reports no first position, so the overlay of the start page is set here
				new STUPageScroller().onPageScrolled(mPager.getCurrentItem(), 0, 0);

				// The recover button starts hidden on every PIN page; onWrongPin shows it again.
				for(int i=0; i<mSTUAdapter.getCount(); i++) {
					View v = mSTUAdapter.getItem(i);
					if(v instanceof PinPage) 
						((PinPage) v).hideRecoverPinButton();
				}
				// If the torch is already on, the icon shows it and the panel opens so the torch
				// can be switched off.
				if(torch != null && torch.isLightOn()) {
					View v = findViewById(R.id.torch);
					if(v != null)
						((ImageView) v).setImageResource(R.drawable.ic_torch_on);
					toolspanel.open();
				}
			}
		});
		
		
		setFitSystemWindow();
		if(tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
			// The animation target is negative, pushing the panel content down; a 48 px soft bar,
			// for example, gives a target of -48.
			int toolsPanelY = toolspanel.getScrollY();
			int toScroll;
			 if(mSimpleDisplayMetrics.softBarHeightPortrait != 0)
				 toScroll = -mSimpleDisplayMetrics.softBarHeightPortrait;
			 else
				 toScroll = -TranslucentRelativeLayout.HEIGHT_OUT_AREA;
			 toolsPanelAnimator = ValueAnimator.ofInt(toolsPanelY, toScroll);
			 toolsPanelAnimator.addUpdateListener(
					 new ValueAnimator.AnimatorUpdateListener(){
						 @Override public void onAnimationUpdate(ValueAnimator animation){
							 // output the animated values...
							 Integer value = (Integer) animation.getAnimatedValue();
							 toolspanel.scrollTo(0, value);
						 }
					 });
		}

		// Any touch-down on the pager clears the notification list's wake-up helper; returning
		// false leaves the event to the pager.
		if(mNotificationList.mWakeUpHelper != null)
			mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
						mNotificationList.mWakeUpHelper.clear();

					return false;
				}
			});

		torch = new Torch();
		Log.d(TAG,"elapsed time: "+(System.currentTimeMillis()-startTime));

			// Ads are created only when the resource flag is set, and they are placed in the upper
			// container.
			if(getResources().getBoolean(R.bool.containsAds)) {
				ViewGroup vg = (ViewGroup) findViewById(R.id.upperContainer);
				adsProvider = new GlobalAdProvider(vg.getContext(), this);
				adsProvider.setAdContainer(vg);
				adsProvider.showNativeAd();
			}
	}

	/**
	 * turn back to main screen.
	 * We also remove / hide the recover page (if visible)
	 */
	@Override	
	public void onScreenOff() {
		super.onScreenOff();
		// When leaving a side page, this detaches the recover overlay, restores paging and the PIN
		// page, cancels the pending timeout and runs it at once.
		if(mPager.getCurrentItem() != 1) {
			if(mRecoverPinPage != null && mPinPage != null) {
				slideToUnlock.removeView(mRecoverPinPage);
				mPager.setPaging(true);
				mPinPage.setVisibility(View.VISIBLE);
			}
			mHandler.removeCallbacks(gotoMainPage);
			gotoMainPage.run();
		}
		if(toolspanel != null)
			toolspanel.close();
	}



	/**
	 * When the rotation value change
	 */
	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a real orientation change outside a call drops these views; the posted timeout is
		// cancelled first because gotoMainPage uses mPager, which becomes null here.
		if(oldOrientation != newConfig.orientation && callState == TelephonyManager.CALL_STATE_IDLE) {
			mHandler.removeCallbacks(gotoMainPage);
			slideToUnlock = null;
			background = null;
			mPager = null;
			if(toolspanel != null) {
				if(toolspanel.blurred != null)
					toolspanel.blurred = null;
				toolspanel = null;
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Basic implementation for battery level update
	 * @param batValue battery level
	 */
	@Override
	public void setBattery(int batValue) {
		// Delegates with isCharging false, so the level icon is shown and not the charging icon.
		setBattery(batValue, false);
	}



	@Override
	public void setBattery(int batValue, boolean isCharging) {
		ImageView battery = (ImageView) findViewById(R.id.battery);

		// Also update battery image.
		int [] imageids = new int[]
				{ R.drawable.bat_00, R.drawable.bat_20, R.drawable.bat_40, R.drawable.bat_60, R.drawable.bat_80, R.drawable.bat_100 };
		// Maps a level of 0–100 onto six icons: 50 gives 50/101*6 = 2.97, so index 2 (bat_40), and
		// 100 gives 5.94, so index 5; dividing by 101 keeps 100 below 6.
		int index = (int) ((float) batValue / 101.00f * (float) imageids.length);
		if(batteryPercentage!= null)
			batteryPercentage.setText(batValue+"%");
		
		// A statusBarVisibility of 0 shows the icon; any other value hides both the icon and the
		// percentage.
		if(Pref.getInt(this, "statusBarVisibility", 0)==0) {
			if(isCharging)
				battery.setImageResource(R.drawable.bat_charging);
			else
				battery.setImageResource(imageids[index]);
		} else {
			battery.setVisibility(View.INVISIBLE);
			batteryPercentage.setVisibility(View.INVISIBLE);
		}
	}


	/**This public method will be called every passing minute 
	 * First it check if the widget 87284 is visible.
	 * If visible it will use its own clock, in this way it will update itself and also the main clock.
	 * If not visible it will update only the main clock
	 * 
	 * If littleclock option is enabled, this valorize the little clock view
	 */
	@Override
	public void onTimeTick() {
		View view = findViewById(MusicWidget.VIEWID);
		if(view == null) {
			Log.w(TAG,"onTimeTick: MusicWidget.VIEWID not found!");
		}else {
			if(view.getVisibility()==View.VISIBLE){
				Log.d(TAG,"onTimeTick: littleclock");
				TextView clock = (TextView) findViewById(R.id.littleClock);
				// getClock returns two parts; the second is added after a space only when it is
				// not empty.
				String []currentTime = getClock();
				if(!currentTime[1].equals("")) {
					clock.setText(currentTime[0]+" "+currentTime[1]);
				} else
					clock.setText(currentTime[0]);
				clock.setIncludeFontPadding(false);		

			} else {
				Log.d(TAG,"onTimeTick: bigclock");
				super.onTimeTick();
			}

		}

	}



	/**
	 * Fades out the lockscreen, turns off the torch and then unlocks.
	 */
	@Override
	@SuppressLint("NewApi")
	public void unlock() {
		/* Make sure the screen goes black before finishing */
		int fadeDuration = 0;
		// The keyguard is dismissed first; the fade exists only from Ice Cream Sandwich, so older
		// versions keep a fadeDuration of 0.
		LaunchActivity.dismissKeyGuardPIN();
		if(tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			fadeDuration = 200;
			slideToUnlock.setAlpha(1f);
			slideToUnlock.animate().alpha(0f).setDuration(fadeDuration);
		} 
		
		// Cancelling the timeout stops the pager from scrolling back during the fade.
		mHandler.removeCallbacks(gotoMainPage);
		if(torch.isLightOn())
			torch.turnLightOff();
		
		// super.unlock runs 50 ms after the fade time, which is 250 ms on Ice Cream Sandwich and
		// later, once the view has faded out.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SlideToUnlock.super.unlock();
			}
		}, fadeDuration+50);

	}

	/**
	 * If the PIN Code is enabled, it will move to the PIN page,
	 * otherwise it will unlock.
	 */
	@Override
	public void requestUnlock() {
		// Without security this unlocks at once; otherwise it shows page 0, which instantiateItem
		// makes a PinPage in that case.
		toolspanel.close();
		if(!isSecurityProtected()) {
			unlock();
		} else {
			mPager.setCurrentItem(0, true);
		}
	}





	///////////
	//   Tools listeners
	//////////

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.torch:
			// The torch, camera and dial buttons act only while the panel is open; the calculator
			// has no such check.
			if(toolspanel.isOpen()) {
				boolean result = torch.toggleLight(this);
				// A true result shows the on icon and locks rotation; false shows the off icon and
				// unlocks it.
				if(result) {
					((ImageView) v).setImageResource(R.drawable.ic_torch_on);
					lockRotation();
				}else {
					((ImageView) v).setImageResource(R.drawable.ic_torch_off);
					unlockRotation();
				}
			}
			break;
		case R.id.cancellaPin:
			backspace();
			break;
		case R.id.calc:
			Intent calcIntent = createCalculatorIntent();
			// A random request code from 0 to 10450 makes it unlikely that this PendingIntent
			// matches an earlier one.
			PendingIntent pCalcIntent = PendingIntent.getActivity(this, (int) (Math.random() * 10451), calcIntent, 0);
			requestUnlock(pCalcIntent);
			break;
		case R.id.camera:
			if(toolspanel.isOpen()) {
				Intent cameraIntent=new Intent().setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pcameraIntent = PendingIntent.getActivity(this, (int) (Math.random() * 10451), cameraIntent, 0);
				requestUnlock(pcameraIntent);
			}
			break;
		case R.id.dial:
			if(toolspanel.isOpen()) {
				Intent dialIntent =new Intent().setAction(Intent.ACTION_DIAL);
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pdialIntent = PendingIntent.getActivity(this, (int) (Math.random() * 10451), dialIntent, 0);
				requestUnlock(pdialIntent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Search order: a calculator-category activity whose package contains "calculator", then the
	 * stock calculator2 class, then any MAIN activity whose package contains "calculator"; if all
	 * of them fail, an empty Intent.
	 */
	private Intent createCalculatorIntent() {
		Intent calcIntent = new Intent();
		calcIntent.setAction(Intent.ACTION_MAIN);
		calcIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR );
		calcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(calcIntent, 0);
		if (list.size() > 0)
			for(ResolveInfo ri : list)
				if (ri.activityInfo.packageName.contains("calculator"))
					return calcIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);

		calcIntent = new Intent();
		calcIntent.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
		if (getPackageManager().queryIntentActivities(calcIntent, 0).size() <= 0) {
			calcIntent = new Intent();
			calcIntent.setAction(Intent.ACTION_MAIN);
			list = getPackageManager().queryIntentActivities(calcIntent, 0);
			for(ResolveInfo ri : list) {
				if (ri.activityInfo.packageName.contains("calculator")) {
					return calcIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				}
			}
			calcIntent = new Intent();
		}
		return calcIntent;
	}


	@Override
	public void onDestroy() {
		// The torch is released before the superclass tears down the screen.
		torch.onDestroy();
		super.onDestroy();

	}


	@Override
	public void onWrongPin() {
		// Each wrong PIN restarts the timeout, so the main page returns 20 seconds after the last
		// mistake.
		mHandler.removeCallbacks(gotoMainPage);
		mHandler.postDelayed(gotoMainPage, PIN_TIMEOUT);

		super.onWrongPin();
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).onWrongPin();
				// Shown when the count is 0 or at least MIN_WRONG_PIN_RECOVERY; with counts 1 and
				// 2 it stays hidden, and from 3 on it appears.
				if(wrongPinCount==0 || wrongPinCount >= MIN_WRONG_PIN_RECOVERY)
					((PinPage) v).showRecoverPinButton();
			}
		}
	}
	@Override
	public void onRightCode() {
		wrongPinCount = 0;

		unlock();
	}

	@Override
	protected void setFitSystemWindow() {
		// Keep the tools panel and the PIN pages above the navigation bar
		if(!LaunchActivity.isSecuredLockscreenEnabled(this)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						toolspanel.setPaddingBottom(mSimpleDisplayMetrics.softBarHeightPortrait);

						for(int i=0; i<mSTUAdapter.getCount(); i++) {
							View v = mSTUAdapter.getItem(i);
							if(v instanceof PinPage) {
								Log.d(TAG, "setFitSystemWindow to "+v);
								((PinPage) v).setPaddingBottom(mSimpleDisplayMetrics.softBarHeightPortrait);
							}
						}
					} else {
					if(getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getBoolean(R.bool.is_large_screen)){
							int padding=mSimpleDisplayMetrics.realHeight-mSimpleDisplayMetrics.usableHeight;
							toolspanel.setPaddingBottom(padding);
							for(int i=0; i<mSTUAdapter.getCount(); i++) {
								View v = mSTUAdapter.getItem(i);
								if(v instanceof PinPage) {
									Log.d(TAG, "setFitSystemWindow to "+v);
									((PinPage) v).setPaddingBottom(padding);
								}
							}
					}
						}

				}
			});
		}
	}



	public void disableTouch() {
		// Turns off paging and PIN input on every PIN page; enableTouch reverses both.
		mPager.setPaging(false);
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).setEnabledPin(false);
			}
		}
	}


	public void enableTouch() {
		mPager.setPaging(true);
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).setEnabledPin(true);
			}
		}
	}

	/////////
	//  Start Lockscreen security
	/////////

	@Override
	public void addKey(String keycode) {
		// The PIN page is drawn with currentPin as it stands before this key is added.
		drawPin();
		currentPin = currentPin + keycode;
		// Nothing is checked until four characters are held, and the buffer is cleared after every
		// check, right or wrong.
		if(currentPin.length() <= 3) return;

		if(PinManager.checkPin(currentPin, mCryptoPreferences)) {
			onRightCode();
			currentPin = "";
		} else {
			currentPin = "";
			// A wrong code vibrates for 100 ms and increments wrongPinCount before onWrongPin
			// reads it.
			vibrate(100);
			wrongPinCount++;
			onWrongPin();
		}
	}

	@Override
	public void backspace() {
		// Math.max keeps an empty PIN empty, so substring is never called with -1.
		currentPin = currentPin.substring(0, Math.max(0,currentPin.length()-1));
		vibrate(30);
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).removeEntry();
			}
		}
	}
	public void hideBottomBar() {
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).hideBottomBar();
			}
			
		}

	}

	@Override
	public void clearPin() {
		Log.d(TAG,"clearPin");
		currentPin = "";
		for(int i=0; i<mSTUAdapter.getCount(); i++) {
			View v = mSTUAdapter.getItem(i);
			if(v instanceof PinPage) {
				((PinPage) v).clear();
			}
		}
	}
	/**
	 * Draws the current PIN on the current PIN page, if any
	 */
	private void drawPin(){
		if(mPinPage != null)
			mPinPage.drawPin(currentPin);
	}

	@Override
	public void resetPin() {
		vibrate(30);
		mHandler.removeCallbacks(gotoMainPage);
		clearPin();
		// getItem uses the current position as a child index, and only a PIN page there gets the
		// overlay.
		View v = mSTUAdapter.getItem(mPager.getCurrentItem());
		if(v instanceof PinPage) {
			mPinPage = (PinPage) v;
			mPinPage.drawPin(currentPin);
			// The PIN page is hidden, and the overlay is placed top-right with the main view's
			// height minus the portrait soft bar.
			mPinPage.setVisibility(View.INVISIBLE);
		} else 
			mPinPage = null;

		mRecoverPinPage = new RecoverPinPage(getBaseContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.height = mainView.getHeight() - mSimpleDisplayMetrics.softBarHeightPortrait;


		// Without a PIN page the overlay is built but never attached, and paging stays on.
		if(mPinPage != null) {
			slideToUnlock.addView(mRecoverPinPage, params);
			resetPinShowing = true;
			mPager.setPaging(false);
			mRecoverPinPage.setOnBackClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideResetPin();
				}
			});
		}
	}
	

	@Override
	public void onBackPressed() {
		vibrate(30);
		// Back closes the recover overlay first, and the tools panel only when no overlay is
		// showing.
		if(resetPinShowing)
			hideResetPin();
		else if(toolspanel.isOpen())
			toolspanel.close();
	}

	/**
	 * Reverses resetPin: it detaches the overlay, turns paging back on, clears the PIN and shows
	 * mPinPage, which resetPin set when it attached the overlay.
	 */
	void hideResetPin() {
		vibrate(30);
		slideToUnlock.removeView(mRecoverPinPage);
		mPager.setPaging(true);
		clearPin();
		mPinPage.setVisibility(View.VISIBLE);
		resetPinShowing = false;
	}

	/**
	 * Call this to enable the secure lockscreen. It resets the page listener
	 * and rebuilds the pages.
	 */
	@Override
	protected void enableSecurity() {
		// A new scroller picks alphaFactor for the current security state, and because
		// getItemPosition returns POSITION_NONE, notifyDataSetChanged creates every page again, so
		// the side pages become PinPages.
		if(mPager!= null){
			mPager.setOnPageChangeListener(new STUPageScroller());
			mSTUAdapter.notifyDataSetChanged();
		}
	}




	/////////////////
	//  INNER CLASS
	////////////////

	public class STUAdapter extends PagerAdapter {

		/**
		 * Positions 0 and 2 become new PinPages added at child index 0 or 2 when security is on,
		 * otherwise the layout's page1 and page3; position 1 is the layout's mainPage, and any
		 * other position returns null.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			Long startTime = System.currentTimeMillis();
			Log.d("perf","Istantiating  position:"+position);
			View view = null;

			switch(position) {
			case 0:
				if(isSecurityProtected ()) {
					view = new PinPage(getBaseContext());
					collection.addView(view, 0);


				} else
					view = findViewById(R.id.page1);

				break;
			case 1:
				view = findViewById(R.id.mainPage);
				break;


			case 2:
				if(isSecurityProtected ()) {
					view = new PinPage(getBaseContext());
					collection.addView(view, 2);

				} else
					view = findViewById(R.id.page3);

				break;
			}
			Log.i(TAG,"Istantiating  position:"+position+"completed in "+(System.currentTimeMillis()-startTime));
			return view;
		}

		@Override
			public void destroyItem(View container, int position, Object object) {
			// Only the PIN pages were added by instantiateItem; the layout's own pages stay.
			if(object instanceof PinPage)
				((ViewGroup) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public int getCount() {
			return 3;
		} 
		/**
		 * Returns the pager child at that index; callers pass page positions, so the child order
		 * must match the page order.
		 */
		public View getItem(int currentItem) {
			return mPager.getChildAt(currentItem);
		}

		@Override
			public int getItemPosition(Object object) {
			// Every page is reported as changed, so notifyDataSetChanged rebuilds all three pages.
			return POSITION_NONE;
		}

	}

	final class STUPageScroller implements ViewPager.OnPageChangeListener {
		private static final float startAlpha = 0.2f;
		/**
		 * Overlay alpha grows by 0.3 per page when secured and by 0.8 when not; the constructor
		 * picks the value.
		 */
		private float alphaFactor = 0.3f;
		/**
		 * Same target as toolsPanelAnimator: minus the soft-bar height, or minus HEIGHT_OUT_AREA.
		 */
		final int toScroll;
		public STUPageScroller() {
			if(!isSecurityProtected())
				alphaFactor = 0.8f;
			if(mSimpleDisplayMetrics.softBarHeightPortrait != 0)
				toScroll=-mSimpleDisplayMetrics.softBarHeightPortrait;
			else
				toScroll=-TranslucentRelativeLayout.HEIGHT_OUT_AREA;
		}
		@Override
		@SuppressLint("NewApi")
		public void onPageSelected(int position) {
				// Selecting a side page that is a PinPage makes it mPinPage and shows its bottom
				// bar.
				if((position==2)|(position==0)) {
					View v = mSTUAdapter.getItem(position);
					if(v instanceof PinPage) {
						mPinPage = (PinPage) v;
						mPinPage.showBottomBar();
					}
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
			if(mPager != null) {
				// relativePosition runs from -1 with page 0 fully shown, through 0 on the main
				// page, to +1 on page 2.
				float relativePosition= position + positionOffset - 1;
				Log.v(TAG,"position: " + position + " positionOffset : " + positionOffset + " positionOffsetPixel: " + positionOffsetPixel+ " relativePosition: "+relativePosition);
				// Alpha-only black overlay: alpha = 255*(0.2 + |relativePosition|*alphaFactor),
				// shifted into the top byte. On the main page it is 255*0.2 = 51. With a PIN page
				// fully shown it is 255*(0.2+0.3) = 127, and without security it is 255*(0.2+0.8)
				// = 255, fully opaque.
				int color = (int) (255f * (startAlpha + Math.abs(relativePosition)*alphaFactor))<<24;
				mPager.setBackgroundColor(color);
				toolspanel.setOverlayColor(color);

				if(isSecurityProtected()) {
					// The PIN is cleared while the view is within 40% of page 1 on either side:
					// position 0 with an offset of at least 0.6, or position 1 with an offset of
					// at most 0.4.
					if(((position==0) && positionOffset>=0.6f) || ((position==1) && positionOffset<=0.4f) ) 
						clearPin();
					if(position==0 || position==1){
						// The tools panel slides with the page: halfway to page 0
						// (relativePosition -0.5) with toScroll -48 gives -24.
						int currentToScroll = (int) (Math.abs(relativePosition)*toScroll);
						Log.v(TAG,"currentToScroll: " + currentToScroll);
						toolspanel.scrollTo(0, currentToScroll);
					}

					// Coming to rest on the main page hides the PIN pages' bottom bars.
					if((position==1) && (positionOffset == 0f))
						hideBottomBar();
				} else {
					// Without security, coming to rest fully on either side page unlocks.
					if(((position==0) || (position==2)) && (positionOffset == 0f))
						unlock();
				}
			} 
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d("onPageScrollStateChanged","position "+state);
			// Dragging closes the panel and cancels the timeout; any other state posts it again,
			// so the main page returns 20 seconds after the pager stops.
			switch(state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				isScrolling=true;
				toolspanel.close();
				mHandler.removeCallbacks(gotoMainPage);
				break;
			default:
				mHandler.postDelayed(gotoMainPage, PIN_TIMEOUT);
				isScrolling=false;
				break;
			}
		}
	}




}
