/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig),
 * with only the members this app calls. There is no Firebase project behind it: a fetch succeeds
 * but brings nothing new, so the values read are the in-app defaults (setDefaults, from an XML
 * resource in the <defaultsMap><entry><key/><value/></entry></defaultsMap> form).
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActivated = new HashMap<>();
    private Map<String, String> mFetched;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Replaces the defaults with those of the XML resource. The real library reads it through the
     * application that Firebase set up at start; here it is the application of this process.
     */
    public void setDefaults(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null)
                        defaults.put(key.trim(), value.trim());
                    if ("entry".equals(parser.getName())) key = value = null;
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read the defaults", e);
        } finally {
            parser.close();
        }
        synchronized (this) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
    }

    /**
     * There is no server: the fetch succeeds with no values. Its listeners run on the main thread.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored here; the real fetch reuses cached values younger than
        // that.
        synchronized (this) {
            mFetched = new HashMap<>();
        }
        return new Task<Void>() {
            @Override
            public Task<Void> addOnSuccessListener(final OnSuccessListener<? super Void> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(null);
                    }
                });
                return this;
            }
        };
    }

    /**
     * Makes the last fetched values the ones read.
     *
     * @return false when there was nothing fetched to activate
     */
    public synchronized boolean activateFetched() {
        // Every fetch here stores an empty map, so this always returns false, unlike the real
        // library, which activates what its server sent.
        if (mFetched == null || mFetched.isEmpty()) {
            mFetched = null;
            return false;
        }
        mActivated.clear();
        mActivated.putAll(mFetched);
        mFetched = null;
        return true;
    }

    /**
     * The activated value, else the default, else 0 (also for a value that is not a number).
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True for "1", "true", "t", "yes", "y" and "on"; false otherwise (and for a missing key).
     */
    public boolean getBoolean(String key) {
        return getString(key).toLowerCase().matches("1|true|t|yes|y|on");
    }

    private synchronized String getString(String key) {
        String value = mActivated.get(key);
        if (value == null) value = mDefaults.get(key);
        return value == null ? "" : value;
    }
}
