package fenrelia.locker.splashscreen;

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

import fenrelia.library.tool;
import fenrelia.locker.R;

/**
 * Rounded, filled text button whose options come from the RoundedButton styleable; the icon set by
 * ic_src is drawn under the text, filling the padded area.
 */
public class RoundedButton extends TextView {

    Drawable shapeDrawable;
    int shadowRadius = tool.dpToPx(8);
    int shadowOffset = tool.dpToPx(8);
    int curvature = tool.dpToPx(24);
    int ANIMATION_IN_DURATION = 50;
    float REDUCTION_FACTOR = 0.95f;
    int backgroundTintColor;
    Boolean animate = false;
    Drawable shadowDrawable;
    Drawable drawable;
    Boolean shadow = true;

    public RoundedButton(Context context) {
        super(context);
        init();
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray xmlOptions = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedButton, 0, 0);

        try {
            // With no tint set the color is 0, which is fully transparent, so the button's
            // background is invisible.
            backgroundTintColor = xmlOptions.getColor(R.styleable.RoundedButton_backgroundTinta, 0);
            drawable = xmlOptions.getDrawable(R.styleable.RoundedButton_ic_src);
            shadow = xmlOptions.getBoolean(R.styleable.RoundedButton_shadow, true);
            animate = xmlOptions.getBoolean(R.styleable.RoundedButton_animate, false);
        } finally {
            // The TypedArray is recycled even when reading an attribute throws.
            xmlOptions.recycle();
        }
        init();
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray xmlOptions = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedButton, defStyleAttr, 0);

        try {
            backgroundTintColor = xmlOptions.getColor(R.styleable.RoundedButton_backgroundTinta, 0);
            drawable = xmlOptions.getDrawable(R.styleable.RoundedButton_ic_src);
            shadow = xmlOptions.getBoolean(R.styleable.RoundedButton_shadow, true);
            animate = xmlOptions.getBoolean(R.styleable.RoundedButton_animate, false);
        } finally {
            xmlOptions.recycle();
        }
        init();
    }

    /**
     * Creates a darker version of the color, keeping its alpha
     *
     * @param color The base color
     * @return The darkened color
     */
    int getPressedColor(int color) {
        float factor = 0.9f;

        // Each channel is multiplied by 0.9 and truncated, so 200 becomes 180; the min against 255
        // never changes the result since the factor is below 1.
        int r = (int) Math.min(Color.red(color) * factor, 255);
        int g = (int) Math.min(Color.green(color) * factor, 255);
        int b = (int) Math.min(Color.blue(color) * factor, 255);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Builds the right drawable for the button's background.
     * This drawable is a normal selector that changes colors
     * between two states:
     * <p>
     * -Normal       (    it's the default state    )
     * -Pressed      (represents when the user is pressing the button)
     *
     * @param background Button's background color
     */
    public StateListDrawable generateSelector(int background) {
        StateListDrawable res = new StateListDrawable();
        // The exit fade is only set when the API level is above 11.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            res.setExitFadeDuration(150);

        int pressed = getPressedColor(background);

        //PRESSED STATE
        res.addState(new int[]{android.R.attr.state_pressed}, generate(pressed));
        //NORMAL STATE
        res.addState(new int[]{}, generate(background));

        return res;
    }

    /**
     * Generates rounded button Drawable
     * Returns the builded drawable
     *
     * @param color Drawable's color
     */
    public Drawable generate(int color) {

        // the outer rounded rectangle
        // The rounded rect corners are a list of 8 radius values, an x/y pair for each
        // corner : top-left, top-right, bottom-right and bottom-left.
        float[] outerR = {curvature, curvature, curvature, curvature, curvature, curvature, curvature, curvature};

        RoundRectShape rs = new RoundRectShape(outerR, null, null);

        ShapeDrawable sd1 = new ShapeDrawable(rs);

        sd1.getPaint().setColor(color);
        sd1.getPaint().setStyle(Paint.Style.FILL);

        // Each call replaces the cached shapeDrawable, so after generateSelector it holds the
        // normal-state drawable.
        shapeDrawable = new InsetDrawable(sd1, 0, 0, 0, 0);

        return shapeDrawable;
    }

    /**
     * Initializes the view
     */
    void init() {
        // Creates the rounded drawable and gives it to the button as background
        setBackgroundDrawable(generate(backgroundTintColor));

        // On Lollipop and later the shadow comes from the system elevation
        if (shadow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline follows the rounded background, so the elevation shadow takes the same
            // rounded corners.
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            setElevation(tool.dpToPx(4));
        }
    }


    /**
     * Manually sets the background tint color
     *
     * @param color The new color
     */

    public void setBackgroundTintColor(int color) {
        // This replaces any background, including a selector from generateSelector, with a
        // single-color drawable that has no pressed state.
        setBackgroundDrawable(generate(color));
    }

    public boolean hasImage() {
        return drawable != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draws the image.
        if (drawable != null) {
            // The icon is drawn before super.onDraw so the text stays on top of it.
            drawable.setBounds(getPaddingLeft(),
                    getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            drawable.draw(canvas);
        }
        super.onDraw(canvas);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setPressed(boolean pressed) {
        if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (pressed) {
                // Pressing scales the view to 95% in 50 ms.
                animate().scaleY(REDUCTION_FACTOR).scaleX(REDUCTION_FACTOR).setDuration(ANIMATION_IN_DURATION).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                // The release is delayed by 50 ms, the length of the press animation, so a quick
                // tap still shows the shrink; it then grows back over 150 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            animate().scaleY(1.0F).scaleX(1.0F).setDuration(ANIMATION_IN_DURATION * 3).setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }
                }, ANIMATION_IN_DURATION);
            }
        }
        super.setPressed(pressed);
    }
}
