/*
 * Lock-screen media control that shows the current track and sends play/pause, next and previous
 * keys to the active player. When attached to a window it listens on the local broadcast manager
 * for track info and, 150 ms later, asks for that info with a system broadcast. Replies set the
 * current player and the track text, and a playing state makes the widget visible; the static
 * isDismissed flag, set by a swipe, keeps it hidden until the next init. Showing and hiding also
 * change LockScreen.lockVolumeKey and are reported to an optional listener.
 */
package fenrelia.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.library.SwipeDismissTouchListener;
import fenrelia.library.tool;
import fenrelia.logger.Log;
import fenrelia.smartlauncher.notifier.music.AbsMusicHelper;

public class MusicWidget extends FrameLayout {
    private static final String TAG = "MusicWidget";

    protected TextView titleView, artistView;
    protected ImageView togglePlayPauseView;
    protected View nextView, previousView;
    /**
     * Package of the player that gets key events; the empty string means no player, which keeps
     * the widget hidden and makes sendKey do nothing.
     */
    String mCurrentPlayer = "";
    protected boolean mVisible = false;
    protected boolean isPlaying = true;
    /**
     * Becomes true on the first new-style info broadcast and stays true; old-style broadcasts are
     * ignored from then on.
     */
    protected boolean v2Available;
    protected boolean widgetEnabled;
    private SwipeDismissTouchListener dismissTouchListener;
    OnChangeMusicStatusListener onChangeMusicStatusListener;
    public static final int VIEWID = 87284;
    /**
     * Not a media key code: sendKey treats it as a dismiss command.
     */
    public static final int KEY_DISMISS = Integer.MAX_VALUE;
    /**
     * Static, so one swipe dismissal applies to every instance until init clears it.
     */
    protected static boolean isDismissed = false;
    public static final boolean DISMISSABLE = false;

    public interface OnChangeMusicStatusListener {
        void onStatusChange(boolean isVisible);
    }

    public MusicWidget(final Context ctx) {
        super(ctx);
        init();
    }

    public MusicWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MusicWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    static final String CMDNAME = "command";
    static final String CMDTOGGLEPAUSE = "togglepause";
    static final String CMDSTOP = "stop";
    static final String CMDPAUSE = "pause";
    static final String CMDPREVIOUS = "previous";
    static final String CMDNEXT = "next";
    static final String SERVICECMD = "com.android.music.musicservicecommand";
    static final String NOTIFIER_PACKAGENAME = "fenrelia.smartlauncher.notifier";

    /**
     * Outside the layout editor the context must be a LockScreen, because its musicWidgetEnabled
     * flag is read through a cast.
     */
    public void init() {
        if (!isInEditMode()) {
            widgetEnabled = ((LockScreen) getContext()).musicWidgetEnabled;
        } else {
            widgetEnabled = true;
        }
        // Stays hidden until track info shows a player is playing.
        setVisibility(GONE);
        isDismissed = false;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.musicwidget, this, true);
        setId(VIEWID);
        togglePlayPauseView = findViewById(R.id.button_toggleplay);
        togglePlayPauseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                Log.d(TAG, "onclick");
                MusicWidget.this.onClick(pV);
            }
        });
        togglePlayPauseView.setLongClickable(false);

        nextView = findViewById(R.id.button_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                Log.d(TAG, "onclick");
                MusicWidget.this.onClick(pV);
            }
        });
        nextView.setLongClickable(false);

        previousView = findViewById(R.id.button_prev);
        previousView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View pV) {
                Log.d(TAG, "onclick");
                MusicWidget.this.onClick(pV);
            }
        });
        previousView.setLongClickable(false);

        titleView = findViewById(R.id.title);
        artistView = findViewById(R.id.artist);
        // Swipe-to-dismiss is set up only on HONEYCOMB_MR1 or later; on older versions the widget
        // can't be dismissed by swiping.
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB_MR1)) {
            dismissTouchListener = new SwipeDismissTouchListener(this, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public void onDismiss(View view, Object token) {
                    // Set before toggleVisibility so the widget stays hidden even when later
                    // broadcasts report playback.
                    isDismissed = true;
                    toggleVisibility(false);
                    if (isPlaying) {
                        // The dismiss command is sent only while playing; a paused player is just
                        // hidden.
                        sendKey(KEY_DISMISS);
                    }
                }

                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }
            });
            setOnTouchListener(dismissTouchListener);
        }
    }

    /**
     * The widget shows only when asked, a player is known, it is not already visible and it was
     * not dismissed; it hides when asked to, or when no player is known. The listener is called on
     * every call with the current mVisible, even if nothing changed.
     */
    public void toggleVisibility(boolean pVisible) {
        boolean shouldShow = pVisible && !"".equals(mCurrentPlayer);
        boolean isVisible = getVisibility() == VISIBLE;
        if (shouldShow && !isVisible && !isDismissed) {
            Log.d(TAG, "Show music widget");
            setVisibility(VISIBLE);
            // Cleared while the widget is shown and set again when it hides.
            LockScreen.lockVolumeKey = false;
            mVisible = true;
        } else {
            if (!shouldShow && getVisibility() != GONE) {
                Log.d(TAG, "Hide music widget");
                LockScreen.lockVolumeKey = true;
                setVisibility(GONE);
                mVisible = false;
            }
        }

        if (onChangeMusicStatusListener != null) {
            onChangeMusicStatusListener.onStatusChange(mVisible);
        }
    }

    public void setOnChangeMusicStatusListener(OnChangeMusicStatusListener onChangeMusicStatusListener) {
        this.onChangeMusicStatusListener = onChangeMusicStatusListener;
    }

    @Override
    protected void onAttachedToWindow() {
        // The receiver is registered before the delayed info request is sent, so a reply can't
        // arrive while nothing is listening.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(AbsMusicHelper.ACTION_MUS_INFO);
        iFilter.addAction(AbsMusicHelper.ACTION_MUS_INFO_OLD);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, iFilter);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Request MUSIC INFO");
                Intent i = new Intent(AbsMusicHelper.ACTION_MUS_GETINFO);
                getContext().sendBroadcast(i);

            }
        }, 150);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Makes any later getTrack call return without touching the views.
        widgetEnabled = false;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    private void handleRemotePlayer(String pCurrentPlayer) {
        mCurrentPlayer = pCurrentPlayer;
        // An empty player name hides the widget at once; a non-empty one waits for a playing state
        // in getTrack.
        if ("".equals(mCurrentPlayer)) {
            toggleVisibility(false);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case AbsMusicHelper.ACTION_MUS_INFO:
                    v2Available = true;
                    // Makes the widget itself non-clickable once the new-style info source is
                    // known to be present.
                    setClickable(false);
                    Log.v(TAG, "MUSINFO received " + intent.toURI());
                    break;
                case AbsMusicHelper.ACTION_MUS_INFO_OLD:
                    if (!v2Available) {
                        Log.v(TAG, "MUSINFO OLD received " + intent.toURI());
                    } else {
                        // With new-style info available, old-style broadcasts are dropped before
                        // they can change the player or the track.
                        return;
                    }
            }

            // Without this extra the current player is left as it was.
            if (intent.hasExtra("currentPlayer")) {
                String currentPlayer = intent.getStringExtra("currentPlayer");
                handleRemotePlayer(currentPlayer);
            }

            getTrack(intent);
        }
    };

    /**
     * A missing "playing" extra counts as paused; pausing changes only the button icon and never
     * hides the widget. Missing artist or track extras leave the old text in place.
     */
    public void getTrack(Intent intent) {
        if (!widgetEnabled) {
            return;
        }
        String artist;
        String track;

        artist = intent.getStringExtra("artist");
        track = intent.getStringExtra("track");

        isPlaying = intent.getBooleanExtra("playing", false);
        if (isPlaying) {
            toggleVisibility(true);
            togglePlayPauseView.setImageResource(R.drawable.media_pause);
        } else {
            togglePlayPauseView.setImageResource(R.drawable.media_play);
        }

        if (track != null) {
            titleView.setText(track);
            // Selection is what lets a TextView marquee scroll when its layout asks for one.
            titleView.setSelected(true);
        }

        if (artist != null)
            artistView.setText(artist);
    }

    public void onClick(View v) {
        // Clicks from any view with another id are ignored.
        if (v.getId() == R.id.button_toggleplay)
            togglePause(v);
        else if (v.getId() == R.id.button_next)
            playNext(v);
        else if (v.getId() == R.id.button_prev)
            playPrevious(v);
    }

    private void togglePause(View v) {
        sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    private void playNext(View v) {
        sendKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    private void playPrevious(View v) {
        sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * Nothing is sent until a player is known. With new-style info available, a dismiss goes as a
     * control broadcast to this app's own package; every other key goes to the player's package as
     * a media-button key down and then a key up, sent as two ordered broadcasts of the same intent
     * with the key event extra replaced.
     */
    private void sendKey(int pKeyEvent) {
        if (mCurrentPlayer != null && !mCurrentPlayer.equals("")) {
            if (v2Available == true && pKeyEvent == KEY_DISMISS) {
                Intent i = new Intent(AbsMusicHelper.ACTION_MUS_CONTROL);
                i.setPackage(getContext().getPackageName());
                i.putExtra("command", pKeyEvent);
                getContext().sendBroadcast(i);
                Log.d(TAG, "Request dismiss Player to " + getContext().getPackageName());
            } else {
                if (v2Available) {

                }
                Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
                i.setPackage(mCurrentPlayer);
                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, pKeyEvent));
                getContext().sendOrderedBroadcast(i, null);
                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, pKeyEvent));
                Log.d(TAG, "Sending event " + pKeyEvent + " to " + mCurrentPlayer);
                getContext().sendOrderedBroadcast(i, null);
            }
        }
    }

}
