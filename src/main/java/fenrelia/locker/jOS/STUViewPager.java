/*
 * ViewPager for the lock screen that adds a double-tap gesture, which asks the hosting LockScreen
 * to turn the screen off. Paging can be switched off entirely, or blocked inside one rectangle on
 * page 1. Every touch reaches the GestureDetector first, and only after that does the paging flag
 * decide whether the pager itself handles the event.
 */
package fenrelia.locker.jOS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import fenrelia.locker.LockScreen;
import fenrelia.logger.Log;

public final class STUViewPager extends ViewPager {
	protected static final String TAG = "STUViewPager";
	private Rect noPageRect;
	private GestureDetector mGestureDetector;
	private boolean paging = true;
    public STUViewPager(Context context) {
		super(context);
		init();
	}

	public STUViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
 	public STUViewPager(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on, so this constructor behaves like the two-argument one.
		super(context, attrs);
		init();
	}
	
 	public void init() {
		noPageRect = new Rect();
		mGestureDetector = new GestureDetector(getContext(), new MyGestureListener());
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The context must be a LockScreen, or the cast below throws ClassCastException.
				Log.d(TAG, "DoubleTap detected");
				((LockScreen) getContext()).turnOffScreen();

		        return true;
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event even when paging is off, so a double tap still works on a
		// pager that cannot swipe.
		mGestureDetector.onTouchEvent(ev);

		return paging && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Touches inside noPageRect on page index 1 are left to the children instead of starting a
		// swipe. For example, with the rect (0,0,100,100), a touch at (50,50) on page 1 is not
		// intercepted.
		if (paging && getCurrentItem() == 1 && noPageRect.contains((int)e.getX(),(int)e.getY()))
			return false;
		try {
			return super.onInterceptTouchEvent(e);
		} catch (IllegalArgumentException ignored) {
			// swallow IllegalArgumentException thrown by the super implementation
		}
		return false;
    }
    public void setPaging(boolean p)
	{
		paging = p;
	}



	@SuppressLint("NewApi")
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true from onDown makes the detector keep tracking the gesture, so a later tap
		 * can be recognised as a double tap.
		 */
		@Override public boolean onDown(MotionEvent event) { 
			return true;

		}
	}

	public void setNoPagingArea(Rect pNoPagingArea) {
		Log.d(TAG,"setNoPagingArea: " + pNoPagingArea);
		noPageRect = pNoPagingArea;
	}

}
