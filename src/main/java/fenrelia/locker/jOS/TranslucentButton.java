/*
 * A round, translucent keypad button for a PIN lock screen. It draws a thin ring with one digit as
 * its label and fills the ring while pressed. A tap that is released inside its visible bounds
 * sends the digit to the hosting LockScreen and asks it to vibrate. The label comes from the
 * view's id, by its position in digitIds. onTouchEvent drives setPressed, which records the press
 * time. On release, setPressed keeps the fill up for at least MIN_FEEDBACK_DURATION ms. onDraw
 * reads mPressed, and a stored preference can switch the fill off.
 */
package fenrelia.locker.jOS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import fenrelia.library.tool;
import fenrelia.locker.LockScreen;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

public class TranslucentButton extends ImageButton {

    private static final String TAG = "TranslucentButton";
    Paint backgroundPaint;
    Paint txtPaint;
    Rect circleArea;
    /**
     * The index in this array is the digit shown. button11 sits at index 0, so it types "0", and
     * button1 to button9 type their own numbers.
     */
    int[] digitIds = {R.id.button11, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
    String label = "";
    int state = 0;
    /**
     * Time of the last press in ms, used on release to work out how long the fill has been shown.
     */
    long startPressed;
    private Rect rectText;
    private Rect buttonArea;
    private int xCenter;
    private int yCenter;
    private float mOuterRadius;
    private int mTextSize;
    private boolean mPressed;
    private boolean visibleFeedback;
    private static final float STROKE_WIDTH = tool.dpToPx(1);
    /**
     * Shortest time, in ms, that the pressed fill stays visible, so even a very quick tap can be
     * seen.
     */
    private static final long MIN_FEEDBACK_DURATION = 120;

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
        float radius = Math.min(h, w) / 2;
        // Min is taken in int before the division, and the ring is inset by two stroke widths so
        // its stroke is not cut off at the view edge. Example: a 200x160 px view with 1 dp = 2 px
        // gives radius 80 and mOuterRadius 76.
        mOuterRadius = (radius - STROKE_WIDTH * 2);
        mTextSize = tool.dpToPx(36);

        Log.d(TAG, "mOuterRadius " + mOuterRadius + " w " + w + " mTextSize  " + mTextSize);
        invalidate();
    }

    @SuppressLint("NewApi")
    public void init() {
        // This runs inside the constructor, after super has read the layout attributes, so an
        // inflated button already has its id here. With the context-only constructor no id is set,
        // so the label stays empty.
        label = getChar();

        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }

        circleArea = new Rect();
        rectText = new Rect();
        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint();
        txtPaint.setColor(Color.WHITE);
        txtPaint.setStyle(Paint.Style.FILL);

        // Set textSize in dp
        txtPaint.setTextSize(tool.dpToPx(36));
        txtPaint.setShadowLayer(1, 0, tool.dpToPx(2), Color.BLACK);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode())
            txtPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "roboto-thin.ttf"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(STROKE_WIDTH);
        backgroundPaint.setColor(0x44ffffff);
        backgroundPaint.setAntiAlias(true);
        setClickable(true);
        invalidate();
        // When the preference has never been stored, feedback is on by default.
        visibleFeedback = Pref.getBoolean(getContext(), Pref.KEY_PIN_FEEDBACK, true);

    }

    public void setVisibleFeedback(boolean status) {
        this.visibleFeedback = status;
    }

    public boolean isVisibleFeedbackEnabled() {
        return visibleFeedback;
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        if (!isEnabled()) {
            // A disabled button still consumes the click, but it records no key and calls no
            // listener.
            return true;
        } else {
            // The digit is recorded before super runs any onClick listener.
            onTap();
            return super.performClick();
        }
    }

    /**
     * A linear search of digitIds. Any id not in the array returns "", and onTap then passes that
     * empty string to addKey.
     */
    protected String getChar() {
        for (int i = 0; i < digitIds.length; i++)
            if (digitIds[i] == this.getId())
                return "" + i;
        return "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                // The visible rectangle is fetched in screen coordinates so it can be compared
                // with the raw, screen-based touch coordinates.
                getGlobalVisibleRect(circleArea);
                if (circleArea.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    performClick();
                    setPressed(false);
                } else {
                    // A release outside the visible area records no key.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // After clearing the pressed state, this falls through into the ACTION_MOVE bounds
            // check.
            case MotionEvent.ACTION_OUTSIDE:
                setPressed(false);
            case MotionEvent.ACTION_MOVE:
                if (!circleArea.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    setPressed(false);
                    return false;
                }
                break;
            default:
                getGlobalVisibleRect(circleArea);
                if (!circleArea.contains((int) ev.getRawX(), (int) ev.getRawY()))
                    setPressed(false);
                break;
        }
        invalidate();
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(xCenter, yCenter, mOuterRadius, backgroundPaint);

        txtPaint.getTextBounds(label, 0, label.length(), rectText);
        // Moving the baseline down by half the glyph's bounding height centres the digit
        // vertically on yCenter.
        canvas.drawText(label, xCenter, yCenter + Math.abs(rectText.height() / 2), txtPaint);
        // The fill is drawn after the text, so the pressed tint covers the label as well.
        if (visibleFeedback && mPressed && isEnabled()) {
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(xCenter, yCenter, mOuterRadius, backgroundPaint);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // When feedback is off, this override does nothing at all and super.setPressed is never
        // called.
        if (visibleFeedback)
            if (pressed)
                //do when pressed
            {
                startPressed = System.currentTimeMillis();
                mPressed = true;
                invalidate();
            } else
                // do when released
            {
                long delta = System.currentTimeMillis() - startPressed;
                // Example: a release 50 ms after the press posts the clear 70 ms later, so the
                // fill stays up for the full 120 ms.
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

    /**
     * The context must be a LockScreen, or the cast throws. The key is the same string getChar
     * gives, and the call passes 30 to vibrate.
     */
    void onTap() {
        ((LockScreen) getContext()).addKey(getChar());
        ((LockScreen) getContext()).vibrate(30);
    }
}
