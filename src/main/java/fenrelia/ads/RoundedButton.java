/*
 * Renders a TextView on a rounded, color-filled background that darkens while pressed, optionally
 * with an elevation shadow, a scale-down press animation and an image drawn under the text.
 * Constructors read the custom attributes first and then call init, which installs the selector
 * that generateSelector builds from two generate calls; setBackgroundTintColor rebuilds that
 * selector later. onDraw paints the image, and setPressed drives the animation.
 */
package fenrelia.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

public class RoundedButton extends TextView {

    /**
     * Turns the dp-based sizes below into pixels; at a density of 2, curvature becomes 48 pixels.
     */
    float density = getResources().getDisplayMetrics().density;
    float shadowRadius = 8 * density;
    float shadowOffset = 8 * density;
    float curvature = 24 * density;

    int backgroundTintColor;
    Drawable drawable;
    Drawable shapeDrawable;
    Drawable shadowDrawable;

    Boolean shadow = true;
    Boolean animate = false;

    /**
     * Shrink duration in milliseconds; the release animation takes three times as long.
     * REDUCTION_FACTOR scales the view to 95% while it is pressed.
     */
    int ANIMATION_IN_DURATION = 50;
    float REDUCTION_FACTOR = 0.95f;

    public RoundedButton(Context context) {
        super(context);
        init();
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes missing from the XML fall back to these defaults: tint 0 (fully transparent),
        // shadow on, animation off.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RoundedButton,
                0,
                0);

        try {
            backgroundTintColor = typedArray.getColor(R.styleable.RoundedButton_backgroundTinta, 0);
            drawable = typedArray.getDrawable(R.styleable.RoundedButton_ic_src);
            shadow = typedArray.getBoolean(R.styleable.RoundedButton_shadow, true);
            animate = typedArray.getBoolean(R.styleable.RoundedButton_animate, false);
        } finally {
            // The TypedArray must be recycled even if reading fails, so this is done in finally.
            typedArray.recycle();
        }
        init();
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RoundedButton,
                0,
                0);

        try {
            backgroundTintColor = typedArray.getColor(R.styleable.RoundedButton_backgroundTinta, 0);
            shadow = typedArray.getBoolean(R.styleable.RoundedButton_shadow, true);
        } finally {
            typedArray.recycle();
        }
        init();
    }

    // Darkens each channel by 10% for the pressed state
    int getPressedColor(int color) {
        // Example: a channel of 200 becomes 180, while alpha is carried over unchanged.
        int red = (int) Math.min(Color.red(color)*0.9f, 255);
        int green = (int) Math.min(Color.green(color)*0.9f, 255);
        int blue = (int) Math.min(Color.blue(color)*0.9f, 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public StateListDrawable generateSelector(int color){

        StateListDrawable res = new StateListDrawable();
        // Fades between states over 150 ms where the platform supports it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            res.setExitFadeDuration(150);
        }
        int pressedColor = getPressedColor(color);
        // The pressed entry is added first because a StateListDrawable uses the first entry that
        // matches; the empty state set matches anything and acts as the fallback.
        res.addState(new int[]{android.R.attr.state_pressed}, generate(pressedColor));
        res.addState(new int[0], generate(color));
        return res;
    }

    public Drawable generate(int color) {
        // All eight radii, an x and y pair for each corner, use the same curvature; the null inner
        // shape gives a solid fill.
        float[] outerR = new float[]{curvature, curvature, curvature, curvature, curvature, curvature, curvature, curvature};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable sd1 = new ShapeDrawable(rr);
        sd1.getPaint().setColor(color);
        sd1.getPaint().setStyle(Paint.Style.FILL);

        // A zero inset leaves the bounds as they are; the field keeps the drawable generated last,
        // which inside generateSelector is the unpressed one.
        shapeDrawable = new InsetDrawable(sd1, 0, 0, 0, 0);
        return shapeDrawable;
    }

    void init() {
        setBackgroundDrawable(generateSelector(backgroundTintColor));

        if(shadow)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The outline follows the rounded background, so the elevation shadow takes the
                // same shape.
                setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                setElevation(4*density);
            }
    }


    public void setBackgroundTintColor(int color) {
        setBackgroundDrawable(generateSelector(color));
    }

    public boolean hasImage() {
        return (drawable != null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            // The image stretches over the padded content area and is drawn before super.onDraw,
            // so the text appears on top of it.
            drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            drawable.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setPressed(boolean pressed) {
        if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (pressed) {
                animate().scaleY(REDUCTION_FACTOR).scaleX(REDUCTION_FACTOR).setDuration(ANIMATION_IN_DURATION).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                // On release the view waits one shrink duration, so a quick tap can finish
                // shrinking, and then grows back over 150 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            animate().scaleY(1).scaleX(1).setDuration(ANIMATION_IN_DURATION * 3).setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }
                }, ANIMATION_IN_DURATION);
            }
        }
        // The pressed state is always passed on, so the background selector still switches color.
        super.setPressed(pressed);
    }

}
