/*
 * Holds the inflated notification row as its only child and animates it after a swipe: either
 * easing it back to scroll 0 and full opacity, or pushing it out to the right while fading, then
 * running a callback. Each step runs in a posted runnable.
 */
package fenrelia.locker.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fenrelia.library.tool;
import fenrelia.locker.R;
import fenrelia.logger.Log;

public class NotificationView extends FrameLayout {
    protected static final String TAG = "NotificationView";

    public NotificationView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.notification, null);
        addView(view);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void cancelDismiss() {
        if (getScrollX() != 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
                        setAlpha((1 + getAlpha()) / 2);
                    scrollTo((getScrollX() + 0) / 2, 0);
                    cancelDismiss();
                }
            });
        } else if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
            setAlpha(1);
    }

    /**
     * @param runnable the runnable to execute once the view has scrolled out by at least 90% of its width
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void completeDismiss(final Runnable runnable) {
        if (-getScrollX() < getWidth() * .9f) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
                        setAlpha((0 + getAlpha()) / 2);
                    scrollTo((-getWidth() + getScrollX() - 1) / 2, 0);
                    Log.d(TAG, "Scrollto " + getScrollX() + " width" + getWidth());
                    completeDismiss(runnable);
                }
            });
        } else
            runnable.run();
    }
}
