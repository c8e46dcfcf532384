/*
 * A bottom panel that slides by scrolling its parent view vertically. When closed, the parent sits
 * at minScroll and only a HEIGHT_OUT_AREA strip with three dots shows; when open, the scroll is 0.
 * The touch listener only works while the SlideToUnlock pager is on page 1, and it drags the
 * parent by calling scrollParentTo. Releasing a drag starts an open or close animation, run by a
 * Scroller and stepped by runnables the code posts to itself. Each scroll position sets the alpha
 * of every OverlayableView below the panel. onDraw paints the matching part of a blurred bitmap,
 * the dots and an overlay colour.
 */
package fenrelia.locker.jOS;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import fenrelia.library.tool;
import fenrelia.logger.Log;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class TranslucentRelativeLayout extends LinearLayout {

    static final int DEFAULT_DURATION = 400;
    /**
     * Parent scroll value for the fully open panel. Close targets minScroll, which is negative.
     */
    static final int MAX_SCROLL = 0;
    static final String TAG = TranslucentRelativeLayout.class.getSimpleName();
    /**
     * Height of the strip left showing when the panel is closed.
     */
    public static final int HEIGHT_OUT_AREA = tool.dpToPx(48);
    static final int DOTS_RADIUS = tool.dpToPx(3);
    Scroller mScroller;
    int mScreenHeight;
    Paint overlay;
    Paint buttonpaint;

    protected Bitmap blurred;

    private int mWidth;
    private int mHeight;
    private View mParent;
    private int minScroll;
    private int mBottomPadding = 0;
    int centerDotsX;
    int centerDotsY;
    Rect area = new Rect();
    Rect cut = new Rect();
    Paint alpha = new Paint();

    /**
     * Filled on first use by generateChildrenCache and never cleared afterwards.
     */
    ArrayList<OverlayableView> overlayableViewChildren = new ArrayList<>();
    private tool.SimpleDisplayMetric mSimpleDisplayMetric;
    /**
     * When the user is touching the screen, this class intercepts
     * every touch event in order to achieve the desired behaviour
     */
    public View.OnTouchListener otl = new View.OnTouchListener() {
        float x;
        float y;
        float dx;
        float dy;
        int scrollDeltaY;
        float motionInitialX;
        float motionInitialY;
        int newy;
        static final String TAG = "OnTouchListener";

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int currentItem = -1;

            if (SlideToUnlock.mPager != null)
                currentItem = SlideToUnlock.mPager.getCurrentItem();
            // Drags are handled only on pager page 1 and only when neither this panel's animation
            // nor the pager is moving. Otherwise the listener returns false and the event passes
            // on.
            if (currentItem == 1 && !mIsRunning && !SlideToUnlock.isScrolling) {
                x = event.getRawX();
                y = event.getRawY();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:
                        dx = x - motionInitialX;
                        dy = y - motionInitialY;

                        // Example: screen 1920, mHeight 800, finger at 1500 and scrollDeltaY 20
                        // give -360. That value lies between minScroll (-704 when the strip is 96
                        // px) and 0, so newy is -360.
                        int proposedY = mScreenHeight - mHeight
                                - (int) y + scrollDeltaY;
                        newy = Math.min(MAX_SCROLL, Math.max(minScroll, proposedY));
                        Log.d(TAG, "proposedY: " + proposedY + " newy:" + newy);
                        // Check if I have to scroll vertically or horizontally
                        if (Math.abs(dx) > Math.abs(dy)) {
                            // The movement is more horizontal than vertical
                            Log.v(TAG, "ACTION_MOVE: left or right");
                            break;
                        }
                        Log.v(TAG, "ACTION_MOVE: scrolling");

                        scrollParentTo(0, newy);
                        break;

                    /* CASE ON_DOWN */
                    case MotionEvent.ACTION_DOWN:
                        motionInitialX = event.getRawX();
                        motionInitialY = event.getRawY();
                        // Saved at touch down and added to every ACTION_MOVE target. The absolute
                        // value keeps it non-negative.
                        scrollDeltaY = Math.abs(mScreenHeight
                                - ((int) y + mHeight + mParent.getScrollY()));
                        Log.d(TAG, "scrollDeltaY " + scrollDeltaY);
                        break;

                    /* CASE ON_UP */
                    case MotionEvent.ACTION_UP:
                        dx = x - motionInitialX;
                        dy = y - motionInitialY;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            Log.w(TAG, "ACTION_UP: left or right");
                        }
                        // The animation is shorter for short swipes: dy 150 gives 250 ms, and any
                        // swipe of 300 px or more uses the full 400 ms.
                        int duration = (int) Math.min(DEFAULT_DURATION, Math.abs(dy) + 100);
                        // A downward swipe closes the panel. Zero or upward movement, including a
                        // plain tap, opens it.
                        if (dy > 0) {
                            Log.d(TAG, "ACTION_UP: " + dy + " close()");
                            close(duration);
                        } else {
                            Log.d(TAG, "ACTION_UP: " + dy + " open()");
                            open(duration);
                        }
                        break;

                    default:
                        return false;
                }
                return true;
            }
            return false;
        }
    };


    public TranslucentRelativeLayout(Context context) {
        super(context);
        init();
    }

    public TranslucentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TranslucentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        // Negative, so a closed parent is scrolled down and only the strip shows. Example: h 800
        // with a 96 px strip and no padding gives -704; bottom padding makes it less negative.
        minScroll = -(mHeight - HEIGHT_OUT_AREA) + mBottomPadding;
        mSimpleDisplayMetric.refresh();
        mScreenHeight = mSimpleDisplayMetric.realHeight;

        centerDotsX = mWidth / 2;
        centerDotsY = HEIGHT_OUT_AREA / 2;
        // After every size change the panel starts again in the closed position.
        scrollParentTo(0, minScroll);
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "Width: " + mWidth + " heigth: " + mHeight);
    }

    @SuppressLint("NewApi")
    private void init() {

        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mSimpleDisplayMetric = new tool.SimpleDisplayMetric(getContext());
        setOnTouchListener(otl);
        setWillNotDraw(false);
        // During inflation the parent is usually not attached yet, so the other methods fetch
        // mParent again when it is still null.
        if (mParent == null)
            mParent = (View) getParent();

        initPaint();
        mScroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
    }

    void setPaddingBottom(int paddingBottom) {
        Log.d(TAG, "Padding Bottom = " + paddingBottom);
        mBottomPadding = paddingBottom;
        if (paddingBottom != 0) {
            if (mParent == null) mParent = (View) getParent();
            // The cast assumes this view sits in a FrameLayout. Both this view and its parent grow
            // taller by the padding.
            ViewGroup.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.height += paddingBottom;
            this.setLayoutParams(lp);
            lp = mParent.getLayoutParams();
            lp.height += paddingBottom;
            mParent.setLayoutParams(lp);
            scrollParentTo(0, minScroll);
            invalidate();
        }
    }


    public Bitmap getBlurred() {
        return blurred;
    }

    public void setBlurred(Bitmap blurred) {
        this.blurred = blurred;
        postInvalidate();
    }

    @SuppressLint("NewApi")
    void initPaint() {
        overlay = new Paint();
        overlay.setStyle(Paint.Style.FILL);
        overlay.setColor(Color.WHITE);
        this.buttonpaint = new Paint();
        buttonpaint.setColor(Color.WHITE);
        buttonpaint.setDither(true);
        buttonpaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Update the area where draw the background bitmap
        int y = Math.abs(mParent.getScrollY());
        // The drawn height shrinks as the parent scrolls down. At a scroll of -704 with mHeight
        // 800, only the 96 px strip is painted.
        area.set(0, 0, mWidth, mHeight - y);

        // The view's on-screen rectangle is used as the source region, so the bitmap pixels line
        // up with the panel's place on screen.
        getGlobalVisibleRect(cut);
        if (blurred != null) {
            canvas.drawBitmap(blurred, cut, area, alpha);
            drawDots(canvas);
            // The overlay is drawn last, so it tints both the bitmap and the dots.
            canvas.drawRect(area, overlay);


        } else
            Log.w(TAG, "Blur is null!");

    }

    private void drawDots(Canvas canvas) {
        canvas.drawCircle(centerDotsX, centerDotsY, DOTS_RADIUS, buttonpaint);
        // Side dots sit three radii from the centre, which leaves one radius of gap between dots.
        canvas.drawCircle(centerDotsX + (DOTS_RADIUS * 3), centerDotsY, DOTS_RADIUS, buttonpaint);
        canvas.drawCircle(centerDotsX - (DOTS_RADIUS * 3), centerDotsY, DOTS_RADIUS, buttonpaint);
    }

    public void setInnerAlpha(float alpha) {
        setInnerAlpha(this, alpha);
    }

    @SuppressLint("NewApi")
    private void setInnerAlpha(ViewGroup layout, float falpha) {
        generateChildrenCache(layout);
        for (OverlayableView child : overlayableViewChildren)
            child.setAlpha(falpha);
    }

    public void setOverlayColor(int color) {
        overlay.setColor(color);
        int falpha = Color.alpha(color);
        Log.d(TAG, "OverlayColor" + Integer.toHexString(color) + "falpha value" + Integer.toHexString(falpha));
        // The dots fade at twice the overlay's opacity. Overlay alpha 64 gives dot alpha 127, and
        // 128 or more hides the dots.
        buttonpaint.setAlpha(Math.max(0, 255 - 2 * falpha));
        setInnerOverlayColor(this, color);
        invalidate();
    }

    private void setInnerOverlayColor(ViewGroup layout, int color) {
        generateChildrenCache(layout);
        for (OverlayableView child : overlayableViewChildren)
            child.setOverlayColor(color);
    }

    private void generateChildrenCache(ViewGroup layout) {
        // Recursively search for children; the cache is filled once, from the panel itself
        if (layout != this || overlayableViewChildren.isEmpty())
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);

                if (child instanceof ViewGroup) {
                    generateChildrenCache((ViewGroup) child);
                } else if (child instanceof OverlayableView)
                    overlayableViewChildren.add((OverlayableView) child);
            }
    }

    /**
     * Set only inside the posted runnable, so it becomes true at the first animation step, not
     * when open or close is called.
     */
    private boolean mIsRunning = false;

    public void open() {
        open(DEFAULT_DURATION);
    }

    public void close() {
        close(DEFAULT_DURATION);
    }

    public void open(int duration) {
        if (mIsRunning) Log.w(TAG, "open() is yet running!");
        else {
            if (mParent == null) mParent = (View) getParent();
            // Example: with the parent at -704, dy is 704 and the scroll animates up to 0.
            int dy = MAX_SCROLL - mParent.getScrollY();
            Log.d(TAG, "open(): dy " + dy);
            if (dy != 0) {
                mScroller.startScroll(0, mParent.getScrollY(), 0, dy, duration);
                // Each step advances the scroller, reposts itself while computeScrollOffset
                // returns true, and then applies the current Y. The final step applies the end
                // position.
                post(new Runnable() {
                    public void run() {
                        mIsRunning = true;
                        if (mScroller.computeScrollOffset())
                            post(this);
                        else mIsRunning = false;

                        scrollParentTo(0, mScroller.getCurrY());
                    }
                });
            }
        }
    }

    public void close(int duration) {
        if (mIsRunning) Log.w(TAG, "close() is yet running!");
        else {
            if (mParent == null) mParent = (View) getParent();
            // Close replaces a non-positive duration with the default; open does not.
            if (duration <= 0) duration = DEFAULT_DURATION;
            int dy = minScroll - (mParent.getScrollY());
            Log.d(TAG, "close(): dy " + dy);
            if (dy != 0) {
                mScroller.startScroll(0, mParent.getScrollY(), 0, dy, duration);
                post(new Runnable() {
                    public void run() {
                        mIsRunning = true;
                        if (mScroller.computeScrollOffset())
                            post(this);
                        else mIsRunning = false;

                        scrollParentTo(0, mScroller.getCurrY());
                    }
                });
            }
        }
    }

    public void scrollParentByDiff(int dx, int dy) {
        if (mParent == null) mParent = (View) getParent();
        mParent.scrollBy(dx, dy);
    }

    @SuppressLint("NewApi")
    public void scrollParentTo(int x, int y) {
        if (mParent == null) mParent = (View) getParent();
        // The x argument is ignored; the parent only ever scrolls vertically.
        mParent.scrollTo(0, y);
        // compute the degree of alpha from the scrolling
        float delta = (float) Math.abs((Math.pow(minScroll - y, 2.0) / Math.pow(minScroll, 2.0)));
        setInnerAlpha(delta);

        // Only the rectangle set by the last onDraw is redrawn.
        this.invalidate(area);
    }

    public boolean isOpen() {
        if (mParent == null) mParent = (View) getParent();
        // Any scroll other than minScroll counts as open, including a drag or animation that is
        // partway through.
        return mParent.getScrollY() != minScroll;
    }
}
