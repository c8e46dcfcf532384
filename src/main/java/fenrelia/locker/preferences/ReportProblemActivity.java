/*
 * Activity that only shows error dialogs, picking one from the int extra under ERROR_CODE. Code
 * 500 explains a secured-lockscreen conflict and offers to disable the system lockscreen or open a
 * help page. Code 501 explains that the system blocks the lockscreen, then leads to a device-model
 * list that opens instruction pages or composes a support email. After the dialog is chosen,
 * onCreate makes the system bars transparent. Each path that ends with a user choice calls finish.
 */
package fenrelia.locker.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import fenrelia.library.MaterialDialogBuilder;
import fenrelia.library.tool;
import fenrelia.locker.R;

import java.util.Locale;

public class ReportProblemActivity extends Activity {
    public static final int ERROR_SECUREDLOCKSCREEN = 500;
    public static final int ERROR_LOCKSCREENNOTVISIBLE = 501;
    public static final String ERROR_CODE = "errorcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which matches neither case, so no dialog is shown and nothing
        // calls finish. Only the bar styling runs.
        int errorCode = getIntent().getIntExtra(ERROR_CODE, 0);

        switch (errorCode) {
            case ERROR_SECUREDLOCKSCREEN:
                MaterialDialogBuilder builder = new MaterialDialogBuilder(this);
                builder.setTitle(R.string.sorry);
                builder.setMessage(R.string.securedLockscreenError);
                builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turns off the system lockscreen before closing, so the conflict this
                        // dialog reports no longer applies.
                        LockPreferences.disableSystemLockscreen(ReportProblemActivity.this);
                        finish();
                    }
                });
                builder.setNeutralButton("Learn More", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://support.example/lockscreenfingerprint"));
                        startActivity(intent);
                        finish();
                    }
                });
                builder.show();
                break;


            case ERROR_LOCKSCREENNOTVISIBLE:
                showError();
                break;
        }
        setTransparentBars();
    }

    void showError() {
        final MaterialDialogBuilder b = new MaterialDialogBuilder(this);
        b.setTitle(R.string.missingPermission);
        // The string resource is a format pattern, and the app name fills its placeholder using
        // the default locale.
        String osPreventLockscreen = String.format(Locale.getDefault(), getString(R.string.osPreventingLockscreen), getString(R.string.app_name));
        b.setMessage(osPreventLockscreen + "\n" + getString(R.string.selectDeviceModel));
        b.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                provideFixInstructions();
            }
        });
        b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, so the user must pick OK,
        // which continues to the model list, or Cancel, which finishes. OK does not finish itself;
        // the list dialog does that after a selection.
        b.setCancelable(false);
        b.show();
    }

    void provideFixInstructions() {
        final MaterialDialogBuilder b = new MaterialDialogBuilder(this);
        b.setTitle(R.string.selectDeviceModel);
        String items[] = {"Xiaomi/MIUI",
                "Huawei/EMUI",
                "Other"};
        // The click position matches the order of items. Positions 0 and 1 open an instruction
        // page in the browser, and position 2 shows a hint and starts the email flow. The activity
        // finishes after any choice, once the new activity has been started.
        b.setAdapter(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/fix-lock-screen-problem-on-miui-roms/")));
                        break;
                    case 1:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/fix-lock-screen-problem-on-huawei-roms/")));
                        break;
                    case 2:
                        Toast.makeText(ReportProblemActivity.this, R.string.provideProblemDetails, Toast.LENGTH_LONG).show();
                        contactUs();
                        break;
                }
                finish();
            }
        });
        b.show();
    }

    void contactUs() {
        String to = "support@support.example";
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type restricts the chooser to mail apps. If none is installed,
        // startActivity throws ActivityNotFoundException, which is turned into a short toast.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        i.putExtra(Intent.EXTRA_SUBJECT, "Reporting a problem");
        i.putExtra(Intent.EXTRA_TEXT, "Something prevent " + getString(R.string.app_name)
                + " to work.\nHow can I fix the problem?"
                + "\nI'm using a " + getDeviceName());

        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ReportProblemActivity.this,
                    "Impossible to send email",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Avoids repeating the manufacturer when the model name already starts with it. For example,
     * manufacturer "Maker" with model "Maker M1" gives "Maker M1", and with model "M1" it gives
     * "Maker M1". The prefix check is case-sensitive.
     */
    String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    void setTransparentBars() {
        final Window window = getWindow();
        // From Lollipop on, the window draws its own bar backgrounds with transparent colors and
        // the layout goes full screen with the navigation bar hidden. On KitKat, only translucency
        // flags are available. Older versions leave the bars unchanged.
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (tool.atLeast(Build.VERSION_CODES.KITKAT)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // small screens in landscape keep an opaque navigation bar
            if (getResources().getBoolean(R.bool.is_large_screen)
                    || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }
}
