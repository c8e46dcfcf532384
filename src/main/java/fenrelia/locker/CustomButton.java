/*
 * Image view that fades out and back on each touch-down when the PIN feedback preference is on and
 * the device runs below Lollipop. On Lollipop and later it leaves feedback to the default touch
 * handling.
 */
package fenrelia.locker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;

public class CustomButton extends ImageView {

	static final int DURATION=250;
	AlphaAnimation fadeAnimation = null;
	private boolean visibleFeedback;

	public CustomButton(Context context) {
		super(context);
		init();
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		visibleFeedback = Pref.getBoolean(getContext(), Pref.KEY_PIN_FEEDBACK,true);	
		if(visibleFeedback && !tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
			// Alpha goes from 1 to 0 over 250 ms and repeats once in reverse, so the button is
			// fully visible again after 500 ms.
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(DURATION);
			fadeAnimation.setRepeatCount(1);	
			fadeAnimation.setRepeatMode(Animation.REVERSE);
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean result;
		if (visibleFeedback && tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
			result = super.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (visibleFeedback && fadeAnimation!=null)
				startAnimation(fadeAnimation);
				break;
			}
			// The touch is always passed on to ImageView, so clicks behave the same with or
			// without the fade.
			result = super.onTouchEvent(event);
		}
		return result;
	}
}
