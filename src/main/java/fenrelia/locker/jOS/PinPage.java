/*
 * Composite view inflated from the pin_page layout that holds a ShakePinDisplay, a recover-PIN
 * text button and a bottom bar. Callers report PIN events (digit added, digit removed, wrong PIN,
 * clear), and this page forwards them to the display. It also toggles the recover button and
 * enables or disables its whole subtree. The bottom bar fades in through one ValueAnimator, built
 * once in init on Honeycomb and later.
 */
package fenrelia.locker.jOS;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * View che contiene pin, textview schiacciapin
 *
 */
public class PinPage extends RelativeLayout {

	private static final String TAG = "PinPage";
	private TextView recoverPinButton;
	private ShakePinDisplay pinDisplay;
	LinearLayout bottomBar;
    private ValueAnimator bottomBarAnimator;

    public PinPage(Context context) {
		super(context);
		init();
	}
	public PinPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public PinPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("NewApi")
	private void init(){
		inflate(getContext(),R.layout.pin_page, this);
        recoverPinButton = findViewById(R.id.recoverPin);
		pinDisplay = findViewById(R.id.pin_display);
        bottomBar = findViewById(R.id.bottom_bar);	

        // The animator runs from 0 to 1 after an 80 ms delay over 400 ms and writes each value to
        // the bottom bar's alpha. It stays null below Honeycomb, so both show and hide use it only
        // behind the same API check.
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            bottomBarAnimator = ValueAnimator.ofFloat(0, 1);
            bottomBarAnimator.setStartDelay(80);
            bottomBarAnimator.setDuration(400);
            bottomBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bottomBar.setAlpha((Float) animation.getAnimatedValue());
                }
            });
        }
	}
	void setPaddingBottom(int paddingBottom) {
		Log.d(TAG, "Padding Bottom = " + paddingBottom );
		// Replaces all padding, so left, top and right become 0 whatever they were before.
		this.setPadding(0, 0,0, paddingBottom);
		this.invalidate();
	}

	
	public void hideRecoverPinButton()
	{
		recoverPinButton.setVisibility(View.INVISIBLE);
	}

	public void showRecoverPinButton()
	{
		recoverPinButton.setVisibility(View.VISIBLE);
	}
    public boolean isRecoverPinButtonVisible() {
        return recoverPinButton.getVisibility() == View.VISIBLE;
    }
	
	/**
	 * The pin string is not read; each call fills one more circle, up to the display's limit.
	 */
	public void drawPin(String pin){
		pinDisplay.addEntry();
	}
	
	public void onWrongPin() {
		pinDisplay.onWrongPin();
	}
	public void clear() {
		pinDisplay.clear();
	}	
	public void removeEntry() {
		pinDisplay.removeEntry();
	}

	public void setEnabledPin(boolean isEnabled) {
		setEnablePinRecursive(this, isEnabled);
	}

	/**
	 * Depth-first: each ViewGroup is set and then recursed into, and leaves are set directly, so
	 * every descendant ends with the same enabled state.
	 */
	private static void setEnablePinRecursive(ViewGroup layout, final boolean isEnabled) {
		layout.setEnabled(isEnabled);
		for (int i = 0; i < layout.getChildCount(); i++) {

			final View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				setEnablePinRecursive((ViewGroup) child, isEnabled);
			} else {
				// TranslucentButton leaves get an extra verbose log line; the enable call below
				// applies to every leaf alike.
				if (child instanceof TranslucentButton) {
					Log.v(TAG, "set enable " + isEnabled + "on " + child);
				}
				child.setEnabled(isEnabled);
			}

		}
	}

    @SuppressLint("NewApi")
    public void showBottomBar() {
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // Alpha is reset to 0 before the bar is made visible, so the fade starts from
            // transparent instead of showing the bar at full opacity first.
            bottomBar.setAlpha(0);
            bottomBar.setVisibility(View.VISIBLE);


            bottomBarAnimator.start();
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }
    @SuppressLint("NewApi")
    public void hideBottomBar() {
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // Visibility becomes GONE in the same call that starts the reverse fade, so the bar
            // leaves the layout at once.
            bottomBarAnimator.reverse();
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }
}
