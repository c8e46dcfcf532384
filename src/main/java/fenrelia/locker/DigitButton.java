/*
 * One key of the PIN pad, driving the LockScreen that hosts it. button12 calls backspace(),
 * button10 calls clearPin(), and every other key appends the digit given by its position in
 * digitIds; each action is followed by vibrate(30). On API 20 and later, touches take the standard
 * ImageButton path, which reaches performAction() through performClick(). On older versions,
 * onTouchEvent tracks press and release itself, and setPressed() dims the key while it is pressed.
 */
package fenrelia.locker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

public class DigitButton extends ImageButton {

    private Rect buttonArea;
    long startPressed;
    static final long MIN_FEEDBACK_DURATION=120; //ms
    private static final String TAG = "DigitButton";
    public boolean visibleFeedback =true;

    /**
     * The index in this array is the digit a key types: button11 types 0, button1 types 1, and so
     * on up to button9.
     */
    int[] digitIds = new int[]{
            R.id.button11,
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
            R.id.button8,
            R.id.button9
    };

    // constructors
    public DigitButton(Context context) {
        super(context);
        init();
    }

    public DigitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        visibleFeedback= Pref.getBoolean(getContext(), Pref.KEY_PIN_FEEDBACK, true);


        // Reused by every touch check below, so no Rect is allocated per event.
        buttonArea = new Rect();
        //without visible feedback, replace the default background with a transparent one
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP) && !visibleFeedback) {
            setBackgroundDrawable(new ColorDrawable(0x00000FFF));
        }
    }

    public void setVisibleFeedback(boolean status) {
        visibleFeedback=status;
    }

    public boolean isVisibleFeedbackEnabled() {
        return visibleFeedback;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;

            // Below API 20, a down press marks the key pressed. A release inside the key's global
            // visible rect runs the action at once, without performClick(). Cancel and outside
            // clear the pressed state and then fall through to the move check, which also clears
            // it once the finger leaves the rect.
            if (tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
                result= super.onTouchEvent(ev);
            } else{
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        getGlobalVisibleRect(buttonArea);
                        if (buttonArea.contains((int) ev.getRawX(),
                                (int) ev.getRawY())) {
                            performAction();
                            setPressed(false);
                            break;
                        }
                        // A release outside the key is reported as not handled.
                        return result;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        setPressed(false);
                    case MotionEvent.ACTION_MOVE:
                        getGlobalVisibleRect(buttonArea);
                        if (!buttonArea.contains((int) ev.getRawX(),
                                (int) ev.getRawY())) {
                            Log.d(TAG, "Moving out");
                            setPressed(false);
                            return result;
                        }
                        break;
                    default:
                        Log.d(TAG, "Default");
                        getGlobalVisibleRect(buttonArea);
                        if (!buttonArea.contains((int) ev.getRawX(),
                                (int) ev.getRawY())) {
                            setPressed(false);
                        }
                        break;
                }
                result=true; // il pulsante ha gestito il touch
            }
        return result;
    }

    @Override
    public void setPressed (boolean pressed) {
        if(tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH))
            super.setPressed(pressed);
        else if (visibleFeedback) {
            //simulate the default feedback
            if (pressed) {

                startPressed=System.currentTimeMillis();
                // ImageView's int alpha runs from 0 to 255, so 127 is about half opacity.
                setAlpha(127);
            } else {
                //check how long pressed feedback has been visible
                long delta = System.currentTimeMillis()-startPressed;
                // Keeps the dimmed state visible for at least 120 ms. If the key is released 50 ms
                // after the press, full alpha returns after another 70 ms.
                if (delta<MIN_FEEDBACK_DURATION) {
                    //post this in the future
                    Runnable noPressEffect = new Runnable() {
                        @Override
                        public void run() {
                            setAlpha(255);
                        }
                    };
                    postDelayed(noPressEffect, MIN_FEEDBACK_DURATION-delta);


                }else
                    setAlpha(255);
            }
        }
    }


    @Override
    public boolean performClick () {
        performAction();
        return super.performClick ();
    }


    public void performAction() {
        // Disabled keys do nothing. The context must be a LockScreen, or the cast fails.
        if (isEnabled()) {
            if (getId() == R.id.button12) {
                ((LockScreen) getContext()).backspace();
            } else if ( getId() == R.id.button10) {
                ((LockScreen) getContext()).clearPin();
            } else {
                ((LockScreen) getContext()).addKey(getChar());
            }
            ((LockScreen)getContext()).vibrate(30);
        }
    }

    /**
     * Returns the empty string for ids that are not in digitIds.
     */
    protected String getChar() {
        for (int i = 0; i < digitIds.length; i++)
            if (digitIds[i] == getId())
                return "" + i;
        return "";
    }
}
