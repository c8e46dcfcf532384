package fenrelia.smartlauncher.notifier;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.preferences.BlacklistActivity;

public class NotificationSettings extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the blacklist screen and finishes at once, so this activity's own screen never
        // stays open.
        Intent i = new Intent().setClass(this, BlacklistActivity.class);
        startActivity(i);
        finish();

        addPreferencesFromResource(R.xml.pref_notifications);
    }

}
