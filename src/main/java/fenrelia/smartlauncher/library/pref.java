/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by caller-supplied
 * strings, and keeps a package-name list stored there as one ';'-joined string. Setters write with
 * apply(), so a read right after a set sees the new value in memory before it reaches disk. The
 * int getters try the string form first and fall back to the int form, so values written by
 * set(String) and by setInt both read back. Blacklist loads the list in its constructor or
 * reload() and rewrites the whole stored string after every add or remove.
 */
package fenrelia.smartlauncher.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import fenrelia.library.tool;

import java.util.ArrayList;
import java.util.List;

public class pref {
	
	public static final String KEY_BLACKLIST = "KEY_BLACKLIST2";
	public static final String KEY_FIRSTENABLED="KEY_FIRSTENABLED";
    public static final String KEY_EXTRA ="ExtraNotification";
    public static final String KEY_CALLSMS ="CallSMSNotification";
	public static final String KEY_SHOW_NOTIFICATION_ADVICE ="notificationPluginEnabledOnce";

    /**
     * A missing key reads as the string "true", so flags can be stored as strings; a key holding a
     * non-string value makes getString throw ClassCastException.
     */
    public static String get(Context c, String key){
    	return PreferenceManager.getDefaultSharedPreferences(c).getString(key, "true");
    }
    
    public static String get(Context c, String key, String defaultvalue){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    	return sharedPreferences.getString(key, defaultvalue);
    }

    /**
     * If key holds another type, getBoolean throws; the key is then removed, and since apply()
     * updates the in-memory map at once, the second read returns defaultvalue.
     */
    public static boolean getBoolean(Context c, String key, boolean defaultvalue){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean b;
        try {
            b = sharedPreferences.getBoolean(key, defaultvalue);
        } catch(Exception e){
            SharedPreferences.Editor ed;
            ed = sharedPreferences.edit();
            ed.remove(key);
            ed.apply();
            b = sharedPreferences.getBoolean(key, defaultvalue);
        }
        return b;
    }
     
    public static void set(Context c, String key, String value){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edt = sharedPreferences.edit();
    	edt.putString(key, value);
    	edt.apply();
    }
    
    public static void set(Context c, String key, long value){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor edt = sharedPreferences.edit();
    	edt.putLong(key, value);
    	edt.apply();
    }

    public static void set(Context c, String key, Boolean value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edt = sharedPreferences.edit();
        edt.putBoolean(key, value);
        edt.apply();
    }
    
    /**
     * Goes through get(c,key), so a missing key yields "true", parseInt fails in the generic catch
     * and -1 is returned. A value stored by setInt makes getString throw ClassCastException and is
     * read as an int instead; a stored string "7" parses to 7.
     */
    public static int getInt(Context c, String key){
    	int n=-1;
    	try {
    		n = Integer.parseInt(get(c,key));
    	}
    	catch(ClassCastException e) {
    		n = PreferenceManager.getDefaultSharedPreferences(c).getInt(key, n);
    	}
    	catch(Exception e) {
    		
    	}
    	return n;
    }
    /**
     * Same path as getInt(c,key), but the default is passed as its decimal string, so a missing
     * key parses back to defaultvalue: 3 becomes "3", then 3.
     */
    public static int getInt(Context c, String key,int defaultvalue){
    	int n=defaultvalue;
    	try {
    		n = Integer.parseInt(get(c,key,""+defaultvalue));
    	}
    	catch(ClassCastException e) {
    		n = PreferenceManager.getDefaultSharedPreferences(c).getInt(key, n);
    	}
    	catch(Exception e) {
    		
    	}
    	return n;
    }
    /**
     * The int default is widened to long.
     */
    public static long getLong(Context c, String key,int defaultvalue){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPreferences.getLong(key,defaultvalue);
    }
    
    public static void setInt(Context c, String key, int value){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor edt = sharedPreferences.edit();
       	edt.putInt(key, value);
       	edt.apply();
    }
    
    public static void setBackgroundDrawer(Context c,int value){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor edt = sharedPreferences.edit();
       	edt.putInt("BackgroundDrawer", value);
       	edt.apply();
    }
    
    public static int getBackgroundDrawer(Context c){
    	// Stored as an int, so getInt(c, "BackgroundDrawer") also reads it through its
    	// ClassCastException fallback; 2 is returned while nothing has been set.
    	return PreferenceManager.getDefaultSharedPreferences(c).getInt("BackgroundDrawer", 2);
    }
    
    /**
     * Holds an in-memory copy of the list under KEY_BLACKLIST; changes saved by another instance
     * are seen here only after reload().
     */
    public static class Blacklist {
    	private final Context mContext;
    	private ArrayList<String> blacklist;

    	public Blacklist(Context pContext){
            mContext=pContext;
            loadBlacklist();
    	}
    	
    	public void reload(){
    		loadBlacklist();
    	}
    	
    	/**
    	 * Appends without checking for duplicates, so a package added twice needs two remove calls
    	 * before contains returns false.
    	 */
    	public void add(String packageName){
    		Log.d(TAG, "add "+packageName);
    		blacklist.add(packageName);
    		apply();
    	}
    	
    	/**
    	 * ArrayList.remove drops only the first matching entry; an absent name leaves the list
    	 * unchanged but the stored string is still rewritten.
    	 */
    	public void remove(String packageName){
    		blacklist.remove(packageName);
    		apply();
    	}
    	
    	public boolean contains(String packageName){
    		return blacklist.contains(packageName);
    	}
    	
    	private static String arrayToString(String[] strings) {
			StringBuilder sb = new StringBuilder();
			for (String s: strings) {
			    sb.append(s);
			    sb.append(";");
			}
			return sb.toString();
		}
    	
    	private static String listToString(List<String> strings) {
			StringBuilder sb = new StringBuilder();
			for (String s: strings) {
			    sb.append(s);
			    sb.append(";");
			}
			return sb.toString();
		}
    	
		private static String[] stringToArray(String singleLine) {
			return singleLine.split(";");
		}
		
		private static final String TAG = "Blacklist";
		/**
		 * The default array is chosen by API level (18 or higher takes defaultBlacklist43) and is
		 * used only while KEY_BLACKLIST has never been stored. split drops the trailing empty
		 * piece left by the ';' after the last name, so "a;b;" loads as two names.
		 */
		private void loadBlacklist(){
			String[] defaultBlacklist;
			if(tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				defaultBlacklist = defaultBlacklist43;
			} else {
				defaultBlacklist = defaultBlacklist40;
			}
			
			String s = pref.get(mContext,KEY_BLACKLIST,arrayToString(defaultBlacklist));
			Log.w(TAG, s);
			blacklist = new ArrayList<String>();
			for(String packageName:s.split(";")) {
				blacklist.add(packageName);
			}
		}
		
		/**
		 * Saves the whole list with each name followed by ';', so [a, b] becomes "a;b;", which the
		 * split in loadBlacklist turns back into the same list.
		 */
		private void apply(){
			pref.set(mContext, KEY_BLACKLIST, listToString(blacklist));
		}
		
		private static final String[] defaultBlacklist43={
			"android.uid.system",
			"com.android.systemui",
			"android",
			"com.google.android.webview",
			"com.google.android.wearable.app",
			"com.google.android.googlequicksearchbox",
			"com.ea.games.r3_row",
			"com.antivirus",
			"com.avast.android.mobilesecurity",
			"com.android.shell",
			};
		
		private static final String[] defaultBlacklist40={
			"android.uid.system",
			"com.android.systemui",
            "com.sonyericsson.usbux",
            "android",
			"com.google.android.googlequicksearchbox",
			"com.google.android.gms",
			"com.ea.games.r3_row",
			"com.antivirus",
			"com.avast.android.mobilesecurity",
			"com.android.shell"
			};

    }

}
