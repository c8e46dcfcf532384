/*
 * Custom view that draws four circle outlines in a row and fills the first nCircleFull of them,
 * one per entered PIN digit. Centres are recomputed whenever the size changes, since their y
 * depends on the height. A wrong PIN plays the shake animation. The listener callbacks mark the
 * view as shaking and disable touch on the SlideToUnlock host while the animation runs. When it
 * ends they reset the fill count and re-enable touch 30 ms later, so the host context must be a
 * SlideToUnlock.
 */
package fenrelia.locker.jOS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * Visualizza l'inserimento del PIN e, in caso di errore, lo fa tremare
 */
public class ShakePinDisplay extends  View implements Animation.AnimationListener{
    private static final String TAG = "ShakePinDisplay";
    /**
     * Number of slots; pinCenter and the draw loop are both sized by it.
     */
    private final int nCircle = 4;
    private int nCircleFull = 0;
    /**
     * One centre for each of the nCircle slots.
     */
    private final Point [] pinCenter = new Point[nCircle];
    private int mWidth;
    private int mHeight;
    private Paint mCircleDefaultPaintFill;
    private Paint mCircleDefaultPaintOutline;
    private final int spaceBetweenPin = tool.dpToPx(24f);
    private final float outlineCircleRadius = tool.dpToPx(6f);
    /**
     * The fill radius is 80% of the outline radius and the stroke is 20% of it, so the dot sits
     * inside the ring.
     */
    private final float fillCircleRadius = outlineCircleRadius * 0.8f;
    private final float outlineCircleStrokeWidth = outlineCircleRadius * 0.2f;
    private Animation mAnimationShake;
    private boolean isShaking;
    public ShakePinDisplay(Context context) {
        super(context);
        init();
    }

    public ShakePinDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mAnimationShake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        mAnimationShake.setAnimationListener(this);
        calculatePinCenters();
        mCircleDefaultPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDefaultPaintFill.setStyle(Paint.Style.FILL);
        mCircleDefaultPaintFill.setColor(Color.WHITE);
        mCircleDefaultPaintFill.setAlpha(240);
        mCircleDefaultPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleDefaultPaintOutline.setStyle(Paint.Style.STROKE);
        mCircleDefaultPaintOutline.setColor(Color.WHITE);
        mCircleDefaultPaintOutline.setAlpha(245);
        mCircleDefaultPaintOutline.setStrokeWidth(outlineCircleStrokeWidth);
    }

    private void calculatePinCenters()
    {
        for (int i = 0;i< nCircle;i++)
        {
            // Each slot advances by one diameter plus the gap. If 6 dp were 12 px and 24 dp were
            // 48 px, the step is 24 + 48 = 72, giving centres at x = 12, 84, 156 and 228.
            int centerX = (int) outlineCircleRadius + (2 * (int)outlineCircleRadius) * i + spaceBetweenPin*i;
            // mHeight is 0 on the first call from init, so the centres only get the right y after
            // onSizeChanged.
            pinCenter[i] = new Point( centerX,mHeight/2);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        Log.d(TAG,"Width: " +mWidth + " heigth: " + mHeight);
        calculatePinCenters();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < nCircle; i++) {
            // Both radii subtract half the stroke width, so the outline's outer edge lands on
            // outlineCircleRadius and the fill is shrunk by the same amount.
            canvas.drawCircle(pinCenter[i].x, pinCenter[i].y, outlineCircleRadius - outlineCircleStrokeWidth / 2, mCircleDefaultPaintOutline);
            if (i < nCircleFull)
                canvas.drawCircle(pinCenter[i].x, pinCenter[i].y, fillCircleRadius - outlineCircleStrokeWidth / 2, mCircleDefaultPaintFill);
        }
    }

    public void onWrongPin() {
        // A second wrong PIN during an active shake does not restart it.
        if (!isShaking) {
            startAnimation(mAnimationShake);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Entries are cleared when the shake ends, not when the wrong PIN is reported.
        isShaking = false;
        nCircleFull = 0;
        // The redraw and the touch re-enable run 30 ms later through the view's message queue.
        postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            invalidate();
                            ((SlideToUnlock) getContext()).enableTouch();
                        }
                    }, 30
        );

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }



    @Override
    public void onAnimationStart(Animation animation) {
        // Touch is disabled for the whole shake, so no digits are added while the circles move.
        isShaking = true;
        ((SlideToUnlock) getContext()).disableTouch();

    }

    public void addEntry() {
        // Entries beyond four are ignored.
        if (nCircleFull < nCircle) {
            nCircleFull ++;
            invalidate();
        }
    }
    public void removeEntry() {
        // Only counts from 1 to 3 can be decremented; at 0 or at the full 4 the call does nothing.
        if (nCircleFull> 0 && nCircleFull < nCircle) {
            nCircleFull--;
            invalidate();
        }
    }

    public void clear() {
        nCircleFull = 0;
        invalidate();
    }
}
