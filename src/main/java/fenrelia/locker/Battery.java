/*
 * Shows the battery percentage as this view's text and blinks it while charging or full. A
 * receiver registered on attach and removed on detach stores percentage and charging state in the
 * public fields, then calls update; the battery-change broadcast is sticky, so registration
 * normally delivers the current state at once.
 */
package fenrelia.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Simple battery visualizer
 * May auto update, see {@link #onAttachedToWindow()}
 */
public class Battery extends TextView {

    /**
     * Percentage from 0 to 100; stays at 50 until a broadcast carries both level and scale.
     */
    public int level = 50;
    public boolean isCharging ;

    BroadcastReceiver batteryRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if(level != -1 && scale != -1) {
                // Divides as floats then truncates, e.g. level 3 on scale 4 gives 75.
                Battery.this.level = (int)(((float)level / (float)scale) * 100.0f);
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A missing status reads as -1 and so counts as not charging.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || status == BatteryManager.BATTERY_STATUS_FULL;
            update();
        }
    };

    public Battery(Context context) {
        super(context);
    }

    public Battery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Battery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Battery(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // register battery refresh for this view.
        getContext().registerReceiver(batteryRefreshReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Must pair with the registration in onAttachedToWindow so the context stops delivering
        // broadcasts to a detached view.
        super.onDetachedFromWindow();

        // unregister battery refresh for this view.
        getContext().unregisterReceiver(batteryRefreshReceiver);
    }

    public void update() {
        // A TextView has no children, so this finds only this view itself, and only when its id is
        // R.id.battery; otherwise nothing changes.
        TextView battery = findViewById(R.id.battery);

        if (battery != null) {
            if(isCharging) {
                battery.setText(level + "%");
                // Each charging update starts a fresh blink, replacing the running one.
                AlphaAnimation blink = new AlphaAnimation(1f, 0f); // fading out
                blink.setRepeatCount(Animation.INFINITE); // for the infinity
                blink.setDuration(1000); // set the duration
                blink.setRepeatMode(Animation.REVERSE); // reverse animation at end so the button will fade back in
                battery.startAnimation(blink);
            } else {
                battery.setText(level + "%");
                battery.clearAnimation();
            }

        }
    }
}
