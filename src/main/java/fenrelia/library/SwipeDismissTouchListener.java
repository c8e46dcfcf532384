package fenrelia.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import fenrelia.logger.Log;

/**
 * Lets the user swipe a view sideways to dismiss it: the view follows the finger and fades; once
 * released past half its width (or flung fast enough in the same direction) it slides out and
 * {@link DismissCallbacks#onDismiss} is called, otherwise it slides back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private static final String TAG = "SwipeDismissTouchListener";

    public interface DismissCallbacks {
        /**
         * The view has been swiped away.
         */
        void onDismiss(View view, Object token);

        /**
         * Whether the view may be swiped away now.
         */
        boolean canDismiss(Object token);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system's minimum fling speed, so only a quick flick dismisses a short
        // swipe.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        // config_shortAnimTime is in milliseconds.
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // the translation moves the view under the finger: raw coordinates stay put
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No tracker is started here, so the later events of this gesture return false and
                // the view does not move.
                if (!mCallbacks.canDismiss(mToken))
                    return false;
                mDownX = event.getRawX();
                mSwiping = false;
                // A tracker exists only from down to up or cancel. The null checks below treat it
                // as the gesture-in-progress marker, and every path that ends the gesture recycles
                // it.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null)
                    return false;
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // The slop keeps the jitter of a tap from moving the view. Once swiping starts,
                // the parent (a scrolling list, say) is told not to take the rest of the gesture.
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    ViewParent parent = mView.getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the width: on a 400 px view, 100 px gives
                    // 0.5. Math.max(1, width) avoids dividing by zero before layout.
                    mView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / Math.max(1, mView.getWidth())));
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null)
                    return false;
                mVelocityTracker.addMovement(event);
                // Pixels per second, the unit of mMinFlingVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                // A fling counts only in the drag's direction, so a fast flick back toward the
                // start slides back. width / 2 is integer division. Without movement past the slop
                // there is never a dismiss.
                boolean dismiss = mSwiping && (Math.abs(deltaX) > mView.getWidth() / 2
                        || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX > 0) == (deltaX > 0)));
                if (dismiss)
                    slideOut(deltaX > 0);
                else
                    slideBack();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mSwiping = false;
                return true;
            }

            // A cancel, such as a parent taking the gesture, always puts the view back.
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null)
                    return false;
                slideBack();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mSwiping = false;
                return true;
        }
        return false;
    }

    private void slideOut(boolean toRight) {
        Log.d(TAG, "dismiss " + (toRight ? "right" : "left"));
        mView.animate()
                .translationX(toRight ? mView.getWidth() : -mView.getWidth())
                .alpha(0f)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animator keeps its listener for later animations of this view, so it
                        // is cleared before onDismiss to keep it from firing again.
                        mView.animate().setListener(null);
                        mCallbacks.onDismiss(mView, mToken);
                        // back in place, for when the view is shown again
                        mView.setTranslationX(0);
                        mView.setAlpha(1f);
                    }
                });
    }

    private void slideBack() {
        // setListener(null) drops a listener left by slideOut, so onDismiss does not run when this
        // animation ends.
        mView.animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(mAnimationTime)
                .setListener(null);
    }
}
