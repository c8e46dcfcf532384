/*
 * A FrameLayout that takes over a touch gesture from its children once the finger has moved far
 * enough to the right, so that the wrapper itself receives the rest of the drag. The press
 * position is stored on ACTION_DOWN and compared on each later move; every other action falls
 * through to the FrameLayout default.
 */
package fenrelia.locker.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fenrelia.library.tool;

public class DismissableWrapperView extends FrameLayout {

    /**
     * Screen X of the last ACTION_DOWN; getRawX is used so the comparison is not affected by where
     * this view sits or scrolls.
     */
    private float startx;

    public DismissableWrapperView(Context context) {
        super(context);
    }

    public DismissableWrapperView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DismissableWrapperView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DismissableWrapperView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isDragging = false;
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                startx = ev.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only a move more than 24dp to the right of the down point is intercepted; down
                // and up events are never intercepted here.
                if (ev.getRawX()-startx > tool.dpToPx(24)) {
                    isDragging = true;
                }
                break;
            default:
                // Any action other than DOWN and MOVE, such as UP or CANCEL, gets the FrameLayout
                // decision.
                isDragging = super.onInterceptTouchEvent(ev);
                break;
        }
        return isDragging;
    }
}
