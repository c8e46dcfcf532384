package fenrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import fenrelia.locker.jOS.LaunchActivity;
import fenrelia.locker.jOS.R;
import fenrelia.locker.jOS.SlideToUnlock;

/**
 * The start: plays the host's part. On a device (Device) the launcher starts the app's MAIN/LAUNCHER
 * activity, every activity and service the app starts then runs, and the screen that shows last is
 * printed and saved as target/start.png; then the screen goes off, and the lock screen's window is
 * printed and saved as target/lockscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast, so receivers registered later still get the battery at once. Level
        // 80 of scale 100 is 80 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Resolves the MAIN/LAUNCHER activity. It is null when the app declares none.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = run(launch);
        System.out.println("Showing: " + shown.getClass().getName());
        View screen = shown.getWindow().getDecorView();
        save(screen, "target/start.png");
        printTexts(screen);

        // The screen goes off: the host service starts LaunchActivity, which starts the lock screen
        ShadowSettings.setCanDrawOverlays(true);
        // Not interactive, so code that asks the PowerManager sees the screen off, as on a device
        // after ACTION_SCREEN_OFF.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.run();
        // Device.run starts only services. The activity the host service started is built here
        // from its intent.
        Robolectric.buildActivity(LaunchActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Device.run();
        View window = Device.service(SlideToUnlock.class).getDecorView();
        // the background loads in the background
        for (int i = 0; i < 100 && !(window.findViewById(R.id.background).getBackground() instanceof BitmapDrawable); i++) {
            // At most 100 tries of 20 ms each, about 2 s. After that the window is saved as it is.
            Thread.sleep(20);
            Device.run();
        }
        System.out.println("Lock screen:");
        save(window, "target/lockscreen.png");
        printTexts(window);
    }

    /** Starts the activity the intent names, then whatever it starts in turn; returns the last one. */
    static Activity run(Intent intent) throws Exception {
        // The intent must name an Activity subclass by its component.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Device.run();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Follows the chain of started activities. An intent with no component ends it at the
        // current activity.
        return next == null || next.getComponent() == null ? activity : run(next);
    }

    /**
     * Depth first. A hidden view hides its whole subtree, and empty texts are left out.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    static void save(View view, String path) throws Exception {
        // 1080 × 1920 px is 360 × 640 dp at xxhdpi (×3), the size set by @Config.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
