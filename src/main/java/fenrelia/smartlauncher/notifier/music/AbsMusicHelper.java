package fenrelia.smartlauncher.notifier.music;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fenrelia.smartlauncher.notifier.NotificationListener;
import fenrelia.smartlauncher.notifier.library.R;

/**
 * Class that allows to view metadata of the active media player or to control it.
 *
 * Methods subclasses implement:
 * - processBroadcasts
 * - parseNotificationPostedPackagename
 * - checkDismissedPlayer
 * - addActions
 *
 * Other methods:
 *     - sendDismissPlayer
 *
 * All commands should be sent with the ACTION_MUS_CONTROL intent extra:
 *  "command"
 *
 * Dismissing a player with:
 *  - sendBroadcast(new Intent(AbsMusicHelper.ACTION_MUS_CONTROL).putExtra("command",
 *    AbsMusicHelper.KEY_DISMISS)).
 */
abstract public class AbsMusicHelper {
    protected static final String TAG = "MusicHelper";

    public static final String ACTION_MUS_INFO = "fenrelia.smartlauncher.notifier.MusicInfo";
    public static final String ACTION_MUS_CONTROL = "fenrelia.smartlauncher.notifier.MusicControl";
    public static final String ACTION_MUS_GETINFO = "fenrelia.smartlauncher.getMusicInfo";
    public static final String ACTION_MUS_INFO_OLD = "fenrelia.MusicInfo";

    /**
     * Sent as the "command" extra of ACTION_MUS_CONTROL. Integer.MAX_VALUE is used so it cannot
     * collide with any KeyEvent media key code that the helpers also accept as commands.
     */
    public static final int KEY_DISMISS = Integer.MAX_VALUE;

    protected Context mContext;

    /* Pointer to current player */
    protected String oldPlayer = "";
    /**
     * An empty string, not null, means no player. Subclasses call equals() on these fields
     * directly, so they must never be set to null.
     */
    protected String currentPlayer = "";

    /* Player Metadata */
    protected boolean isPlaying = false;
    protected String artist = "";
    protected String album = "";
    protected String track = "";

    /**
     * Broadcasts a music information packet.
     */
    public void sendMusicInfo() {
        Intent infoIntent = new Intent(ACTION_MUS_INFO);
        // With no player, the playing flag and artist are cleared before sending. Album and track
        // are left as they were and go out unchanged.
        if(currentPlayer == null || currentPlayer.equals("")) {
            isPlaying = false;
            artist = "";
        }

        infoIntent.putExtra("playing", isPlaying);
        infoIntent.putExtra("currentPlayer", currentPlayer);
        infoIntent.putExtra("artist", artist);
        infoIntent.putExtra("album", album);
        infoIntent.putExtra("track", track);
        Log.d(TAG, currentPlayer + " → sending metadata: " + infoIntent.toUri(0));

        // A second intent carrying only the player name is sent first. Receivers then see the
        // player change before the full metadata packet arrives.
        Intent i = new Intent(ACTION_MUS_INFO).putExtra(
                "currentPlayer", currentPlayer);
        // When built as a library, broadcasts stay inside the process through
        // LocalBroadcastManager. Otherwise they go system-wide, and only receivers holding the
        // "fenrelia.receiveNotifications" permission get them.
        if (mContext.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(infoIntent);
        } else {
            mContext.sendBroadcast(i, NotificationListener.RECEIVER_PERMISSION);
            mContext.sendBroadcast(infoIntent, NotificationListener.RECEIVER_PERMISSION);
        }
    }

    /**
     * Broadcasts an intent to inform the rest of the system that the current player
     * has been disabled.
     */
    public void sendDismissPlayer() {
        // An empty "currentPlayer" extra is the dismiss signal. This method does not touch the
        // local fields, so callers must clear currentPlayer themselves.
        Intent i = new Intent(ACTION_MUS_INFO).putExtra(
                "currentPlayer", "");
        if (mContext.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        } else {
            mContext.sendBroadcast(i, NotificationListener.RECEIVER_PERMISSION);
        }
    }

    /**
     * Parse a LAUNCHER-specific intent which can concern this class.
     *
     * @param pIntent the src Intent to be parsed
     * @return True if intent concerns this class.
     * False otherwise
     */
    abstract public boolean processBroadcasts(Intent pIntent);

    /**
     * Check for a new notified player and set it as current one
     *
     * @param pPackagename the name of the notified player
     * @return True if the player is newly added.
     * False otherwise
     */
    abstract public boolean parseNotificationPostedPackagename(String pPackagename);

    /**
     * Check for a dismissed player and update it.
     * @param pPackagename the source packagename which requested dismission
     * @return true, see above; false otherwise
     */
    abstract public boolean checkDismissedPlayer(String pPackagename);
    /**
     * Registers the actions that processBroadcasts can handle. The receiver's filter must include
     * these, or those intents never arrive.
     */
    public abstract void addActions(IntentFilter pIntentFilter);
}
