/*
 * Draws a round, outlined button with a centered digit label for the lock screen keypad. On
 * Lollipop and later, touch and pressed state go to the platform view. On earlier versions,
 * touches are tracked by hand against the view's global visible rectangle, and a filled circle
 * shows the pressed state for at least a minimum time. A tap first goes to an optional listener;
 * if there is none or it declines, the character is added to the LockScreen context with a short
 * vibration.
 */
package fenrelia.locker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;

public class TranslucentButton extends DigitButton {
	/**
	 * Milliseconds the pressed fill stays drawn on pre-Lollipop devices, even for very short taps.
	 */
	private static final long MIN_FEEDBACK_DURATION = 120;

	private static final String TAG = "TranslucentButton";

	private Rect rectText;

	private int xCenter;
	private int yCenter;
	private boolean mPressed;
	private int mTextSize;

	protected float strokeWidth = tool.dpToPx(1.0f);
	protected float mOuterRadius;

	String label = "";
	int state = 0;

	protected TapListener mTapListener;

	Rect circleArea;
	Paint txtPaint;
	Paint backgroundPaint;
	long startPressed;

	/**
	 * Static, so a change here applies to every button whose init runs afterwards.
	 */
	public static String digitFontName = "roboto-thin.ttf";

	public TranslucentButton(Context context) {
		super(context);
		init();
	}

	public TranslucentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TranslucentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		xCenter = w / 2;
		yCenter = h / 2;
		float radius = (Math.min(h, w) / 2);
		mOuterRadius = radius - 2 * strokeWidth;
		mTextSize = tool.dpToPx(yCenter);
		invalidate();
	}

	@Override
	@SuppressLint("NewApi")
	public void init() {
		// Feedback is on unless the preference turns it off, and it controls whether the pressed
		// fill is drawn.
		visibleFeedback = Pref.getBoolean(getContext(), Pref.KEY_PIN_FEEDBACK, true);
		label = getChar();
		circleArea = new Rect();
		rectText = new Rect();
		txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint = new Paint();
		txtPaint.setColor(Color.WHITE);
		txtPaint.setStyle(Style.FILL);

		txtPaint.setTextSize(tool.dpToPx(36.0f));
		txtPaint.setShadowLayer(1, 0, tool.dpToPx(2.0f), Color.BLACK);
		txtPaint.setTextAlign(Align.CENTER);
		if (!isInEditMode() && digitFontName != null) {
			txtPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
					digitFontName));
		}
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setColor(0x44FFFFFF);
		backgroundPaint.setAntiAlias(true);

		
		setClickable(true);
		invalidate();
		
		// On Lollipop and later with feedback off, the background is replaced so the platform's
		// pressed drawable is not shown.
		if(tool.atLeast(Build.VERSION_CODES.LOLLIPOP) && !visibleFeedback){
        	setBackgroundDrawable(new ColorDrawable(0x00000FFF));
		}
	}

	@Override
	public boolean performClick() {
		if (!isEnabled()) {
			return true;
		}
		onTap();
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
			return super.onTouchEvent(ev);
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getGlobalVisibleRect(circleArea);
				setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
				getGlobalVisibleRect(circleArea);
				if (circleArea.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					performClick();
					setPressed(false);
					break;
				}
				// Releasing outside the rectangle returns false without clicking.
				return false;
			case MotionEvent.ACTION_CANCEL:
			// Falls through into the MOVE check after clearing the press.
			case MotionEvent.ACTION_OUTSIDE:
				setPressed(false);
			case MotionEvent.ACTION_MOVE:
				// MOVE reuses the rectangle stored at DOWN rather than measuring it again.
				if (!(circleArea.contains((int) ev.getRawX(), (int) ev.getRawY()))) {
					setPressed(false);
					return false;
				}
				break;
			default:
				// Other actions measure the rectangle again before testing the pointer.
				getGlobalVisibleRect(circleArea);
				if (!circleArea.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					setPressed(false);
				}
				break;
			}
			invalidate();
			return true;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (strokeWidth != 0) {
			backgroundPaint.setStyle(Style.STROKE);
			canvas.drawCircle(xCenter, yCenter, mOuterRadius, backgroundPaint);
		}
		txtPaint.getTextBounds(label, 0, label.length(), rectText);
		// drawText takes a baseline, so adding half the text bounds height puts the glyph roughly
		// centered on yCenter.
		canvas.drawText(label, xCenter, yCenter
				+ Math.abs(rectText.height() / 2), txtPaint);

		if (visibleFeedback) {
			if (mPressed && isEnabled()) {
				backgroundPaint.setStyle(Style.FILL);
				canvas.drawCircle(xCenter, yCenter, mOuterRadius, backgroundPaint);
			}
		}
	}
	
	@Override
	public void setPressed(boolean pressed) {
		if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
			super.setPressed(pressed);
		} else {
			if (visibleFeedback) {
				if (pressed) {
					startPressed = System.currentTimeMillis();
					mPressed = true;
					invalidate();
				} else {
					// Released 50 ms after pressing, the fill is cleared by a task posted 70 ms
					// later, so it shows for at least 120 ms.
					long delta = System.currentTimeMillis() - startPressed;
					if (delta < MIN_FEEDBACK_DURATION) {
						Runnable noPressEffect = new Runnable() {
							@Override
							public void run() {
								mPressed = false;
								invalidate();
							}
						};
						postDelayed(noPressEffect, MIN_FEEDBACK_DURATION - delta);
					} else {
						mPressed = false;
						invalidate();
					}
				}
			}
		}
	}

	public void setTapListener(TapListener pTapListener) {
		mTapListener = pTapListener;
	}

	/**
	 * Also changes the static name used by buttons initialised later, and reloads this button's
	 * typeface from assets at once.
	 */
	void setDigitFontName(String pDigitFontName) {
		digitFontName = pDigitFontName;
		if (!isInEditMode() && digitFontName != null) {
			txtPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
					digitFontName));
		}
	}

	/**
	 * The listener gets the label captured at init; addKey gets the current getChar() value.
	 */
	void onTap() {
		if (mTapListener == null || !mTapListener.onTap(label)) {
			((LockScreen) getContext()).addKey(getChar());
			((LockScreen) getContext()).vibrate(30L);
		}
	}

	/**
	 * Returning true means the tap was consumed and no key is added.
	 */
	public interface TapListener {
		public boolean onTap(String text);
	}

}
