/*
 * Keeps a lock-screen configuration (pin, emergency pin, email, lock-screen URI, last access time,
 * premium flag) as one JSON document, scrambled with a per-character key addition and written both
 * to a file on external storage and to a copy in the app-private directory. Loading goes through
 * readPreferences, which tries the external file under a file lock, then the private copy, then
 * built-in defaults, and both fallbacks commit so the files get rewritten. Setters only change
 * fields and mark them dirty, and commit writes them and broadcasts a change. Other instances
 * receive that broadcast, reload and notify their listeners, while the sender skips its own
 * broadcast through changedByMe. Callers must call destroy to unregister the receiver.
 */
package fenrelia.locker.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoPreferences {
    private static final String TAG = "CryptoPreferences";
    private static final String IDX_PIN = "pin";
    private static final String IDX_EMAIL = "email";
    private static final String IDX_LOCKSCREEN_URI = "lockScreenUri";
    private static final String IDX_LAST_ACCESS = "lastAccess";
    private static final String IDX_EMERGENCY_PIN = "emergencyPin";
    private static final String IDX_PREMIUM_USER = "pUser";

    private static final String DEFAULT_LOCKSCREEN = "default";
    private static final String NO_LOCKSCREEN_SELECTED = "none";


    private static final String IDX_PREFERENCES = "pref";

    private static final String DIR_PATH_BACKUP = "lockscreen";

    public static final String ACTION_LOCKSCREEN_PREFERENCES_CHANGED = "fenrelia.locker.preferences.LOCKSCREEN_PREFERENCES_CHANGED";

    /**
     * Appended to any plaintext shorter than ten characters before encryption, and removed from
     * every position where it appears after decryption.
     */
    private static final String SALT = "pidbfg\u00c0wbthwcUP()HF'CNF";
    private static final boolean RESET_PIN = false;

    private static final String FILE_NAME = "data";
    /**
     * Resolved once when the class loads. The main file is DIR_PATH/data, while the backup lives
     * in the app-private directory returned by getBackupFile.
     */
    private static final String DIR_PATH = Environment.getExternalStorageDirectory() + "/.smartlauncher";

    private static final long DELTA = 1000 * 60 * 60 * 24 * 3; //72 ORE - 3 GIORNI


    /**
     * Static and mutable key shared by every instance. encrypt and decrypt double it in place
     * whenever a message is longer, so it only grows. Because doubling keeps the existing prefix,
     * a key char at a given index never changes, and text encrypted before the key grew still
     * decrypts.
     */
    private static String KEY = "gth() != key.leng5\u00f2.\u00e0ps must be equal);" +
            "int[] im = charArrayTo456317());" +
            "int[] ik = charArrayToInt(key.to" +
            "Char1856data = new int[messa";



    /**
     * Last parsed or committed top-level document. commit reuses it, so keys it does not write
     * itself, at the top level or inside "pref", survive a rewrite.
     */
    JSONObject preferencesJsonObject = null;

    /**
     * reload calls these in insertion order. Duplicates are kept and each is called, and there is
     * no way to remove one.
     */
    private ArrayList<OnPreferencesChangeListener> mListeners = new ArrayList<OnPreferencesChangeListener>(1);
    private BroadcastReceiver mPrefChangedReceiver;
    /**
     * Set by commit just before it broadcasts, so this instance's receiver skips its own change
     * once. Every received broadcast clears it again.
     */
    protected boolean changedByMe;
    private Context mContext;

    private boolean premiumUser=false;

    private String pin;
    private String email;
    private String emergencyPin;
    private String lockScreenUri;
    private Long lastAccess;
    /**
     * Set by every setter and remover. While it is false, commit returns false without touching
     * disk.
     */
    private boolean needToWrite = false;
    private boolean newFile = false;

    /**
     * Widens each char to its code unit, so the values range from 0 to 65535.
     */
    private static int[] charArrayToInt(char[] cc) {
        int ii[] = new int[cc.length];

        for (int i = 0; i < cc.length; i++) {
            ii[i] = chartoInt(cc[i]);
        }

        return ii;
    }

    private static int chartoInt(char c) {
        return c;
    }

    /**
     * A null message gives an empty string, which then fails JSON parsing. Each output char is the
     * message char minus the key char at the same index, and the char cast undoes the 16-bit wrap
     * from encrypt. For example, 0x006B - 0xFFF0 wraps back to 0x007B. Afterwards SALT is stripped
     * wherever it occurs, not only at the end.
     */
    private static String decrypt(String message) {
        if (message == null)
            return ("");
        while (KEY.length() < message.length())
            KEY += KEY;

        int[] im = charArrayToInt(message.toCharArray());
        int[] ik = charArrayToInt(KEY.toCharArray());
        int[] data = new int[message.length()];
        for (int i = 0; i < message.length(); i++) {
            data[i] = im[i] - ik[i];
        }

        return new String(intArrayToChar(data)).replace(SALT, "");
    }

    /**
     * The message must not be null. Each output char is the message char plus the key char at the
     * same index, truncated to 16 bits by intArrayToChar. For example, 0x7B + 0xFFF0 = 0x1006B,
     * which is stored as 0x006B. Short input such as "{}" (length 2) is first padded with SALT.
     */
    private static String encrypt(String message) {
        if (message.length() < 10)
            message += SALT;
        while (KEY.length() < message.length())
            KEY += KEY;

        int[] im = charArrayToInt(message.toCharArray());
        int[] ik = charArrayToInt(KEY.toCharArray());
        int[] data = new int[message.length()];
        for (int i = 0; i < message.length(); i++) {
            data[i] = im[i] + ik[i];
        }

        return new String(intArrayToChar(data));
    }

    private static char[] intArrayToChar(int[] ii) {
        char[] cc = new char[ii.length];

        for (int i = 0; i < ii.length; i++) {
            cc[i] = (char) ii[i];
        }

        return cc;
    }

    /**
     * True only for MEDIA_MOUNTED, which is the state that allows reading and writing. Read-only
     * media counts as unavailable.
     */
    public static boolean isConfigMediaAvailable() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static interface OnPreferencesChangeListener {
        public void onPreferencesChange();
    }

    /**
     * Preferences are read synchronously before the receiver is registered, so construction may
     * commit defaults or a restored backup to disk.
     */
    public CryptoPreferences(Context pContext) {
        long startTime = System.currentTimeMillis();
        mContext = pContext;
        mPrefChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast from this instance's own commit is skipped once, and any other
                // broadcast reloads from disk.
                if (!changedByMe)
                    reload();
                changedByMe = false;
            }
        };
        readPreferences();
        // a commit made while reading sent its broadcast before the receiver below could take it
        changedByMe = false;
        mContext.registerReceiver(mPrefChangedReceiver,new IntentFilter(ACTION_LOCKSCREEN_PREFERENCES_CHANGED));
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "CryptoPreferences() in " + (endTime - startTime) + "ms");
    }

    /**
     * Re-reads from disk, which may fall back to the backup or to defaults and commit, then
     * notifies the non-null listeners.
     */
    public void reload() {
        readPreferences();
        Iterator<OnPreferencesChangeListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            OnPreferencesChangeListener l = iterator.next();
            if (l != null)
                l.onPreferencesChange();
        }
    }

    /**
     * Call it when you're done
     */
    public void destroy() {
        mContext.unregisterReceiver(mPrefChangedReceiver);
    }

    public void addListener(OnPreferencesChangeListener pOnPreferencesChangeListener) {
        mListeners.add(pOnPreferencesChangeListener);
    }

    /**
     * Synchronized so concurrent commits on one instance do not interleave their writes. The
     * method returns true only after the main file is written. A JSON or IO failure returns false,
     * and in that case no broadcast is sent.
     */
    public synchronized boolean commit() {
        if (needToWrite == false)
            return (false);
        long startTime = System.currentTimeMillis();
        JSONObject jPrefObject;
        // No document has been parsed yet, so a fresh top-level object and a fresh "pref" object
        // are built.
        if (preferencesJsonObject == null) {
            Log.v(TAG, "commit(): creating new preference object");
            preferencesJsonObject = new JSONObject();
            jPrefObject = new JSONObject();
        } else {
            try {
                jPrefObject = preferencesJsonObject.getJSONObject(IDX_PREFERENCES);
            } catch (JSONException e) {
                jPrefObject = new JSONObject();
                Log.v(TAG, "commit(): creating new preference object");
            }
        }
        try {
            jPrefObject.put(IDX_PIN, pin);
            jPrefObject.put(IDX_EMAIL, email);
            jPrefObject.put(IDX_LOCKSCREEN_URI, lockScreenUri);
            // Stored as text. A null value becomes "null", which parsePreference turns back into
            // the current time.
            jPrefObject.put(IDX_LAST_ACCESS, String.valueOf(lastAccess));
            jPrefObject.put(IDX_PREMIUM_USER, premiumUser);
            jPrefObject.put(IDX_EMERGENCY_PIN, emergencyPin);

            preferencesJsonObject.put(IDX_PREFERENCES, jPrefObject);
        } catch (JSONException e2) {
            Log.e(TAG, "create json preferences failed");
            e2.printStackTrace();
            return (false);
        }

        File f;
        FileLock lock = null;
        FileOutputStream fOut = null;
        try {
            String out = encrypt(preferencesJsonObject.toString());
            File fileDir = new File(DIR_PATH);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            f = new File(fileDir, FILE_NAME);
            // Marks this instance as new when the main file did not exist before this write.
            if (!f.exists())
                newFile = true;

            // Opening the stream truncates the file before the lock is taken. acquireLock can
            // return null after its 100 ms window, and the write still proceeds in that case.
            fOut = new FileOutputStream(f);
            lock = acquireLock(fOut.getChannel());

            fOut.write(out.getBytes());

            // The backup is written only after the main write succeeded. A backup failure is only
            // logged and does not change the result.
            saveBackup(out);
        } catch (IOException e) {
            Log.e(TAG, "Commit() fails to save " + e.toString());
            return (false);
        } finally {
            try {
                releaseLock(lock);
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "commit() in " + (endTime - startTime) + "ms");

        // Set before the send so the receiver of this instance ignores the broadcast it is about
        // to get.
        changedByMe = true;
        mContext.sendBroadcast(new Intent(ACTION_LOCKSCREEN_PREFERENCES_CHANGED));

        return (true);
    }

    /**
     * The app-private directory comes from getDir, which creates it if it is missing. The backup
     * is named data_bck.
     */
    private File getBackupFile() {
        File fileDir = mContext.getDir(DIR_PATH_BACKUP, Context.MODE_PRIVATE);

        File f = new File(fileDir, FILE_NAME + "_bck");
        return (f);
    }

    private void saveBackup(String out) {
        FileOutputStream fOut = null;

        File f = getBackupFile();
        try {
            fOut = new FileOutputStream(f);
            fOut.write(out.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "Exception saving backup file" + e.fillInStackTrace());
        } finally {
            if (fOut != null)
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private boolean isBackupAvailable() {
        File f = getBackupFile();
        if (f.exists() && !f.isDirectory())
            return true;
        return false;
    }

    /**
     * Reports false whenever external storage is not mounted, even if a backup exists.
     */
    public boolean isConfigAvailable() {
        if (isConfigMediaAvailable()) {
            File f = new File(DIR_PATH, FILE_NAME);
            if (f.exists() && !f.isDirectory())
                return true;
        }
        return false;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        needToWrite = true;
    }

    public String getEmergencyPin() {
        return emergencyPin;
    }

    public void setEmergencyPin(String emergencyPin) {
        this.emergencyPin = emergencyPin;
        needToWrite = true;
    }

    public String getLockScreenUri() {
        return lockScreenUri;
    }

    public void setLockScreenUri(String lockScreenUri) {
        // Only the empty string is rejected. A null value is accepted and later makes
        // isLockScreenSet return true.
        if ("".equals(lockScreenUri))
            throw new IllegalArgumentException("\"\" non permesso. Usare removeLockScreen() ");
        this.lockScreenUri = lockScreenUri;
        needToWrite = true;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
        needToWrite = true;
    }

    public boolean isEmailSet() {
        // Both null and the empty string count as unset. "".equals(null) is false, so the null
        // check still decides that case.
        return !"".equals(email) && email != null;
    }

    public boolean isEmergencyPinSet() {
        return !"".equals(emergencyPin) && emergencyPin != null;
    }

    /**
     * A null URI, or an intent with no component, ends in the caught NullPointerException. A bad
     * URI ends in URISyntaxException. Both cases return an empty string.
     */
    public String getLockScreenPackageName() {
        String currentLockscreen = "";
        try {
            Intent intent = Intent.parseUri(getLockScreenUri(), 0);
            currentLockscreen = intent.getComponent().getPackageName();
            if (currentLockscreen == null) currentLockscreen = "";
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return currentLockscreen;
    }

    public boolean isLockScreenDefault() {
        return DEFAULT_LOCKSCREEN.equals(lockScreenUri);
    }

    public boolean isLockScreenSet() {
        // True for any value except "none", including null and "default".
        return !NO_LOCKSCREEN_SELECTED.equals(lockScreenUri);
    }

    public boolean isNew() {
        return newFile;
    }



    public boolean isPinSet() {
        return !"".equals(pin) && pin != null;
    }


    public void removeEmail() {
        email = "";
        needToWrite = true;
    }

    public void removeEmergencyPin() {
        emergencyPin = "";
        needToWrite = true;
    }

    public void removeLockScreen() {
        lockScreenUri = NO_LOCKSCREEN_SELECTED;
        needToWrite = true;
    }

    public void removePin() {
        pin = "";
        needToWrite = true;
    }

    public void setIsPremium(boolean isPremium) {
        this.premiumUser = isPremium;
        needToWrite = true;
    }

    public boolean isPremium() {
        return premiumUser;
    }

    public void setNoLockScreen() {
        this.lockScreenUri = NO_LOCKSCREEN_SELECTED;
        needToWrite = true;
    }

    private FileLock acquireLock(FileChannel channel) {
        return acquireLock(channel, false);
    }

    /**
     * Retries for up to 100 ms to lock the whole file, exclusively unless shared is set. Returns
     * null if the channel is closed or the time runs out.
     */
    private FileLock acquireLock(FileChannel channel, boolean shared) {
        FileLock lock = null;
        boolean acquired = false;
        long startTime = System.currentTimeMillis();
        do {
            try {
                // tryLock returns null when another process holds the lock, and that path loops
                // again at once. It throws, for example OverlappingFileLockException, when this
                // JVM already holds it, and only that path sleeps 2 ms.
                lock = channel.tryLock(0, Long.MAX_VALUE, shared);
            } catch (ClosedChannelException e) {
                Log.e(TAG, "acquireLock failed on ClosedChannelException:" + e.fillInStackTrace());
                return (null);
            } catch (Exception ex) {
                try {
                    Log.d(TAG, "Waiting for lock...");
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Log.e(TAG, "acquireLock failed on InterruptedException:" + e.fillInStackTrace());
                }
            }
            acquired = (lock != null);
        } while (!acquired && System.currentTimeMillis() - startTime < 100);
        Log.d(TAG, "Lock aquired: " + acquired);
        return (lock);
    }

    /**
     * Resets every field except premiumUser and commits immediately. When external storage is
     * unmounted, that commit fails and only the in-memory values change.
     */
    private void defaultPreferences() {
        Log.w(TAG, "Loading default prefences...");

        email = "";
        pin = "";
        emergencyPin = "";
        lastAccess = System.currentTimeMillis();
        lockScreenUri = NO_LOCKSCREEN_SELECTED;
        newFile = true;
        needToWrite = true;
        commit();
    }

    /**
     * "pref" and its pin, emergencyPin, email, pUser and lockScreenUri keys are all required. A
     * missing one throws JSONException and the caller falls back. Fields assigned before the throw
     * keep their new values.
     */
    private void parsePreference(String inStr) throws JSONException {
        preferencesJsonObject = new JSONObject(inStr);
        JSONObject jPref = preferencesJsonObject.getJSONObject(IDX_PREFERENCES);
        pin = jPref.get(IDX_PIN).toString();
        emergencyPin = jPref.get(IDX_EMERGENCY_PIN).toString();
        email = jPref.get(IDX_EMAIL).toString();
        try {
            // Only a NumberFormatException from lastAccess is caught here, so a stored "null"
            // becomes the current time. A missing pUser key throws JSONException and skips the
            // fallback for lastAccess.
            premiumUser = jPref.getBoolean(IDX_PREMIUM_USER);
            lastAccess = Long.valueOf(jPref.get(IDX_LAST_ACCESS).toString());
        } catch (NumberFormatException e) {
            lastAccess = System.currentTimeMillis();
        }

        lockScreenUri = jPref.getString(IDX_LOCKSCREEN_URI);
    }

    /**
     * Falls back in order: main file, then backup, then defaults. The backup is used directly only
     * when storage is unmounted. Otherwise it is used after the main file fails to open, read or
     * parse.
     */
    private void readPreferences() {
        BufferedReader br = null;
        RandomAccessFile raf = null;
        FileLock lock = null;
        // Unmounted storage with no backup falls through to the else branch. There the main file
        // read normally fails and defaults are loaded.
        if (!isConfigMediaAvailable() && isBackupAvailable()) {
            Log.w(TAG, "Reading preferences from backup!");
            if (!readPreferencesFromBackup())
                defaultPreferences();
        } else {
            try {
                File file = new File(DIR_PATH, FILE_NAME);
                if (file.exists()) {

                    // Opened "rw" because an exclusive lock needs a writable channel.
                    raf = new RandomAccessFile(file, "rw");
                    lock = acquireLock(raf.getChannel());

                    // Reading through the RandomAccessFile descriptor keeps the read under the
                    // lock taken on that channel. Only the first line is read.
                    br = new BufferedReader(new FileReader(raf.getFD()));
                    String read = br.readLine();

                    read = decrypt(read);
                    parsePreference(read);
                } else
                    throw new FileNotFoundException();

            } catch (IOException e) {
                Log.v(TAG, "" + e.getMessage());
                if (isBackupAvailable()) {
                    if (!readPreferencesFromBackup()) {
                        defaultPreferences();
                    } else
                        Log.w(TAG, "Preferences read from backup");
                } else {
                    Log.w(TAG, "No backup available");
                    defaultPreferences();
                    // Returning here skips the summary log below, although finally still runs.
                    return;
                }
            } catch (JSONException e2) {
                Log.v(TAG, "" + e2.getMessage());

                if (isBackupAvailable()) {
                    if (!readPreferencesFromBackup()) {
                        defaultPreferences();
                    } else
                        Log.w(TAG, "Preferences read from backup");
                } else {
                    Log.w(TAG, "No backup available");
                    defaultPreferences();
                    return;
                }
            } finally {
                try {
                    releaseLock(lock);
                    if (br != null) {
                        br.close();
                    }
                    if (raf != null)
                        raf.close();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot close somthing", e.fillInStackTrace());
                }

            }
        }
        // The pin itself is never logged, only whether it is empty.
        String maskedPin = "None";
        if (pin.length() != 0)
            maskedPin = "****";

        Log.i(TAG, "Preferences:" + "\n lockScreenUri: " + lockScreenUri + "\n pin: " + maskedPin + "\n email: " + email + "\n lastAccess: " + DateFormat.format("HH:mm:ss", lastAccess));

    }

    /**
     * Returns false if the backup is missing, unreadable or unparsable. On success it marks the
     * data dirty and commits, which rewrites the main file from the backup.
     */
    private boolean readPreferencesFromBackup() {
        Log.d(TAG, "Reading from backup time");
        File f = getBackupFile();
        BufferedReader br = null;
        if (f.exists()) {
            try {
                br = new BufferedReader(new FileReader(f));
                String read = br.readLine();
                read = decrypt(read);
                parsePreference(read);
            } catch (IOException e) {
                Log.e(TAG, "Unable to read preferences from backup", e.fillInStackTrace());
                return (false);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to read preferences from backup", e.fillInStackTrace());
                return (false);
            } finally {
                if (br != null)
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
            }
            needToWrite = true;
            commit();
            return (true);
        }
        return (false);
    }

    /**
     * Returns false for a null lock, which is what acquireLock gives on timeout, and for a failed
     * release. Callers only log the result.
     */
    private boolean releaseLock(FileLock lock) {
        boolean released = true;
        if (lock == null) {
            released = false;
        } else {
            try {
                lock.release();
            } catch (IOException e) {
                released = false;
                e.printStackTrace();
            }
        }
        Log.d(TAG, "releaseLock: " + released);
        return (released);
    }
}
