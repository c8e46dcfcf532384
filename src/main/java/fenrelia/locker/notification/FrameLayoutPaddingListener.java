/*
 * A FrameLayout that captures the system window insets as a Rect and hands them to a
 * FitSystemWindowsListener. On KitKat Watch and later, an OnApplyWindowInsetsListener builds the
 * Rect and reports it at once. On older versions, fitSystemWindows stores the insets and onMeasure
 * forwards them on every measure pass. The rect field holds the latest insets for both paths.
 */
package fenrelia.locker.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import fenrelia.library.tool;

/**
 * Dispatches the fitSystemWindows to the
 * FrameLayout listener
 */
public class FrameLayoutPaddingListener extends FrameLayout {
    Rect rect;

    public interface FitSystemWindowsListener {
        void onFitSystemWindows(Rect insets);
    }

    FitSystemWindowsListener fitSystemWindowsListener;

    public FrameLayoutPaddingListener(Context context) {
        super(context);
    }

    public FrameLayoutPaddingListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutPaddingListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the passed Rect don't alter the stored value.
        // Returning true marks the insets as consumed, so they are not dispatched further.
        rect = new Rect(insets);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The listener and the insets must both be present. A measure pass before the first inset
        // dispatch, or before a listener is registered, forwards nothing.
        if (fitSystemWindowsListener != null && rect != null)
            fitSystemWindowsListener.onFitSystemWindows(rect);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void setFitSystemWindowsListener(final FitSystemWindowsListener fitSystemWindowsListener) {

        if (tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH)) {

            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    rect = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getStableInsetRight(), insets.getSystemWindowInsetBottom());

                    fitSystemWindowsListener.onFitSystemWindows(rect);

                    return insets;

                }
            });
        } else {
            this.fitSystemWindowsListener = fitSystemWindowsListener;
        }
    }


}
