/*
 * Follows music playback on older devices through the intents that players broadcast, and passes
 * it on through the inherited sendMusicInfo. A player becomes current when
 * parseNotificationPostedPackagename accepts its package, and checkDismissedPlayer clears it
 * again. processBroadcasts writes the metadata and playing fields from incoming player intents. It
 * only sees the actions that addActions put in the receiver's filter. Control requests are sent
 * back to the player as media button key events. Those events are addressed using currentPlayer,
 * or oldPlayer after a dismiss.
 */
package fenrelia.smartlauncher.notifier.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import fenrelia.smartlauncher.notifier.library.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Music helper based on the players' broadcast intents, for use before Lollipop.
 */
@SuppressLint("NewApi")
public class MusicHelperLegacy extends AbsMusicHelper {
    /**
     * Hides the parent's TAG, so this class logs under its own tag while the inherited
     * sendMusicInfo and sendDismissPlayer still log under the parent's tag.
     */
    protected static final String TAG = "MusicHelperLegacy";

    /**
     * Supported players ID.
     */
    protected static final List<String> SUPPORTED_PLAYERS = Arrays.asList(
            "com.spotify.music",
            "com.google.android.music",
            "com.maxmpz.audioplayer",
            "com.musixmatch.android.lyrify",
            "com.andrew.apollo",
            "com.sec.android.app.music",
            "another.music.player",
            "com.simplecity.amp_pro",
            "com.doubleTwist.androidPlayer",
            "com.jrtstudio.AnotherMusicPlayer"
    );
    /**
     * Actions supported by Broadcast Receiver.
     */
    protected static final List<String> RECEIVER_ACTIONS = Arrays.asList(
            "com.android.music.metachanged",
            "com.android.music.playstatechanged",
            "com.spotify.music.playbackstatechanged",
            "com.spotify.music.metadatachanged",
            "com.spotify.music.metadatachanged",
            "com.jrtstudio.AnotherMusicPlayer.metachanged",
            "com.jrtstudio.AnotherMusicPlayer.playstatechanged",
            "com.htc.music.metachanged",
            "fm.last.android.metachanged",
            "com.sec.android.app.music.metachanged",
            "com.nullsoft.winamp.metachanged",
            "com.amazon.mp3.metachanged",
            "com.amazon.mp3.playstatechanged",
            "com.miui.player.metachanged",
            "com.real.IMP.metachanged",
            "com.sonyericsson.music.metachanged",
            "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED",
            "com.rdio.android.metachanged",
            "com.samsung.sec.android.MusicPlayer.metachanged",
            "com.andrew.apollo.metachanged",
            "tunein.player.metachanged",
            "tunein.player.playstatechanged");

    /*
     * Flag for debugging received intents.
     */
    private static final boolean DEBUG_INTENTS = false;


    /**
     * Only stores the context; nothing is registered here, so the caller must call addActions on
     * its receiver's filter and then feed it broadcasts.
     */
    public MusicHelperLegacy(Context pContext) {
        mContext = pContext;
    }

    @Override
    public boolean checkDismissedPlayer(String pPackagename) {
        boolean dismissed = false;
        // Calling equals on currentPlayer means a null package simply does not match, instead of
        // throwing.
        if (currentPlayer.equals(pPackagename)) {
            Log.d(TAG, "Disabling current Player");
            oldPlayer = currentPlayer;
            currentPlayer = "";
            sendDismissPlayer();
            dismissed = true;
        }
        return dismissed;
    }

    @Override
    public boolean parseNotificationPostedPackagename(String packagename) {
        boolean parsed = true;
        // Listed players are accepted directly. Any other package is accepted when some receiver
        // action begins with it: for example "fm.last.android" matches
        // "fm.last.android.metachanged" and becomes current.
        if (SUPPORTED_PLAYERS.contains(packagename)) {
            currentPlayer = packagename;
        } else {
            for (String s : RECEIVER_ACTIONS) {
                if (s.startsWith(packagename)) {
                    currentPlayer = packagename;
                    return true;
                }
            }
            return false;
        }
        return parsed;
    }

    @Override
    public void addActions(IntentFilter pIntentFilter) {
        pIntentFilter.addAction(ACTION_MUS_GETINFO);
        pIntentFilter.addAction(ACTION_MUS_CONTROL);
        // Both of the helper's own actions and every player action go into the filter;
        // processBroadcasts handles nothing that is missing from it.
        for (String action : RECEIVER_ACTIONS)
            pIntentFilter.addAction(action);
    }

    @Override
    public boolean processBroadcasts(Intent intent) {
        int command;
        switch (intent.getAction()) {
            case ACTION_MUS_CONTROL:
                // A missing extra gives -1, which matches none of the commands, so no key event
                // reaches a player.
                command = intent.getIntExtra("command", -1);
                sendControlCommand(command);
                break;

            case ACTION_MUS_GETINFO:
                // With no current player, nothing is sent and false is returned.
                if (!currentPlayer.equals(""))
                    sendMusicInfo();
                else
                    return false;
                break;

            case "com.amazon.mp3.metachanged":
                try {
                    // getStringExtra returns null for an absent extra, so a missing field becomes
                    // null rather than keeping its old value.
                    artist = intent.getStringExtra("com.amazon.mp3.artist");
                    track = intent.getStringExtra("com.amazon.mp3.track");
                    album = intent.getStringExtra("com.amazon.mp3.album");
                } catch (Exception e) {
                    Log.e(TAG, "Unable to get info from amazon intent", e.fillInStackTrace());
                }
                sendMusicInfo();
                break;

            case "com.amazon.mp3.playstatechanged":
                try {
                    // A playstate of 3 sets isPlaying to true; any other value, including the
                    // default 0 when the extra is absent, sets it to false.
                    isPlaying = intent.getIntExtra("com.amazon.mp3.playstate", 0) == 3;
                    sendMusicInfo();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to get info from amazon intent", e.fillInStackTrace());
                }
                // Returns false even though the info has already been broadcast.
                return false;

            default:
                if (RECEIVER_ACTIONS.contains(intent.getAction())) {
                    // Try to get artist/album/track metadata, if available
                    if (intent.getStringExtra("track") != null) {
                        artist = intent.getStringExtra("artist");
                        album = intent.getStringExtra("album");
                        track = intent.getStringExtra("track");
                    }
                    // Playing status
                    boolean nowPlaying;
                    // When there is no "playing" extra, the current isPlaying value is used as the
                    // default, so the state stays unchanged.
                    if ((nowPlaying = intent.getBooleanExtra("playing",
                            isPlaying)) != isPlaying) {
                        isPlaying = nowPlaying;
                    }

                    sendMusicInfo();
                } else {
                    return false;
                }
        }
        return true;
    }

    /**
     * Translate AudioManager-like Media control key events to Intent.ACTION_MEDIA_BUTTON commands,
     * sending both DOWN and UP events.
     *
     * @param command the media key code, or KEY_DISMISS
     */
    private void sendControlCommand(int command) {

        // A dismiss with nothing playing does nothing.
        // When something is playing, the dismiss becomes a play/pause toggle, and the player is
        // moved to oldPlayer so the key events are still targeted at it.
        if (command == KEY_DISMISS) {
            Log.d(TAG, "Dismiss requested");
            if (isPlaying) {
                command = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                oldPlayer = currentPlayer;
                currentPlayer = "";
            } else
                return;
        }
        // Example: KEY_DISMISS while "com.spotify.music" is playing turns into PLAY_PAUSE. The
        // player moves to oldPlayer and currentPlayer becomes "", so both events go to
        // com.spotify.music.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The target is the current player; after a dismiss, the player it moved to oldPlayer.
        i.setPackage(currentPlayer.equals("") ? oldPlayer : currentPlayer);
        i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, command));

        if (mContext.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        } else {
            // Outside library mode, the event goes out as an ordered broadcast that needs no
            // receiver permission, limited to the target package.
            mContext.sendOrderedBroadcast(i, null);
        }

        // The same intent is reused, and this replaces its key event with the up event, so the
        // player gets a down and then an up press for one command.
        i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, command));
        Log.d(TAG, "Sending event " + command + " to " + i.getPackage());
        if (mContext.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        } else {
            mContext.sendOrderedBroadcast(i, null);
        }
    }
}
