package fenrelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the system's part for the services the app starts, as a device does: one instance per
 * service, attached to a context of its own whose outer context is the service (Robolectric's
 * ServiceController attaches services to the application's context, so the views a service
 * inflates would get the application as their context); onCreate once, onStartCommand for every
 * start, onDestroy once the service has stopped itself.
 */
public class Device {
    /**
     * Keyed by class, so a second start of the same service reaches the running instance instead
     * of creating another.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static Application runningIn;

    /** What a device has before the app runs: mounted storage and a home launcher of its own. */
    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName home = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /** Idles the main looper, starts what was started and destroys what stopped, until all is quiet. */
    public static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a new Application. Services kept from an earlier test are dropped so they
        // are not restarted against it.
        if (runningIn != app) {
            running.clear();
            runningIn = app;
        }
        Intent intent;
        do {
            // Runs posted work first, so the starts it triggers are queued before they are taken.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                start(app, intent);
            // Removal goes through the iterator so the map can change while it is walked. The
            // service is removed before onDestroy, so service() no longer finds it.
            for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (shadowOf(service).isStoppedBySelf()) {
                    it.remove();
                    service.onDestroy();
                }
            }
            // Delivers what the starts and onDestroy calls posted. The loop repeats only while a
            // start is still pending. peek leaves that start for the next round to take.
            shadowOf(Looper.getMainLooper()).idle();
        } while ((intent = shadowOf(app).peekNextStartedService()) != null);
    }

    /** Starts the service as startService does and runs it. */
    public static <T extends Service> T start(Class<T> type) throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), type));
        run();
        return service(type);
    }

    /** The running instance of the service, or null. */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    private static void start(Application app, Intent intent) throws Exception {
        // The intent must name its component. An implicit intent has none, and getComponent()
        // returns null here.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = running.get(type);
        if (service == null) {
            service = (Service) type.getDeclaredConstructor().newInstance();
            // A new context of its own. Setting its outer context then leaves the application's
            // base context untouched.
            Context context = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
            // With the service as outer context, views the service inflates get the service, not
            // the application.
            ReflectionHelpers.callInstanceMethod(context, "setOuterContext", ClassParameter.from(Context.class, service));
            // Calls the hidden Service.attach through reflection with a null thread and token. A
            // platform attach with other parameters would fail at this call.
            ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(Class.forName("android.app.ActivityThread"), null),
                    ClassParameter.from(String.class, type.getSimpleName()),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(Application.class, app),
                    ClassParameter.from(Object.class, null));
            // Registered before onCreate, so service() finds the instance from within onCreate.
            running.put(type, service);
            service.onCreate();
        }
        // Flags 0. The start id is 1 for every start.
        service.onStartCommand(intent, 0, 1);
    }
}
