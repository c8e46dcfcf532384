/*
 * Deletes the cached blurred portrait and landscape backgrounds whenever the wallpaper may change:
 * on a set-wallpaper launch and after the parent preferences screen's selectWallpaper.
 */
package fenrelia.locker.jOS.preferences;

import android.os.Bundle;

import fenrelia.library.tool;
import fenrelia.locker.preferences.LockPreferences;

/**
 * Preferences Activity that drops the cached blurred backgrounds when the wallpaper changes.
 */

public class STUPreferences extends LockPreferences {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The deletion runs before super.onCreate, so the parent screen starts after the stale
        // blurred files are already gone.
        if (INTENT_SETWALLPAPER.equals(getIntent().getAction())) {
            tool.deleteFile(getBaseContext(), "LockscreenBackgroundblurred");
            tool.deleteFile(getBaseContext(), "LandscapeBackgroundblurred");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void selectWallpaper() {
        super.selectWallpaper();
        tool.deleteFile(getBaseContext(), "LockscreenBackgroundblurred");
        tool.deleteFile(getBaseContext(), "LandscapeBackgroundblurred");
    }
}
