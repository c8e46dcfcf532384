package fenrelia.locker.jOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import fenrelia.Device;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.Pref;

/**
 * The lock screen, each time from the start: the app was started (WizardActivity sets up the
 * standalone lock screen and its host service) and the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideToUnlockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LaunchActivity> launch;
    private SlideToUnlock lock;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSettings.setCanDrawOverlays(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ComponentName home = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        security("", "");
        Robolectric.buildActivity(WizardActivity.class).setup();
        Device.run();
    }

    /** The PIN and recovery e-mail as SecurityPreferences stores them; an empty PIN is none. */
    private void security(String pin, String email) {
        CryptoPreferences prefs = new CryptoPreferences(app);
        prefs.setPin(pin);
        prefs.removeEmergencyPin();
        prefs.setEmail(email);
        prefs.commit();
        prefs.destroy();
        Pref.set(app, "securitySystem", !pin.isEmpty());
    }

    /** The screen goes off: the host service starts LaunchActivity, which starts the lock screen. */
    private void screenOff() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.run();
        Intent started;
        while (!LaunchActivity.class.getName().equals((started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()))
            ;
        launch = Robolectric.buildActivity(LaunchActivity.class, started).setup();
        Device.run();
        lockShown();
    }

    /** Once its window is there, the lock screen has the focus. */
    private void lockShown() {
        lock = Device.service(SlideToUnlock.class);
        if (lock != null)
            launch.windowFocusChanged(false);
    }

    /** The screen's frames for the given time: animations and scrolls run. */
    private void frames(long millis) {
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (lock != null && lock.getDecorView() != null)
                lock.getDecorView().draw(new Canvas(screen));
        }
    }

    /** A finger drag across the pager, above the tools panel. */
    private void swipe(float fromX, float toX) {
        View window = lock.getDecorView();
        float y = ((View) lock.findViewById(R.id.toolspanel).getParent()).getTop() - 20;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        frames(600);
    }

    private String text(int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenAppearsAfterTheDelayWithClockBatteryAndChosenBackground() throws Exception {
        Pref.set(app, Pref.KEY_DELAY_ON_START, "2");
        Pref.setInt(app, Pref.KEY_CLOCKFORMAT, Pref.h24);
        // a red picture chosen in the settings, as WallpaperPreferences stores it
        Bitmap red = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        WallpaperHelper.prepareWallpaper(app, red, app.getResources().getInteger(R.integer.overlaycolor));

        screenOff();
        assertNull(lock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.run();
        lockShown();
        assertNotNull(lock);
        View window = lock.getDecorView();
        assertTrue(window.isAttachedToWindow());
        for (int i = 0; i < 50 && !(lock.findViewById(R.id.background).getBackground() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            frames(16);
        }

        assertTrue(text(R.id.clock), text(R.id.clock).matches("\\d\\d:\\d\\d"));
        assertEquals("45%", text(R.id.batteryPercentage));
        assertEquals(R.drawable.bat_40, shadowOf(((ImageView) lock.findViewById(R.id.battery)).getDrawable()).getCreatedFromResId());
        Bitmap background = ((BitmapDrawable) lock.findViewById(R.id.background).getBackground()).getBitmap();
        int pixel = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 50);
        Bitmap blurred = ((TranslucentRelativeLayout) lock.findViewById(R.id.toolspanel)).getBlurred();
        pixel = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() - 1);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 50);
    }

    @Test
    public void withoutPinSlidingToASidePageUnlocks() throws Exception {
        screenOff();
        View window = lock.getDecorView();
        swipe(40, 300);
        Device.run();

        assertFalse(window.isAttachedToWindow());
        assertTrue(launch.get().isFinishing());
        assertTrue(Pref.getBoolean(app, Pref.KEY_UNLOCKED_ONCE, false));
        assertNull(Device.service(SlideToUnlock.class));
    }

    /** The PIN page the pager shows. */
    private PinPage pinPage() {
        return (PinPage) SlideToUnlock.mPager.getChildAt(SlideToUnlock.mPager.getCurrentItem());
    }

    /** Taps the keys of the PIN page. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            int id = key == '<' ? R.id.cancellaPin : key == '0' ? R.id.button11
                    : app.getResources().getIdentifier("button" + key, "id", app.getPackageName());
            pinPage().findViewById(id).performClick();
            frames(50);
        }
    }

    /** The filled dots of the PIN page, as drawn. */
    private int dots() {
        ShakePinDisplay display = (ShakePinDisplay) pinPage().findViewById(R.id.pin_display);
        Bitmap drawn = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(drawn));
        float dp = display.getResources().getDisplayMetrics().density;
        int filled = 0;
        for (int i = 0; i < 4; i++)
            if (Color.alpha(drawn.getPixel((int) ((6 + 36 * i) * dp), display.getHeight() / 2)) > 200)
                filled++;
        return filled;
    }

    @Test
    public void withPinSlidingShowsThePinPageThatChecksThePin() throws Exception {
        security("1234", "");
        Pref.set(app, Pref.KEY_HAPTIC_FEEDBACK, false);
        screenOff();
        View window = lock.getDecorView();
        Vibrator vibrator = (Vibrator) lock.getSystemService(Context.VIBRATOR_SERVICE);
        swipe(40, 300);
        assertTrue(window.isAttachedToWindow());
        assertTrue(pinPage().isShown());
        assertFalse(pinPage().isRecoverPinButtonVisible());

        type("12");
        assertEquals(2, dots());
        type("<");
        assertEquals(1, dots());
        type("99");
        pinPage().findViewById(R.id.button9).performClick();
        // a wrong PIN: the dots shake, then they are empty and the keys work again
        assertNotNull(pinPage().findViewById(R.id.pin_display).getAnimation());
        frames(1000);
        assertTrue(pinPage().findViewById(R.id.button5).isEnabled());
        assertEquals(0, dots());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        Pref.set(app, Pref.KEY_HAPTIC_FEEDBACK, true);
        type("0000");
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
        frames(1000);
        assertFalse(pinPage().isRecoverPinButtonVisible());
        type("5555");
        frames(1000);
        assertTrue(pinPage().isRecoverPinButtonVisible());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        frames(600);
        assertEquals(1, SlideToUnlock.mPager.getCurrentItem());

        swipe(40, 300);
        type("1234");
        frames(300);
        Device.run();
        assertFalse(window.isAttachedToWindow());
    }
}
