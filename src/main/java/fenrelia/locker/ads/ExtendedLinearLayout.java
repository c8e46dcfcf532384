/*
 * Holds one AdView and lets the user swipe it away to the right. onInterceptTouchEvent takes the
 * gesture from the ad's children after a 24dp rightward move. onTouchEvent then fades and shifts
 * the content with the finger, using startx, alpha and a VelocityTracker that persist across the
 * events of one gesture. On release it either hides the layout, unregisters the ad and records the
 * dismissal time, or restores full opacity and position.
 */
package fenrelia.locker.ads;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

import fenrelia.ads.AdView;
import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;

public class ExtendedLinearLayout extends LinearLayout {
    AdView adView;
    /**
     * A move farther than this (4dp) from the start clears the tap flag.
     */
    float touchSlop = tool.dpToPx(4);
    /**
     * Holds NOT_DETECTED while no gesture is in progress, so the first event that reaches
     * onTouchEvent sets the start. After interception, that first event can be a MOVE rather than
     * a DOWN.
     */
    float startx = NOT_DETECTED;
    /**
     * The fade spans twice this width (192dp): a 96dp drag to the right gives alpha 0.5.
     */
    float minwidth = tool.dpToPx(96);
    /**
     * Current opacity, carried across events; a value below 0.1 at release dismisses the ad.
     */
    float alpha = 1;
    /**
     * Set true on ACTION_DOWN and cleared once movement exceeds touchSlop.
     */
    boolean tap;
    /**
     * Integer.MAX_VALUE, compared against the float startx as a sentinel.
     */
    static final int NOT_DETECTED = Integer.MAX_VALUE;
    static final String TAG = "ExtendedLinearLayout";

    MotionEvent movementEvent;
    VelocityTracker mVelocityTracker;

    public ExtendedLinearLayout(Context context, AdView adView) {
        super(context);
        this.adView = adView;
    }

    /**
     * Raw screen X used only for the intercept decision, kept apart from startx, which is
     * view-local.
     */
    float onInterceptStartX;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isDragging = false;
        Log.i(TAG, "onInterceptTouchEvent: " + ev.toString());
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                onInterceptStartX = ev.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                // The gesture is taken from the children only after a rightward move of more than
                // 24dp; leftward or shorter moves leave it with the ad's views.
                if (ev.getRawX()- onInterceptStartX > tool.dpToPx(24)) {
                    isDragging = true;
                }
                break;
            default:
                isDragging = super.onInterceptTouchEvent(ev);
                break;
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (startx == NOT_DETECTED) {
            startx = event.getX();
            if (mVelocityTracker == null) {
                // Retrieve a new VelocityTracker object to watch the
                // velocity of a motion.
                mVelocityTracker = VelocityTracker.obtain();
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                tap = true;
                startx = event.getX();
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the
                    // velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                movementEvent = MotionEvent.obtain(event);
                // The tracker is fed a copy moved to screen coordinates, so velocity is measured
                // against the screen rather than the moving view. The copy is recycled at once,
                // leaving the dispatched event unchanged.
                movementEvent.setLocation(event.getRawX(), event.getRawY());
                mVelocityTracker.addMovement(movementEvent);
                movementEvent.recycle();

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Units of 1000 give pixels per second. The ad is dismissed if it has faded below
                // 0.1 or was flung right faster than 1000 px/s; a leftward fling has negative
                // velocity and never dismisses.
                mVelocityTracker.computeCurrentVelocity(1000);
                if (alpha < 0.1f || mVelocityTracker.getXVelocity()>1000) {
                    adView.unregister();
                    setVisibility(GONE);
                    // This timestamp is what GlobalAdProvider.init reads to space out new ads.
                    Pref.setLong(getContext(), GlobalAdProvider.LAST_AD_DISMISSED, System.currentTimeMillis());
                } else {
                    alpha = 1;

                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
                        setAlpha(alpha);
                    // Otherwise the ad snaps back, and the state is cleared so the next gesture
                    // starts fresh.
                    scrollTo(0, 0);

                    // reset
                    startx = NOT_DETECTED;

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Add a user's movement to the tracker.
                movementEvent = MotionEvent.obtain(event);
                movementEvent.setLocation(event.getRawX(), event.getRawY());
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(movementEvent);
                movementEvent.recycle();
                mVelocityTracker.computeCurrentVelocity(1000);
                fenrelia.logger.Log.d("velocity", "X velocity: " +
                        VelocityTrackerCompat.getXVelocity(mVelocityTracker,
                                0));
                if (Math.abs(startx - event.getX()) > touchSlop) {
                    tap = false;
                }

                // Example with 1 px per dp: startx 100 and x 244 give 1 - 144/192 = 0.25. Any drag
                // of 192 or more clamps the ratio to 1, giving alpha 0.
                alpha = 1f - Math.min(
                        1,
                        (event.getX() - startx)
                                / (minwidth * 2));

                if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
                    setAlpha(alpha);
                // A negative scroll shifts the content right. With startx 100 and x 160,
                // scrollTo(-60) moves the ad 60px right; a leftward drag yields a positive value,
                // which min clamps to 0.
                scrollTo((int) Math.min(0, startx - event.getX()), 0);
                break;
            }
        }

        fenrelia.logger.Log.i("TAG", "StartX " + startx + ", getX " +
                event.getRawX());

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
}
