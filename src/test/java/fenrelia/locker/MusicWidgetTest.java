package fenrelia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fenrelia.Device;
import fenrelia.locker.jOS.STUMusicWidget;
import fenrelia.smartlauncher.notifier.NotificationListener;
import fenrelia.smartlauncher.notifier.music.AbsMusicHelper;
import fenrelia.smartlauncher.notifier.music.MusicHelperLegacy;

/**
 * A playing media session, as NotificationListener's MusicHelper reports it, on the lock
 * screen's music widget.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {
    private static final String PLAYER = "com.example.player";

    private TestLockScreen lock;
    private MusicWidget widget;

    @After
    public void tearDown() {
        // unregisters the widget from the process-wide LocalBroadcastManager
        ((ViewGroup) lock.getDecorView()).removeView(widget);
    }

    @Before
    public void setUp() throws Exception {
        // Granted before the lock screen starts, as in StartApp.
        ShadowSettings.setCanDrawOverlays(true);
        lock = Device.start(TestLockScreen.class);
        widget = new STUMusicWidget(lock);
        ((ViewGroup) lock.getDecorView()).addView(widget);
        idle();
    }

    @Test
    public void playingSessionShowsAndTheWidgetControlsThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Boolean> shown = new ArrayList<>();
        widget.setOnChangeMusicStatusListener(new MusicWidget.OnChangeMusicStatusListener() {
            @Override
            public void onStatusChange(boolean isVisible) {
                shown.add(isVisible);
            }
        });
        // the player's session: playing "Song" by "Band"; its transport commands are recorded
        final List<String> commands = new ArrayList<>();
        MediaController controller = player(PLAYER, "Song", commands);
        // Replaces the title-only metadata from player(). The album artist differs from the
        // artist, so the check below shows the artist is what the widget displays.
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Various Artists").build());
        sessions().addController(controller);

        // The listener is created after the session exists, so it finds a player already playing.
        Robolectric.buildService(NotificationListener.class).create();
        idle();

        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals(List.of(true), shown);
        assertEquals("Song", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals("Band", ((TextView) widget.findViewById(R.id.artist)).getText().toString());
        ImageView toggle = (ImageView) widget.findViewById(R.id.button_toggleplay);
        // A playing session shows the pause icon.
        assertEquals(R.drawable.media_pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        widget.findViewById(R.id.button_next).performClick();
        widget.findViewById(R.id.button_prev).performClick();
        List<Integer> keys = new ArrayList<>();
        // Only broadcasts addressed to the player count. One press may send more than one event,
        // so consecutive equal codes count as one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && PLAYER.equals(intent.getPackage())) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keys.isEmpty() || keys.get(keys.size() - 1) != key.getKeyCode())
                    keys.add(key.getKeyCode());
            }
        }
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);

        // A horizontal swipe from 20 to 300 px dismisses the widget.
        swipe(widget, 20, 300);
        assertEquals(View.GONE, widget.getVisibility());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The dismiss is the last broadcast the swipe sent.
        Intent dismiss = sent.get(sent.size() - 1);
        assertEquals("fenrelia.smartlauncher.notifier.MusicControl", dismiss.getAction());
        // the listener runs in this app
        assertEquals(app.getPackageName(), dismiss.getPackage());
        assertTrue(commands.contains("stop"));
    }

    @Test
    public void playPauseReachesAPlayerThatReportedNoStateYet() {
        List<String> commands = new ArrayList<>();
        MediaController controller = player(PLAYER, "Song", commands);
        // A player that has reported no state yet. Play-pause must then send play.
        shadowOf(controller).setPlaybackState(null);
        sessions().addController(controller);
        Robolectric.buildService(NotificationListener.class).create();
        idle();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AbsMusicHelper.ACTION_MUS_CONTROL)
                .putExtra("command", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        idle();
        assertTrue(commands.contains("play"));
    }

    @Test
    public void anotherPlayerTakesOverWhileTheFirstKeepsItsSession() {
        MediaController first = player("com.example.first", "Old song", new ArrayList<String>());
        sessions().addController(first);
        Robolectric.buildService(NotificationListener.class).create();
        idle();

        // The new player comes first, while the first player keeps its session in the list.
        sessions().clearControllers();
        sessions().addController(player(PLAYER, "Song", new ArrayList<String>()));
        sessions().addController(first);
        idle();
        TextView title = (TextView) widget.findViewById(R.id.title);
        assertEquals("Song", title.getText().toString());

        // the first player's session goes on reporting
        shadowOf(first).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Next old song").build());
        // Reports from the player that lost its place do not change the widget.
        idle();
        assertEquals("Song", title.getText().toString());
    }

    @Test
    public void legacyHelperSendsTheKeysToTheCurrentPlayer() {
        final List<String> targets = new ArrayList<>();
        BroadcastReceiver player = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                targets.add(intent.getPackage());
            }
        };
        // Registered on the process-wide LocalBroadcastManager and removed below before the
        // assertion.
        LocalBroadcastManager.getInstance(lock).registerReceiver(player, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        MusicHelperLegacy helper = new MusicHelperLegacy(lock);
        // The current player is taken from the package of the posted notification.
        helper.parseNotificationPostedPackagename("com.spotify.music");

        helper.processBroadcasts(new Intent(AbsMusicHelper.ACTION_MUS_CONTROL).putExtra("command", KeyEvent.KEYCODE_MEDIA_NEXT));
        idle();
        LocalBroadcastManager.getInstance(lock).unregisterReceiver(player);
        // One command gives two deliveries, both addressed to that package.
        assertEquals(List.of("com.spotify.music", "com.spotify.music"), targets);
    }

    /**
     * A player's session, playing the track; its transport commands are recorded.
     */
    private static MediaController player(String packageName, String track, List<String> commands) {
        // The token wraps the recording proxy, under this process's uid.
        MediaController controller = new MediaController(RuntimeEnvironment.getApplication(),
                new MediaSession.Token(Process.myUid(), sessionBinder(commands)));
        ShadowMediaController shadowController = shadowOf(controller);
        shadowController.setPackageName(packageName);
        // Playing from position 0 at speed 1.
        shadowController.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowController.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, track).build());
        return controller;
    }

    private static ShadowMediaSessionManager sessions() {
        return shadowOf((MediaSessionManager) RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_SESSION_SERVICE));
    }

    /**
     * The player side of a media session: records the commands sent to it.
     */
    private static ISessionController sessionBinder(final List<String> commands) {
        // One binder per session, so asBinder returns the same object on every call.
        final Binder binder = new Binder();
        return (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Object methods keep identity semantics, so the proxy can be compared and
                        // hashed like a real session.
                        switch (method.getName()) {
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            case "toString":
                                return "player session";
                            case "asBinder":
                                return binder;
                            default:
                                // Every other call is recorded by name. It answers false for
                                // boolean, 0 for other primitives and null for objects and void.
                                commands.add(method.getName());
                                return method.getReturnType() == boolean.class ? Boolean.FALSE
                                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                        }
                    }
                });
    }

    private static void swipe(View view, float fromX, float toX) {
        // All events share the down time t and come 50 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, fromX + 40, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 10, 0));
        // One second of looper time lets work the gesture posted run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        // Runs work posted up to 200 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
