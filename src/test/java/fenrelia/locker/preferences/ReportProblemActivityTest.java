package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fenrelia.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs are MaterialDialogBuilder's (layout dialog_simple_material; its ids are the same numbers in both R classes). */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemActivityTest {

    private static ReportProblemActivity start(int code) {
        return Robolectric.buildActivity(ReportProblemActivity.class,
                new Intent().putExtra(ReportProblemActivity.ERROR_CODE, code)).setup().get();
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses the problem dialog's OK and returns the device-model list it shows. */
    private static ListView models() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The device-model list is the first child of the content area in the dialog opened by OK.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getChildAt(0);
    }

    @Test
    public void lockscreenNotVisibleShowsTheProblemThenTheDeviceModels() {
        ReportProblemActivity a = start(ReportProblemActivity.ERROR_LOCKSCREENNOTVISIBLE);
        assertEquals(a.getString(R.string.missingPermission), text(R.id.title));
        assertEquals(String.format(a.getString(R.string.osPreventingLockscreen), a.getString(R.string.app_name))
                + "\n" + a.getString(R.string.selectDeviceModel), text(R.id.message));

        ListView list = models();
        assertEquals(a.getString(R.string.selectDeviceModel), text(R.id.title));
        // Three models; item 1 is the one opened below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Xiaomi/MIUI", list.getAdapter().getItem(0));
        assertEquals("Other", list.getAdapter().getItem(2));
    }

    @Test
    public void aChoiceOpensItsFixCancelFinishesOtherCodes() {
        ReportProblemActivity a = start(ReportProblemActivity.ERROR_LOCKSCREENNOTVISIBLE);
        // Position 1 opens that model's fix page and finishes the activity.
        models().performItemClick(null, 1, 1);
        assertEquals(Uri.parse("http://www.support.example/fix-lock-screen-problem-on-huawei-roms/"),
                shadowOf(a).getNextStartedActivity().getData());
        assertTrue(a.isFinishing());

        a = start(ReportProblemActivity.ERROR_LOCKSCREENNOTVISIBLE);
        // Cancel finishes the activity as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(a.isFinishing());

        a = start(ReportProblemActivity.ERROR_SECUREDLOCKSCREEN);
        assertEquals(a.getString(R.string.securedLockscreenError), text(R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(a.isFinishing());

        // Forgets earlier dialogs, so the null check sees only what code 0 shows. An unknown code
        // shows no dialog and does not finish.
        ShadowDialog.reset();
        a = start(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }
}
