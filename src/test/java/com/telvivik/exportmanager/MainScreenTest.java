/*
 * Drives the main import/export screen, the column-mapping screen and the settings screen under
 * Robolectric, and checks views, toasts, dialogs and notifications after each simulated tap. Each
 * test sets up files in USB or contacts in the provider, starts the screen, taps with click and
 * pick, then lets background work settle with idle or waitFor. The export-pause test raises
 * SlowProviders.sDelay so the job is still running when call state changes.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.telvivik.config.ConfigManager;
import com.telvivik.csvcard.map.CSVMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainScreenTest extends AppTestBase {

    @Test
    public void pickerChoosesAFileOfTheTypeAndAFolderForExport() throws Exception {
        new File(USB, "sub").mkdir();
        File card = write(USB, "a.vcf", "");
        write(USB, "b.txt", "");
        write(USB, "UPPER.VCF", ""); // refused by the main screen, so not listed either
        startMain();

        click(R.id.button_browse_file); // the SD card folder does not exist here
        assertEquals(activity.getString(R.string.file_select_access_error), ShadowToast.getTextOfLatestToast());

        pick("sub");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the folder keeps the dialog open with two rows. Picking a card closes it and
        // puts its path in the path field, and the same dialog then reports four rows.
        assertEquals(2, ((android.widget.ListView) dialog.findViewById(R.id.dialog_listview)).getCount());
        pick("a.vcf");
        assertEquals(card.getPath(), text(R.id.textView_file_path));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals(4, ((android.widget.ListView) dialog.findViewById(R.id.dialog_listview)).getCount());

        // Switching to export clears the import path. The positive button then takes the folder
        // being shown instead of a file.
        click(R.id.event_export);
        assertEquals("", text(R.id.textView_file_path));
        pick("sub");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String path = text(R.id.textView_file_path);
        // Only the prefix and suffix of the generated name are fixed, e.g.
        // <USB>/sub/Contacts….vcf, so only those are checked.
        assertTrue(path, path.startsWith(new File(USB, "sub").getPath() + "/Contacts") && path.endsWith(".vcf"));
    }

    @Test
    public void emptyExportPathAndUnknownImportExtensionAreRefused() throws Exception {
        startMain();
        click(R.id.event_export);
        click(R.id.okButton);
        assertEquals(activity.getString(R.string.emport_file_error), ShadowToast.getTextOfLatestToast());

        // Choosing a folder as the import file leaves a path with no known extension. OK is then
        // refused with the import error and stays visible instead of turning into a job.
        click(R.id.event_import);
        pick("..");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.okButton);
        assertEquals(activity.getString(R.string.import_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.okButton).getVisibility());
    }

    @Test
    public void callLogIsForExportOnlyAndForcesCsv() {
        startMain();
        // In export mode, choosing call log disables the vCard type, checks CSV and shows the CSV
        // options.
        assertFalse(activity.findViewById(R.id.file_calllog).isEnabled());
        click(R.id.event_export);
        click(R.id.file_calllog);
        assertFalse(activity.findViewById(R.id.event_filetype_vcf).isEnabled());
        assertEquals(R.id.event_filetype_csv, ((android.widget.RadioGroup) activity.findViewById(R.id.event_filetype)).getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_csv_layout).getVisibility());
        // Returning to import disables call log again and re-checks contacts, so an import never
        // keeps the call-log choice.
        click(R.id.event_import);
        assertFalse(activity.findViewById(R.id.file_calllog).isEnabled());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.file_contacts)).isChecked());
    }

    @Test
    public void mappingScreenFoldsGroupsAndReturnsTheSelections() {
        Intent intent = new Intent().putExtra("Candidate", new String[] { "Last Name", "first name", "Mobile Phone" });
        CSVMapActivity map = Robolectric.buildActivity(CSVMapActivity.class, intent).setup().get();
        ListAdapter adapter = map.getListView().getAdapter();
        // Tapping the header at position 0 grows the list from eight rows to sixteen, and tapping
        // it again shrinks it back.
        assertEquals(8, adapter.getCount());
        adapter.getView(0, null, map.getListView()).performClick();
        assertEquals(16, adapter.getCount());
        // the header's view recycled for an ordinary row does not fold the group
        adapter.getView(1, adapter.getView(0, null, map.getListView()), map.getListView()).performClick();
        assertEquals(16, adapter.getCount());
        adapter.getView(0, null, map.getListView()).performClick();
        assertEquals(8, adapter.getCount());

        // OK finishes with RESULT_OK and a 64-slot Selected array. Slots 2, 4 and 45 hold 1, 0 and
        // 2, each a position in the Candidate array, and slot 36 holds -1.
        map.findViewById(R.id.ok).performClick();
        int[] selected = shadowOf(map).getResultIntent().getIntArrayExtra("Selected");
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(64, selected.length);
        assertEquals(1, selected[2]);
        assertEquals(0, selected[4]);
        assertEquals(2, selected[45]);
        assertEquals(-1, selected[36]);
    }

    @Test
    public void aRunningExportPausesOnACallAndCanBeCancelled() throws Exception {
        for (int i = 0; i < 30; i++) {
            addContact("Person " + i, "555" + i);
        }
        SlowProviders.sDelay = 40;
        startMain();
        click(R.id.event_export);
        click(R.id.event_filetype_xml);
        File file = chooseExportFolder();
        click(R.id.okButton);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar_import_export);
        waitFor(() -> bar.getProgress() > 0);
        assertEquals(activity.getString(R.string.iodialog_event_cancel), text(R.id.okButton));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing must hold the job. Progress is sampled after 300 ms and must be unchanged 500 ms
        // later and still below 30, so the job had not finished.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Thread.sleep(300);
        idle();
        int progress = bar.getProgress();
        Thread.sleep(500);
        idle();
        assertEquals(progress, bar.getProgress());
        assertTrue(progress < 30);

        // Back sends the task back, and leaving the screen mid-job posts a notification.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping the screen mid-job posts one notification, and bringing it back removes it.
        controller.pause().stop();
        assertEquals(1, shadowOf(nm).size());
        controller.start().resume();
        assertEquals(0, shadowOf(nm).size());

        // Returning to idle resumes the job, so the cancel tap lands on a running job. The partly
        // written file must then disappear.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> bar.getProgress() > progress);
        click(R.id.okButton);
        assertEquals(activity.getString(R.string.cancel_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
        waitFor(() -> !file.exists());
    }

    @Test
    public void settingsCheckboxStoresTheAutoProvisionSetting() {
        // A stored 0 shows as an unchecked box. Tapping its row checks the box and stores the
        // string "1" under the same module and key.
        ConfigManager cm = ConfigManager.getInstance();
        cm.setConfig("AUTOUPDATE CONFIG MODULE", null, "Contact Account", 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        CheckBoxPreference box = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("auto_provision");
        assertFalse(box.isChecked());
        // performItemClick needs a list position, so rows are scanned until the item is the box
        // itself.
        int position = 0;
        while (settings.getListView().getItemAtPosition(position) != box) {
            position++;
        }
        settings.getListView().performItemClick(null, position, position);
        assertTrue(box.isChecked());
        assertEquals("1", cm.getStringConfig("AUTOUPDATE CONFIG MODULE", null, "Contact Account"));
    }
}
