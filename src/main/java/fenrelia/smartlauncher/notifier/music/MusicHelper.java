package fenrelia.smartlauncher.notifier.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import fenrelia.smartlauncher.notifier.NotificationListener;
import fenrelia.smartlauncher.notifier.library.R;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MusicHelper extends AbsMusicHelper {

    /**
     * This list is not read anywhere here. setCurrentPlayer tests its excluded packages inline.
     */
    List<String> blackList = Arrays.asList(
            "com.android.chrome"
    );

    /* Sessions */
    private MediaController mController;
    private MediaController.Callback mCallback;
    private MediaSessionManager mManager;
    private MediaSessionManager.OnActiveSessionsChangedListener mActiveSessionsChangedListener;
    private ComponentName notificationListenerName;

    public MusicHelper(Context pContext) {
        Log.d(TAG, "init");
        mContext = pContext;

        mActiveSessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            /**
             * Called whenever the list of active media controllers changed.
             * @param pControllers The new list of controllers
             */
            @Override
            public void onActiveSessionsChanged(List<MediaController> pControllers) {
                Log.i(TAG, "Active session changed");
                handleActiveSessions(pControllers);
            }
        };

        /*
         * Init collections
         */
        notificationListenerName = new ComponentName(mContext, NotificationListener.class);
        // getActiveSessions and the listener need the notification listener component as the
        // caller identity. Without it, the session manager refuses access unless that listener is
        // enabled.
        mManager = (MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);

        /*
         * Active sessions are requested on behalf of our notification listener
         */
        final List<MediaController> controllers = mManager.getActiveSessions(
                notificationListenerName);
        handleActiveSessions(controllers);

        mManager.addOnActiveSessionsChangedListener(mActiveSessionsChangedListener,
                notificationListenerName);
    }
    
    /**
     * Translate AudioManager-like Media control key events to MediaController's commands
     *
     * @param pCommand the media key code, or KEY_DISMISS
     */
    private void sendControlCommand(int pCommand) {
        if (mController != null) {
            switch (pCommand) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // getPlaybackState() is null until the player reports a state: then it plays.
                    Log.d(TAG, "Play Pause: " + mController.getPlaybackState());
                    if (mController.getPlaybackState() != null && mController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                        mController.getTransportControls().pause();
                    else
                        mController.getTransportControls().play();
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mController.getTransportControls().stop();
                    break;

                // Dismissing stops playback but leaves mController and currentPlayer in place.
                // Clearing them is left to checkDismissedPlayer or the session listener.
                case KEY_DISMISS:
                    mController.getTransportControls().stop();
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    mController.getTransportControls().skipToNext();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    mController.getTransportControls().skipToPrevious();
                    break;
            }
        }
    }

    @Override
    public boolean checkDismissedPlayer(String packagename) {
        boolean dismissed = false;
        // Only the current player's dismissal clears it; the previous player's leaves the current
        // one. After this, oldPlayer holds the player that was current.
        if (packagename.equals(currentPlayer)) {
            oldPlayer = currentPlayer;
            currentPlayer = "";
            Intent i = new Intent(ACTION_MUS_INFO).putExtra(
                    "currentPlayer", currentPlayer);
            if (mContext.getResources().getBoolean(R.bool.inLibrary))
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            else
                mContext.sendBroadcast(i, NotificationListener.RECEIVER_PERMISSION);
            Log.d(TAG, "Disabling current Player");
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Takes the first active session as the current player, or dismisses the
     * current player when there are no sessions.
     */
    private void handleActiveSessions(List<MediaController> pControllers) {
        if (pControllers != null && !pControllers.isEmpty()) {
            Log.i(TAG, "Ongoing media sessions:");
            for (MediaController controller : pControllers) {
                Log.d(TAG, "\t -> " + controller.getPackageName());
            }

            // The first controller that is not excluded is used. If it is already current,
            // nothing changes and no info is sent.
            for (MediaController controller : pControllers) {
                setCurrentPlayer(controller);
                if (controller.getPackageName().equals(currentPlayer))
                    break;
            }
            Log.i(TAG, "Current session:\n\t -> " + currentPlayer);
        } else {
            Log.w(TAG, "No sessions");
            // No active sessions means no player, so the dismiss broadcast tells receivers to drop
            // the player.
            currentPlayer = "";
            sendDismissPlayer();
        }
    }

    /**
     * Sets currentPlayer variable, depending on an input MediaController
     */
    protected void setCurrentPlayer(MediaController pMediaController) {
        /**
         * Check blackList.
         * There are few hardcoded controllers that should be forbidden
         */
        if (!pMediaController.getPackageName().equals(currentPlayer)
                && !pMediaController.getPackageName().equals("com.android.server.telecom")
                && !pMediaController.getPackageName().equals("com.android.chrome")) {
            oldPlayer = currentPlayer;
            // The previous player's callback goes, so only the current player updates the metadata.
            if (mController != null)
                mController.unregisterCallback(mCallback);
            mController = null;
            currentPlayer = pMediaController.getPackageName();
            mController = pMediaController;

            /* Initing with current status */
            PlaybackState state = mController.getPlaybackState();
            if (state != null) {
                isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
            } else
                isPlaying = false;

            // Try to Get information
            parseMetadata(mController.getMetadata());
            sendMusicInfo();
            mController.registerCallback(mCallback = new MediaController.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadata pMetadata) {
                    Log.d(TAG, "Metadata changed");
                    parseMetadata(pMetadata);
                    sendMusicInfo();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackState pState) {
                    if (pState != null) {
                        Log.d(TAG, "PlaybackStateChanged: " + pState.getState());
                        boolean nowPlaying = pState.getState() == PlaybackState.STATE_PLAYING;

                        // A broadcast goes out only on a real play/pause transition. Other state
                        // changes, such as buffering to paused, are sent only if the playing flag
                        // flips.
                        if (nowPlaying != isPlaying) {
                            isPlaying = nowPlaying;
                            sendMusicInfo();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addActions(IntentFilter pIntentFilter) {
        pIntentFilter.addAction(ACTION_MUS_GETINFO);
        pIntentFilter.addAction(ACTION_MUS_CONTROL);
    }

    @Override
    public boolean processBroadcasts(Intent intent) {
        boolean parsed = true;
        // Switching on a String throws NullPointerException if the intent has no action.
        switch (intent.getAction()) {
            case ACTION_MUS_GETINFO:
                Log.d(TAG, "Someone are asking for music info");
                sendMusicInfo();
                break;

            case ACTION_MUS_CONTROL:
                // A missing command defaults to -1, which matches no case in sendControlCommand,
                // so nothing happens.
                int command = intent.getIntExtra("command", -1);
                sendControlCommand(command);
                break;
            default:
                parsed = false;
        }
        return parsed;
    }

    /**
     * Get metadata from input mediametadata class and update local attributes
     * @param pMediaMetadata the metadata of the current session
     */
    private void parseMetadata(MediaMetadata pMediaMetadata) {
        /* Parse Some Information */
        try {
            // Each field is read in its own try block, so a failure on one key does not stop the
            // others. A null metadata object makes all three throw, and the old values stay. The
            // artist is the track's artist.
            artist = pMediaMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            album = pMediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            track = pMediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether the notifying package is the current player
     * @param pPackagename the packagename which requested notification
     * @return true if pPackagename is the current player
     */
    @Override
    public boolean parseNotificationPostedPackagename(String pPackagename) {
        // This only reports a match. Unlike the legacy helper, it never changes currentPlayer,
        // because sessions decide the player.
        return pPackagename.equals(currentPlayer);
    }
}
