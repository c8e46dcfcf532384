package fenrelia.locker.jOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdService;

import fenrelia.Device;
import fenrelia.ads.sln.OfferServer;
import fenrelia.locker.Clock;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.LockscreenContext;
import fenrelia.locker.MusicWidget;
import fenrelia.locker.ResetPinServer;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.NotificationListener;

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
        Device.prepare();
        ShadowSettings.setCanDrawOverlays(true);
        // Sticky, so a receiver registered later still gets it: level 45 of 100, discharging. The
        // clock test expects "45%" and bat_40 from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // No PIN and no e-mail unless a test sets them again.
        security("", "");
        Robolectric.buildActivity(WizardActivity.class).setup();
        Device.run();
    }

    /** The PIN and recovery e-mail as SecurityPreferences stores them; an empty PIN is none. */
    private void security(String pin, String email) {
        CryptoPreferences prefs = new CryptoPreferences(app);
        prefs.setPin(pin);
        // The emergency PIN is removed so a recovery from an earlier step cannot carry over.
        prefs.removeEmergencyPin();
        prefs.setEmail(email);
        prefs.commit();
        prefs.destroy();
        // securitySystem follows the PIN: true only when one is set.
        Pref.set(app, "securitySystem", !pin.isEmpty());
    }

    /** The screen goes off: the host service starts LaunchActivity, which starts the lock screen. */
    private void screenOff() throws Exception {
        // Drains earlier activity starts so the loop below sees only those of this screen-off.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        // The device is made non-interactive before the broadcast, as on a real screen-off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.run();
        Intent started;
        // Other started activities are skipped; a LaunchActivity must have been started.
        while (!LaunchActivity.class.getName().equals((started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()))
            ;
        launch = Robolectric.buildActivity(LaunchActivity.class, started).setup();
        Device.run();
        // With a start delay set, no lock screen exists yet and lock stays null.
        lockShown();
    }

    /** Once its window is there, the lock screen has the focus. */
    private void lockShown() {
        lock = Device.service(SlideToUnlock.class);
        if (lock != null)
            launch.windowFocusChanged(false);
    }

    /**
     * The screen's frames for the given time: each frame the clock moves on, the due tasks run (one
     * that posts itself again, as the tools panel's scroll does, runs again on the next frame) and
     * the window is drawn, which runs its scrolls and animations.
     */
    private void frames(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One 320 x 470 bitmap is the draw target for every frame; nothing drawn on it is read.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // 16 ms per frame: frames(600) runs 38 frames, the last at 592 ms.
        for (long t = 0; t < millis; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 100 tasks a frame, so a task that posts itself with no delay cannot keep the
            // frame from ending.
            for (int i = 0; i < 100 && !looper.isIdle(); i++)
                looper.runOneTask();
            // Drawing runs the window's animations and scrolls.
            if (lock != null && lock.getDecorView() != null)
                lock.getDecorView().draw(new Canvas(screen));
        }
    }

    /**
     * The height of a point in the pager's own free area: the middle of the clock's block, which
     * no notification row, widget or ad moves onto, however many lines the clock takes.
     */
    private float freeY() {
        View block = lock.findViewById(R.id.topBlock);
        int[] at = new int[2];
        block.getLocationInWindow(at);
        // The middle of topBlock in window coordinates, which dispatchTouchEvent on the decor view
        // expects.
        return at[1] + block.getHeight() / 2f;
    }

    /** A finger drag across the pager's free area. */
    private void swipe(float fromX, float toX) {
        View window = lock.getDecorView();
        float y = freeY();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves 20 ms apart at even steps: from 40 to 300 that is 52 px a step.
        for (int i = 1; i <= 5; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // The pager gets 600 ms to settle on the page the drag chose.
        frames(600);
    }

    private String text(int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenAppearsAfterTheDelayWithClockBatteryAndChosenBackground() throws Exception {
        // The delay is stored as a string; "2" holds the lock screen back for 2 s.
        Pref.set(app, Pref.KEY_DELAY_ON_START, "2");
        Pref.setInt(app, Pref.KEY_CLOCKFORMAT, Pref.h24);
        // a red picture chosen in the settings, as WallpaperPreferences stores it
        Bitmap red = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // prepareWallpaper also switches the mode to custom, as the next line checks.
        WallpaperHelper.prepareWallpaper(app, red, app.getResources().getInteger(R.integer.overlaycolor));
        assertEquals(LockPreferences.BACKGROUND_MODE_CUSTOM, Pref.getInt(app, "LockscreenBackground", -1));

        screenOff();
        // Right after the screen-off the delay is still running.
        assertNull(lock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.run();
        lockShown();
        assertNotNull(lock);
        View window = lock.getDecorView();
        assertTrue(window.isAttachedToWindow());
        // The background arrives later, so the test polls: up to 50 rounds of 20 ms real time and
        // one frame.
        for (int i = 0; i < 50 && !(lock.findViewById(R.id.background).getBackground() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            frames(16);
        }

        assertTrue(text(R.id.clock), text(R.id.clock).matches("\\d\\d:\\d\\d"));
        assertEquals("45%", text(R.id.batteryPercentage));
        // Level 45 shows the bat_40 icon.
        assertEquals(R.drawable.bat_40, shown((ImageView) lock.findViewById(R.id.battery)));
        Bitmap background = ((BitmapDrawable) lock.findViewById(R.id.background).getBackground()).getBitmap();
        int pixel = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        // The centre must still be mostly red after the overlay colour: red over 150, green under
        // 50.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 50);
        Bitmap blurred = ((TranslucentRelativeLayout) lock.findViewById(R.id.toolspanel)).getBlurred();
        // The blurred copy behind the tools panel must show the same red in its bottom row.
        pixel = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() - 1);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 50);
    }

    @Test
    public void defaultBackgroundKeepsItsModeAndOneThatCannotBeRebuiltLeavesTheScreenBlack() throws Exception {
        // Async tasks run at once, so the default background is in place when screenOff returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screenOff();
        assertTrue(lock.findViewById(R.id.background).getBackground() instanceof BitmapDrawable);
        assertEquals(LockPreferences.BACKGROUND_MODE_DEFAULT, Pref.getInt(app, "LockscreenBackground", -1));
        // Without a PIN this unlocks, so the next screenOff builds a new lock screen.
        swipe(40, 300);

        // the home screen's picture was chosen; its files are gone and the system gives no wallpaper
        Pref.setInt(app, "LockscreenBackground", LockPreferences.BACKGROUND_MODE_AS_HOME);
        app.deleteFile("LockscreenBackground");
        app.deleteFile("LandscapeBackground");
        ((LockscreenContext) app).getBitmapCache().evictAll();
        screenOff();
        // With no files, no cache and no system wallpaper the background is plain black.
        assertEquals(Color.BLACK, ((ColorDrawable) lock.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void clockWithDateBackgroundShowsTheDateOnADarkBand() {
        Pref.set(app, Pref.KEY_DATEBACKGROUND, true);
        TextView date = (TextView) new Clock(app).findViewById(R.id.date);
        // 0x88000000 is black at alpha 0x88, 136 of 255, about 53 %.
        assertEquals(0x88000000, ((ColorDrawable) date.getBackground()).getColor());
        assertEquals(Color.WHITE, date.getCurrentTextColor());
    }

    private void battery(int level, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        // One frame lets the receiver's update reach the views.
        frames(16);
    }

    @Test
    public void twelveHourClockAndBatteryIconByLevelChargingAndStatusBarSetting() throws Exception {
        Pref.setInt(app, Pref.KEY_CLOCKFORMAT, Pref.h12);
        screenOff();
        assertTrue(text(R.id.clock), text(R.id.clock).matches("\\d?\\d:\\d\\d [AP]M"));
        ImageView icon = (ImageView) lock.findViewById(R.id.battery);
        // A full battery shows bat_100; 5 % shows bat_00.
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(R.drawable.bat_100, shown(icon));
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(R.drawable.bat_00, shown(icon));
        assertEquals("5%", text(R.id.batteryPercentage));
        // Charging shows bat_charging whatever the level.
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(R.drawable.bat_charging, shown(icon));
        Pref.setInt(app, "statusBarVisibility", 1);
        // After status bar mode 1 and a new battery broadcast, both battery views are INVISIBLE,
        // so they keep their space.
        battery(61, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.batteryPercentage).getVisibility());
    }

    @Test
    public void statusBarChosenHiddenInTheSettingsIsHiddenOnTheLockScreen() throws Exception {
        LockPreferences settings = Robolectric.buildActivity(LockPreferences.class).setup().get();
        // Opens the statusBarVisibility choice as a tap would; "Hidden" is found by its label, not
        // by a fixed index.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("statusBarVisibility"));
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        choices.clickOnItem(Arrays.asList(choices.getItems()).indexOf("Hidden"));

        screenOff();
        // "Hidden" makes LaunchActivity fullscreen, while the lock screen's own battery icon stays
        // visible.
        assertTrue((launch.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.battery).getVisibility());
    }

    @Test
    public void withoutPinSlidingToASidePageUnlocks() throws Exception {
        screenOff();
        View window = lock.getDecorView();
        // A drag from 40 to 300 moves the pager to a side page.
        swipe(40, 300);
        Device.run();

        assertFalse(window.isAttachedToWindow());
        assertTrue(launch.get().isFinishing());
        // The first unlock is recorded.
        assertTrue(Pref.getBoolean(app, Pref.KEY_UNLOCKED_ONCE, false));
        assertNull(Device.service(SlideToUnlock.class));
    }

    /** The PIN page the pager shows. */
    private PinPage pinPage() {
        // mPager is static; its child at the current item's index must be the page on screen.
        return (PinPage) SlideToUnlock.mPager.getChildAt(SlideToUnlock.mPager.getCurrentItem());
    }

    /** Taps the keys of the PIN page. */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // '<' is the backspace key and '0' is button11; any other digit d is the view named
            // "button" + d.
            int id = key == '<' ? R.id.cancellaPin : key == '0' ? R.id.button11
                    : app.getResources().getIdentifier("button" + key, "id", app.getPackageName());
            pinPage().findViewById(id).performClick();
            // 50 ms of frames after each key let its animation run.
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
        // Dot centres are at 6 + 36 i dp, so at density 2 they sit at x 12, 84, 156 and 228. A
        // filled dot has alpha over 200.
        for (int i = 0; i < 4; i++)
            if (Color.alpha(drawn.getPixel((int) ((6 + 36 * i) * dp), display.getHeight() / 2)) > 200)
                filled++;
        return filled;
    }

    @Test
    public void withPinSlidingShowsThePinPageThatChecksThePin() throws Exception {
        security("1234", "");
        // Haptics are off first, so a wrong PIN must not vibrate at all.
        Pref.set(app, Pref.KEY_HAPTIC_FEEDBACK, false);
        screenOff();
        View window = lock.getDecorView();
        Vibrator vibrator = (Vibrator) lock.getSystemService(Context.VIBRATOR_SERVICE);
        swipe(40, 300);
        assertTrue(window.isAttachedToWindow());
        assertTrue(pinPage().isShown());
        assertFalse(pinPage().isRecoverPinButtonVisible());

        // "12" fills two dots, "<" takes one back, and "99" plus 9 makes 1999, the first wrong
        // PIN.
        type("12");
        assertEquals(2, dots());
        type("<");
        assertEquals(1, dots());
        type("99");
        // The last key is clicked without frames, so the shake is checked while it runs.
        pinPage().findViewById(R.id.button9).performClick();
        // a wrong PIN: the dots shake, then they are empty and the keys work again
        assertNotNull(pinPage().findViewById(R.id.pin_display).getAnimation());
        frames(1000);
        assertTrue(pinPage().findViewById(R.id.button5).isEnabled());
        assertEquals(0, dots());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        Pref.set(app, Pref.KEY_HAPTIC_FEEDBACK, true);
        // A second wrong PIN, now with haptics on, vibrates.
        type("0000");
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
        frames(1000);
        // The recovery button appears only after the third wrong PIN.
        assertFalse(pinPage().isRecoverPinButtonVisible());
        type("5555");
        frames(1000);
        assertTrue(pinPage().isRecoverPinButtonVisible());

        // 20 s without input send the pager back to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        frames(600);
        assertEquals(1, SlideToUnlock.mPager.getCurrentItem());

        swipe(40, 300);
        type("1234");
        frames(300);
        Device.run();
        assertFalse(window.isAttachedToWindow());
    }

    @Test
    public void pinTurnedOffAndOnAgainKeepsOnePinPageEachSide() throws Exception {
        security("1234", "");
        screenOff();
        // Turning security off and on again must not add PIN pages: there are two, one on each
        // side.
        Pref.set(app, "securitySystem", false);
        Pref.set(app, "securitySystem", true);
        frames(100);
        int pinPages = 0;
        for (int i = 0; i < SlideToUnlock.mPager.getChildCount(); i++)
            if (SlideToUnlock.mPager.getChildAt(i) instanceof PinPage)
                pinPages++;
        assertEquals(2, pinPages);
        swipe(40, 300);
        type("12");
        assertEquals(2, dots());
    }

    /** Three wrong PINs on the PIN page, then the recovery choice: the page it shows. */
    private RecoverPinPage recover() {
        swipe(40, 300);
        // Three wrong PINs, each given 500 ms to shake and clear, bring up the recovery button.
        for (int i = 0; i < 3; i++) {
            type("0000");
            frames(500);
        }
        pinPage().findViewById(R.id.recoverPin).performClick();
        frames(50);
        ViewGroup root = (ViewGroup) lock.findViewById(R.id.slide_to_unlock);
        // The recovery page is added as the last child of the slide_to_unlock root.
        return (RecoverPinPage) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void recoveryCodeOrMailedPinUnlocksOnceAndBecomesThePin() throws Exception {
        security("1234", "");
        screenOff();
        RecoverPinPage page = recover();
        // the code the user reads out; the emergency PIN support works out from it
        int code = Integer.parseInt(((TextView) page.findViewById(R.id.recoverycode)).getText().toString());
        // ^ binds looser than *, so this is ((code * 91) XOR 1989) mod 10000, as in
        // RecoveryPinTest.
        String emergency = String.format("%04d", (code * 13 * 7 ^ 1989) % 10000);
        // Back closes the recovery page without unlocking.
        page.findViewById(R.id.back).performClick();
        assertFalse(page.isAttachedToWindow());
        type(emergency);
        frames(300);
        Device.run();
        assertNull(Device.service(SlideToUnlock.class));
        CryptoPreferences prefs = new CryptoPreferences(app);
        // The emergency PIN unlocks once, becomes the PIN and is then cleared.
        assertEquals(emergency, prefs.getPin());
        assertFalse(prefs.isEmergencyPinSet());
        prefs.destroy();

        ResetPinServer server = new ResetPinServer().start();
        try {
            // With an e-mail set, the page shows the e-mail instead of a code.
            security("1234", "me@example.org");
            screenOff();
            page = recover();
            assertEquals("me@example.org", ((TextView) page.findViewById(R.id.recoverycode)).getText().toString());
            page.findViewById(R.id.pin_recovery_button_recover).performClick();
            // The request goes over HTTP, so the test waits for the success toast.
            OfferServer.idleUntil(() -> "Success. Please check your mail inbox".equals(ShadowToast.getTextOfLatestToast()));
            // mailed holds the PIN the server would have sent.
            String mailed = server.mailed.get("me@example.org");

            // A second request for the same e-mail is refused, and nothing new is mailed.
            recover().findViewById(R.id.pin_recovery_button_recover).performClick();
            OfferServer.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error. You already requested a new pin"));
            assertEquals(1, server.mailed.size());

            // The mailed PIN unlocks and becomes the PIN.
            type(mailed);
            frames(300);
            Device.run();
            assertNull(Device.service(SlideToUnlock.class));
            prefs = new CryptoPreferences(app);
            assertEquals(mailed, prefs.getPin());
            prefs.destroy();
        } finally {
            // Stopping clears the server property, so later tests do not post to it.
            server.stop();
        }
    }

    /** A finger drag up the strip of the closed tools panel: the panel opens. */
    private void openTools() {
        View window = lock.getDecorView();
        float x = window.getWidth() / 2f;
        // 10 px above the bottom edge, on the closed panel's strip; the drag goes 100 px up.
        float y = window.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 100, 0));
        frames(600);
    }

    /** The last activity started since the last call with the given action or package. */
    private Intent opened(String what) {
        Intent found = null;
        // Every started activity is drained and only the last match is returned, so a second call
        // with nothing new returns null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getPackageName()))
                found = i;
        return found;
    }

    private static int shown(ImageView view) {
        // The resource id the shown drawable was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toolsPanelTorchAndAppsThatOpenAfterTheUnlock() throws Exception {
        // A flash feature and a camera 0 that supports torch mode are set up for the torch button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(Camera.open(0).getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ComponentName calculator = new ComponentName("com.example.calculator", "com.example.calculator.Calc");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calculator);
        // The calculator activity is found through ACTION_MAIN with CATEGORY_APP_CALCULATOR.
        IntentFilter calculators = new IntentFilter(Intent.ACTION_MAIN);
        calculators.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calculator, calculators);

        screenOff();
        ImageView torch = (ImageView) lock.findViewById(R.id.torch);
        // With the panel closed, a torch tap changes nothing.
        torch.performClick();
        assertEquals(R.drawable.ic_torch_off, shown(torch));
        openTools();
        assertTrue(((TranslucentRelativeLayout) lock.findViewById(R.id.toolspanel)).isOpen());
        torch.performClick();
        // Once the panel is open the torch switches, and the camera's flash mode follows the icon.
        frames(100);
        assertEquals(R.drawable.ic_torch_on, shown(torch));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        torch.performClick();
        frames(300);
        assertEquals(R.drawable.ic_torch_off, shown(torch));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());

        // Without a PIN the camera unlocks and opens straight away.
        lock.findViewById(R.id.camera).performClick();
        frames(500);
        Device.run();
        assertNull(Device.service(SlideToUnlock.class));
        assertNotNull(opened("android.media.action.STILL_IMAGE_CAMERA"));

        security("1234", "");
        screenOff();
        openTools();
        lock.findViewById(R.id.dial).performClick();
        // With a PIN the dialer waits until the right PIN is typed.
        frames(600);
        assertNull(opened(Intent.ACTION_DIAL));
        type("1234");
        frames(300);
        Device.run();
        assertNotNull(opened(Intent.ACTION_DIAL));

        screenOff();
        // The calculator, too, opens only after the PIN.
        lock.findViewById(R.id.calc).performClick();
        frames(600);
        type("1234");
        frames(300);
        assertEquals(calculator, opened(calculator.getPackageName()).getComponent());
    }

    @Test
    public void toolsPanelFadesAndColoursTheIconsOfEveryGroup() {
        TranslucentRelativeLayout panel = new TranslucentRelativeLayout(app);
        OverlayableView[] icons = {new OverlayableView(app), new OverlayableView(app)};
        for (OverlayableView icon : icons) {
            LinearLayout group = new LinearLayout(app);
            group.addView(icon);
            panel.addView(group);
        }
        // Alpha and overlay must reach icons nested in groups, not only direct children.
        panel.setInnerAlpha(0.5f);
        panel.setOverlayColor(0x80000000);
        for (OverlayableView icon : icons) {
            assertEquals(0.5f, icon.getAlpha(), 0);
            assertEquals(0x80000000, icon.overlay.getColor());
        }
    }

    /** Two quick taps on the pager's free area. */
    private void doubleTap() {
        View window = lock.getDecorView();
        float y = freeY();
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each held 50 ms.
        for (long at : new long[]{t, t + 150}) {
            window.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, y, 0));
        }
        frames(100);
    }

    @Test
    public void doubleTapTurnsTheScreenOffAndACallOrAlarmHidesTheLockScreen() throws Exception {
        screenOff();
        View window = lock.getDecorView();
        doubleTap();
        // With knock-off not enabled, a double tap opens nothing.
        assertNull(opened(LockPreferences.PLUGIN_EXTRA));
        Pref.set(app, Pref.KEY_KNOCKOFF, true);
        doubleTap();
        Intent off = opened(LockPreferences.PLUGIN_EXTRA);
        // The screen goes off through the plugin package's MainActivity with the action "lock".
        assertEquals(new ComponentName(LockPreferences.PLUGIN_EXTRA, "fenrelia.smartlauncher.adminenabler.MainActivity"), off.getComponent());
        assertEquals("lock", off.getStringExtra("action"));

        TelephonyManager phone = (TelephonyManager) lock.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call takes the lock window away; back at idle, it returns.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        frames(16);
        assertFalse(window.isAttachedToWindow());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        frames(16);
        assertTrue(window.isAttachedToWindow());

        // An alarm does the same until ALARM_DONE_ACTION.
        app.sendBroadcast(new Intent(LockScreenBase.ALARM_ALERT_ACTION));
        frames(16);
        assertFalse(window.isAttachedToWindow());
        app.sendBroadcast(new Intent(LockScreenBase.ALARM_DONE_ACTION));
        frames(16);
        assertTrue(window.isAttachedToWindow());
    }

    @Test
    public void notificationsMusicAndAdsShowAndActOnTheLockScreen() throws Exception {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        pref.set(app, pref.KEY_SHOW_NOTIFICATION_ADVICE, false);
        Pref.setInt(app, Pref.KEY_CLOCKFORMAT, Pref.h12);
        // Four hours back, past the wait, so an ad may show.
        Pref.setLong(app, "lastAdDismissed", System.currentTimeMillis() - 4 * 3600 * 1000L);
        AppLovinNativeAdService.queueNativeAdsForTest(new AppLovinNativeAd("Ad title", "About it", null, null, "Install", "https://example.org/"));
        security("1234", "");
        screenOff();

        // a chat notification and a playing player, as the system reports them to NotificationListener
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Intent anna = new Intent(Intent.ACTION_VIEW, Uri.parse("chat://anna")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(app).setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Anna").setContentText("Dinner at 8?")
                .setContentIntent(PendingIntent.getActivity(app, 1, anna, PendingIntent.FLAG_IMMUTABLE)).build();
        // Notification id 7 and uid 10001 for the chat package.
        StatusBarNotification posted = new StatusBarNotification(chat.packageName, chat.packageName, 7, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPackageName("com.example.player");
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        // The player's controller is registered before the listener connects.
        listener.onListenerConnected();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The ad arrives later, so the test waits for its body view.
        OfferServer.idleUntil(() -> lock.findViewById(R.id.adBody) != null);
        frames(300);

        View row = lock.findViewById(R.id.notificationlist);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.not_title)).getText().toString());
        View music = lock.findViewById(MusicWidget.VIEWID);
        assertTrue(music.isShown());
        assertEquals("Song", ((TextView) music.findViewById(R.id.title)).getText().toString());
        assertTrue(text(R.id.littleClock), text(R.id.littleClock).matches("\\d?\\d:\\d\\d [AP]M"));
        assertEquals("About it", text(R.id.adBody));

        music.findViewById(R.id.button_toggleplay).performClick();
        // The last broadcast sent is the play/pause key, aimed at the player's package.
        Intent key = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, key.getAction());
        assertEquals("com.example.player", key.getPackage());
        // a tap on the ad opens its link and asks to unlock: the PIN page shows
        ViewGroup upper = (ViewGroup) lock.findViewById(R.id.upperContainer);
        // The ad is the last child of upperContainer.
        View ad = upper.getChildAt(upper.getChildCount() - 1);
        // at its middle: a clock of two lines leaves the ad only a strip of the screen
        float y = ad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, y, 0));
        frames(600);
        // The tap opens the link at once and moves the pager to item 0, the PIN page.
        assertEquals(0, SlideToUnlock.mPager.getCurrentItem());
        assertEquals("https://example.org/", opened(Intent.ACTION_VIEW).getDataString());

        // back on the clock, two taps open the notification once the PIN is typed
        swipe(300, 40);
        // The first row: the first child of the list's first child.
        row = ((ViewGroup) ((ViewGroup) lock.findViewById(R.id.notificationlist)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            t = SystemClock.uptimeMillis();
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            frames(200);
        }
        frames(400);
        // The two taps alone open nothing while a PIN is set.
        assertNull(opened(Intent.ACTION_VIEW));
        type("1234");
        frames(300);
        Device.run();
        assertEquals(Uri.parse("chat://anna"), opened(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void launchActivityIsCreatedOnceWithTheLockScreenWindowFlags() throws Exception {
        int[] created = new int[1];
        // A proxy counts each onActivityCreated of a LaunchActivity; every callback returns void,
        // so null is a valid answer.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated") && args[0] instanceof LaunchActivity)
                        created[0]++;
                    return null;
                }));
        screenOff();
        assertEquals(1, created[0]);
        // The LaunchActivity window flags must include a translucent status bar.
        assertTrue((launch.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }

    @Test
    public void aLaunchWhileTheLockScreenClosesLeavesItClosed() throws Exception {
        screenOff();
        // as an unlock does: the lock screen ends and LaunchActivity closes; a launch arrives before the close has run
        lock.finish();
        Device.run();
        LaunchActivity.closeActivity();
        Robolectric.buildActivity(LaunchActivity.class).create();
        Device.run();
        // The first LaunchActivity still finishes and no lock screen comes back.
        assertTrue(launch.get().isFinishing());
        assertNull(Device.service(SlideToUnlock.class));
    }

    @Test
    public void aLockScreenEndedDuringAnAlarmStaysGoneAndLeavesCrashesToTheSystem() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] reported = new Throwable[1];
        // This handler records crashes; the finally block puts the system's back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported[0] = e);
        try {
            screenOff();
            View window = lock.getDecorView();
            app.sendBroadcast(new Intent(LockScreenBase.ALARM_ALERT_ACTION));
            frames(16);
            // Unlocking while the alarm is up.
            lock.unlock();
            frames(300);
            Device.run();
            assertNull(Device.service(SlideToUnlock.class));
            // Three minutes of main-looper time pass, and the window must stay gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertFalse(window.isAttachedToWindow());

            RuntimeException crash = new RuntimeException();
            // Whatever default handler is now installed must hand the crash on to the one set
            // above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, reported[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void aRefusedStatusBarCoverLeavesTheLockScreenWorking() throws Exception {
        screenOff();
        View window = lock.getDecorView();
        WindowManager windows = lock.mWindowManager;
        // the system refuses the window over the status bar
        ((ShadowContextImpl) Shadow.extract(lock.getBaseContext())).setSystemService(Context.WINDOW_SERVICE,
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    // Every addView but the lock window's throws SecurityException; all other
                    // calls go to the real window manager.
                    if (method.getName().equals("addView") && args[0] != window)
                        throw new SecurityException();
                    return method.invoke(windows, args);
                }));
        TelephonyManager phone = (TelephonyManager) lock.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing, idle, ringing: the lock window is removed, added again with the cover refused,
        // and removed again.
        for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_RINGING}) {
            shadowOf(phone).setCallState(state);
            frames(16);
        }
        assertFalse(window.isAttachedToWindow());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        frames(16);
        // After the last call ends, the lock window is back despite the refused cover.
        assertTrue(window.isAttachedToWindow());
    }
}
