/*
 * Runs CSV imports and exports end to end through MainActivity and checks the contacts provider or
 * the written file. Each test fills the provider through the data helpers and sets the screen with
 * csv: import or export, type spinner and separator spinner. It then picks a file or an export
 * folder and runs the job, and results are read back with names, phones, data and column. The
 * ConfigManager switches for TELVIVIK CSV support and the SIP number plan are global, which is why
 * defaults clears both around every test. Tests that set SlowProviders delays also cover pausing
 * on a ringing call and cancelling a job.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import au.com.bytecode.opencsv.CSVReader;

import com.telvivik.config.ConfigManager;
import com.telvivik.csvcard.CSVTelvivikUtils;
import com.telvivik.csvcard.OutlookConstants;
import com.telvivik.csvcard.map.CSVMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/** CSV jobs run from the main screen: import (Outlook, Telvivik, mapped), export, call log. */
public class CsvJobTest extends AppTestBase {

    /**
     * Positions in the type spinner. With TELVIVIK support off, position 1 is the choice that
     * leads to the mapping screen instead. COMMA and TAB are positions in the separator spinner.
     */
    private static final int OUTLOOK = 0;
    private static final int TELVIVIK = 1;
    private static final int COMMA = 0;
    private static final int TAB = 1;

    @Before
    @After // the switches are static: leave them off for other test classes
    public void defaults() {
        // Also clears the SIP number plan, which
        // phoneSeparatorsAreStrippedUnlessTheSipNumberingPlanIsOn turns on.
        telvivik(0);
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Tele Config", "SIP Number Plan", 0);
    }

    /**
     * 1 turns TELVIVIK CSV support on and 0 turns it off; it changes what the type spinner offers.
     */
    private static void telvivik(int on) {
        ConfigManager.getInstance().setConfig("GLOBAL CONFIG MODULE", "CSV", "Support Telvivik CSV", on);
    }

    /** Main screen set to a CSV import or export of this type and separator. */
    private void csv(boolean export, int type, int separator) {
        startMain();
        // Only exports need a click here; imports keep the screen's starting choice.
        if (export) {
            click(R.id.event_export);
        }
        // CSV is chosen before the spinners are set, since the type decides which header an import
        // accepts and which columns an export writes.
        click(R.id.event_filetype_csv);
        ((Spinner) activity.findViewById(R.id.spinner_csv_type)).setSelection(type);
        ((Spinner) activity.findViewById(R.id.spinner_csv_separator_type)).setSelection(separator);
    }

    private void importFile(String name, int type, int separator) throws Exception {
        csv(false, type, separator);
        pick(name);
        runJob();
    }

    /** Exports with the type; returns the rows of the file. */
    private List<String[]> export(int type, String charset) throws Exception {
        // Exports always use the comma separator, which matches CSVReader's default separator in
        // rows.
        csv(true, type, COMMA);
        File file = chooseExportFolder();
        runJob();
        List<String[]> rows = rows(file, charset);
        // The file is deleted so a later export or exported() finds the USB folder empty.
        file.delete();
        return rows;
    }

    static List<String[]> rows(File file, String charset) throws IOException {
        // charset must match how the file was written: UTF-8 normally, GBK in the Chinese locale
        // test.
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), charset))) {
            return reader.readAll();
        }
    }

    /** A row of this many columns with the given index/value pairs. */
    private static String row(int columns, Object... pairs) {
        // Cells start empty, so untouched columns join as empty fields. For example, row(4, 1,
        // "Bob") gives ",Bob,," followed by "\r\n".
        String[] cells = new String[columns];
        Arrays.fill(cells, "");
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs are read as index then value. An odd count or an index of at least columns
            // throws an index error.
            cells[(Integer) pairs[i]] = (String) pairs[i + 1];
        }
        return String.join(",", cells) + "\r\n";
    }

    /**
     * Written without quotes; the data rows placed under it are built with row(94, ...).
     */
    private static final String OUTLOOK_HEADER = String.join(",", OutlookConstants.HEADERS_US) + "\r\n";

    /**
     * A raw contact with no data rows yet; tests add its rows through data().
     */
    private long raw() {
        return ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
    }

    /** Inserts a data row of the raw contact: mimetype, then column/value pairs. */
    private void data(long raw, String mimetype, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as a string, so Email.TYPE 2 goes in as "2", and the
            // assertions compare text.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver.insert(Data.CONTENT_URI, values);
    }

    private long group(String title) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        // Returns the new group's row id, which GroupMembership rows refer to.
        return ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
    }

    /** Gives the contact a ring tone with this title and puts it into new groups. */
    private void ringAndGroups(long id, String ring, String... groups) {
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, addRingtone(ring).toString());
        resolver.update(Contacts.CONTENT_URI, values, Contacts._ID + "=?", new String[] { "" + id });
        for (String title : groups) {
            // Each title creates a new group, so repeating a title gives two groups with the same
            // name.
            data(id, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, group(title));
        }
    }

    private List<String> data(String column, String mimetype) {
        return column(Data.CONTENT_URI, column, mimetype);
    }

    private List<String> phones(String column) {
        return data(column, Phone.CONTENT_ITEM_TYPE);
    }

    @Test
    public void outlookImportReadsBothLayoutsAndReimportAddsNoDuplicates() throws Exception {
        // The ring tone exists before import so the "Bell" cell can resolve to its URI.
        Uri bell = addRingtone("Bell");
        write(USB, "outlook.csv", OUTLOOK_HEADER
                + row(94, 0, "Dr", 1, "Ann", 3, "Lee", 18, "Springfield", 30, "400", 31, "300", 37, "100",
                        38, "101", 40, "200", 57, "ann@work.com", 60, "ann@home.com", 77, "Likes tea",
                        92, "Friends", 93, "Bell")
                + row(94, 1, "Bob", 3, "Roe", 40, " 555 ") + row(94, 1, "小明", 3, "王"));
        // The file has three rows: one with every kind of field, one whose phone has surrounding
        // spaces, and one with a CJK name.
        importFile("outlook.csv", OUTLOOK, COMMA);

        // Name parts join differently: prefix, given and family with spaces for Latin names, but
        // family then given with no space for the CJK row.
        assertEquals(Arrays.asList("Dr Ann Lee", "Bob Roe", "王小明"), names());
        // Numbers come out in the importer's insert order, not in column order, and " 555 " is
        // trimmed.
        assertEquals(Arrays.asList("200", "100", "101", "300", "400", "555"), phones(Phone.NUMBER));
        assertEquals(Arrays.asList("2", "1", "1", "3", "4", "2"), phones(Phone.TYPE));
        assertEquals(Arrays.asList("ann@work.com", "ann@home.com"), data(Email.ADDRESS, Email.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("2", "1"), data(Email.TYPE, Email.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Springfield"), data(StructuredPostal.CITY, StructuredPostal.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Likes tea"), data(Note.NOTE, Note.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Friends"), column(Groups.CONTENT_URI, Groups.TITLE, null));
        assertEquals(Arrays.asList(bell.toString(), null, null), column(Contacts.CONTENT_URI, Contacts.CUSTOM_RINGTONE, null));
        // Counts every data row so the second import can prove it added none.
        int rows = data(Data._ID, null).size();

        // Importing the same file again must match the existing contacts and add neither contacts
        // nor data rows.
        importFile("outlook.csv", OUTLOOK, COMMA);
        assertEquals(3, names().size());
        assertEquals(rows, data(Data._ID, null).size());

        // a real Outlook file has 92 columns and is read by OutlookEntryConstructor
        write(USB, "real.csv", String.join(",", Arrays.copyOf(OutlookConstants.HEADERS_US, 92)) + "\r\n"
                + row(92, 1, "Cy", 3, "Doe", 40, "777", 57, "cy@x.com", 69, "9"));
        // The indexes follow from the earlier state. The first import left three contacts, six
        // phones, two emails and one postal row, so the new ones are at names 3, phones 6, emails
        // 2 and postal 1.
        importFile("real.csv", OUTLOOK, COMMA);
        assertEquals("Cy Doe", names().get(3));
        assertEquals(Arrays.asList("777", "2"), Arrays.asList(phones(Phone.NUMBER).get(6), phones(Phone.TYPE).get(6)));
        assertEquals("2", data(Email.TYPE, Email.CONTENT_ITEM_TYPE).get(2));
        assertEquals("9", data(StructuredPostal.POBOX, StructuredPostal.CONTENT_ITEM_TYPE).get(1));
    }

    @Test
    public void telvivikImportSetsRingToneAndGroups() throws Exception {
        telvivik(1);
        Uri bell = addRingtone("Bell");
        long friends = group("Friends");
        // The groups cell names one existing group and one new one.
        write(USB, "t.csv", "name\twork\tmobile\tother\tring\tgroups\r\nAnn\t100\t200\t300\tBell\tFriends,Work\r\n");
        importFile("t.csv", TELVIVIK, TAB);

        assertEquals(Arrays.asList("Ann"), names());
        assertEquals(Arrays.asList("200", "100", "300"), phones(Phone.NUMBER));
        assertEquals(Arrays.asList("2", "3", "7"), phones(Phone.TYPE));
        assertEquals(bell.toString(), column(Contacts.CONTENT_URI, Contacts.CUSTOM_RINGTONE, null).get(0));
        // Friends is reused rather than duplicated; only Work is created, and its id is friends +
        // 1.
        assertEquals(Arrays.asList("Friends", "Work"), column(Groups.CONTENT_URI, Groups.TITLE, null));
        assertEquals(Arrays.asList("" + friends, "" + (friends + 1)),
                data(GroupMembership.GROUP_ROW_ID, GroupMembership.CONTENT_ITEM_TYPE));
    }

    @Test
    public void otherLayoutIsImportedThroughTheMappingScreen() throws Exception {
        write(USB, "other.csv", "Name,Mobile Phone,E-mail Address,Notes\r\nAnn Lee,555,ann@x.com,hi\r\nBob\r\n");
        csv(false, 1, COMMA); // "Other" while Telvivik support is off
        pick("other.csv");
        // With a header it doesn't know, OK opens CSVMapActivity for a result instead of running
        // the job.
        click(R.id.okButton);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The mapping screen is built from the captured intent. Its OK is pressed with its
        // defaults, and its result is fed back to MainActivity as a RESULT_OK reply.
        CSVMapActivity map = Robolectric.buildActivity(CSVMapActivity.class, request).setup().get();
        map.findViewById(R.id.ok).performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // runJob is not used because it would click OK again; this only waits for the import label
        // to return.
        waitFor(() -> activity.findViewById(R.id.okButton).getVisibility() == View.VISIBLE
                && text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_import)));

        // "Bob" has fewer cells than the header and is still imported, with a name only.
        assertEquals(Arrays.asList("Ann Lee", "Bob"), names());
        assertEquals(Arrays.asList("555"), phones(Phone.NUMBER));
        assertEquals(Arrays.asList("2"), phones(Phone.TYPE));
        assertEquals(Arrays.asList("ann@x.com"), data(Email.ADDRESS, Email.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("hi"), data(Note.NOTE, Note.CONTENT_ITEM_TYPE));
    }

    @Test
    public void headerThatDoesNotFitTheTypeIsRefused() throws Exception {
        telvivik(1);
        write(USB, "six.csv", "name,work,mobile,other,ring,groups\r\nAnn,1,2,3,,\r\n");
        write(USB, "outlook.csv", OUTLOOK_HEADER + row(94, 1, "Ann"));
        write(USB, "one.csv", "Name\r\nAnn\r\n");
        // Each file's header fits a type other than the one chosen: the six-column file as
        // OUTLOOK, the OUTLOOK header as TELVIVIK, and the one-column file as spinner position 2.
        Object[][] cases = { { "six.csv", OUTLOOK }, { "outlook.csv", TELVIVIK }, { "one.csv", 2 } };
        for (Object[] c : cases) {
            // The toast count is taken before each case to prove this case showed exactly one
            // toast.
            int toasts = ShadowToast.shownToastCount();
            csv(false, (Integer) c[1], COMMA);
            pick((String) c[0]);
            click(R.id.okButton);
            assertEquals((String) c[0], toasts + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.import_file_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.okButton).getVisibility());
            // A refused file must not open the mapping screen either.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // None of the three files added a contact.
        assertEquals(0, names().size());
    }

    @Test
    public void outlookExportWritesEveryFieldAndImportsBackTheSame() throws Exception {
        long id = raw();
        data(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee",
                StructuredName.PREFIX, "Dr", StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee");
        // Number and type pairs; all six must land in distinct columns of the exported row.
        String[][] phones = { { "200", "2" }, { "100", "1" }, { "101", "1" }, { "300", "3" }, { "400", "4" }, { "700", "7" } };
        for (String[] p : phones) {
            data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, p[0], Phone.TYPE, p[1]);
        }
        data(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@work.com", Email.TYPE, 2);
        data(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@home.com", Email.TYPE, 1);
        data(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St",
                StructuredPostal.CITY, "Springfield", StructuredPostal.POBOX, "9", StructuredPostal.TYPE, 1);
        data(id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme");
        data(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, "Likes tea");
        data(id, Website.CONTENT_ITEM_TYPE, Website.URL, "ann.example.com");
        ringAndGroups(id, "Bell", "Friends", "Work");

        List<String[]> rows = export(OUTLOOK, "UTF-8");
        assertEquals(2, rows.size());
        assertArrayEquals(OutlookConstants.HEADERS_US, rows.get(0));
        String[] row = rows.get(1);
        // Column index and expected value pairs. Both groups share one cell joined by a comma, and
        // the ring tone is written by its title.
        Object[] expected = { 0, "Dr", 1, "Ann", 3, "Lee", 5, "Acme", 15, "1 Main St", 18, "Springfield",
            69, "9", 30, "400", 31, "300", 37, "100", 38, "101", 40, "200", 42, "700", 57, "ann@work.com",
            60, "ann@home.com", 77, "Likes tea", 91, "ann.example.com", 92, "Friends,Work", 93, "Bell" };
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals("column " + expected[i], expected[i + 1], row[(Integer) expected[i]]);
        }

        // Deleting all raw contacts empties the provider so the round trip starts from nothing.
        resolver.delete(RawContacts.CONTENT_URI, null, null);
        // Every cell is quoted, so cells holding commas, such as "Friends,Work", stay one field.
        write(USB, "back.csv", OUTLOOK_HEADER + "\"" + String.join("\",\"", row) + "\"\r\n");
        importFile("back.csv", OUTLOOK, COMMA);
        // Removed before exporting so the USB folder holds only the new export.
        new File(USB, "back.csv").delete();
        // The second export must match the first cell for cell, which shows that import reads back
        // every exported field.
        assertArrayEquals(row, export(OUTLOOK, "UTF-8").get(1));
        // The groups survive the contact delete, so the import must reuse them rather than add
        // duplicates.
        assertEquals(Arrays.asList("Friends", "Work"), column(Groups.CONTENT_URI, Groups.TITLE, null));
    }

    @Test
    public void telvivikExportPutsRingAndGroupsInTheirColumns() throws Exception {
        telvivik(1);
        long id = addContact("Ann");
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "100", Phone.TYPE, 3);
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "200", Phone.TYPE, 2);
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "300", Phone.TYPE, 7);
        ringAndGroups(id, "Bell", "Friends", "Work");

        List<String[]> rows = export(TELVIVIK, "UTF-8");
        assertEquals(2, rows.size());
        assertArrayEquals(CSVTelvivikUtils.HEADERS, rows.get(0));
        // Each number lands in its type's column, followed by the ring tone title and the
        // comma-joined groups.
        assertArrayEquals(new String[] { "Ann", "100", "200", "300", "Bell", "Friends,Work" }, rows.get(1));
    }

    @Test
    public void phoneSeparatorsAreStrippedUnlessTheSipNumberingPlanIsOn() throws Exception {
        addContact("Ann", "(555) 123-4567");
        // With the plan off, as defaults leaves it, "(555) 123-4567" becomes "5551234567"; turning
        // the plan on keeps the number as stored.
        assertEquals("5551234567", export(OUTLOOK, "UTF-8").get(1)[40]);
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Tele Config", "SIP Number Plan", 1);
        assertEquals("(555) 123-4567", export(OUTLOOK, "UTF-8").get(1)[40]);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseExportUsesChineseHeadersColumnsAndGbk() throws Exception {
        long id = raw();
        data(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "李雷");
        data(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "li@x.cn", Email.TYPE, 2);
        data(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, "备注");
        List<String[]> rows = export(OUTLOOK, "GBK");
        // The zh-rCN qualifier makes the screen select GBK, and the export uses the Chinese
        // header, whose column positions differ from the US one.
        assertTrue(((RadioButton) activity.findViewById(R.id.event_encoding_gbk)).isChecked());
        assertArrayEquals(OutlookConstants.HEADERS_ZH, rows.get(0));
        String[] row = rows.get(1);
        // Only a display name was given, and the export puts its first character, 李, in column 3.
        assertEquals("李", row[3]);
        assertEquals("li@x.cn", row[51]);
        assertEquals("备注", row[60]);
    }

    @Test
    public void callLogExportWritesOneRowPerCallNewestFirst() throws Exception {
        startMain();
        click(R.id.event_export);
        click(R.id.file_calllog);
        chooseExportFolder();
        runJob();
        // With no calls, the job reports an empty call log and leaves the folder empty.
        assertEquals(activity.getString(R.string.export_file_empty, activity.getString(R.string.export_file_calllog)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, USB.listFiles().length);

        addCall("Ann", "100", CallLog.Calls.INCOMING_TYPE, 1000000L, 30);
        // A call with no cached name and number "-1" exports with an empty name and the private
        // number label.
        addCall(null, "-1", CallLog.Calls.MISSED_TYPE, 2000000L, 0);
        chooseExportFolder();
        runJob();
        List<String[]> rows = rows(exported(), "UTF-8");
        // A header plus two calls, with the later call (date 2000000) first.
        assertEquals(3, rows.size());
        assertArrayEquals(activity.getResources().getStringArray(R.array.csv_calllog_header), rows.get(0));
        assertArrayEquals(new String[] { "", activity.getString(R.string.private_number),
            activity.getString(R.string.call_type_missed_call), ExportUtils.parseToDate(2000000L), "0" }, rows.get(1));
        assertArrayEquals(new String[] { "Ann", "100", activity.getString(R.string.call_type_incoming_call),
            ExportUtils.parseToDate(1000000L), "30" }, rows.get(2));

        // A call that comes while the call log is read pauses the export; Cancel ends it.
        SlowProviders.sDelay = 300;
        File file = chooseExportFolder();
        click(R.id.okButton);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The ring comes while the 300 ms call log query is still running.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_cancel)));
        // Long enough for the delayed query to return; progress still at 0 shows the job paused
        // rather than writing rows.
        Thread.sleep(300);
        idle();
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar_import_export)).getProgress());
        assertEquals(activity.getString(R.string.iodialog_event_cancel), text(R.id.okButton));
        // Clicking the button while it reads Cancel stops the job. The partial file is then
        // removed, which the waitFor allows to happen later.
        click(R.id.okButton);
        assertEquals(activity.getString(R.string.cancel_success_message), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !file.exists());
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
    }

    @Test
    public void exportToAFolderThatIsGoneSaysTheFileCannotBeWritten() throws Exception {
        addContact("Ann", "5550001");
        csv(true, OUTLOOK, COMMA);
        chooseExportFolder();
        assertTrue(USB.delete()); // the storage is taken out after the folder was chosen
        runJob();
        assertEquals(activity.getString(R.string.export_file_write_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed write leaves no notification behind.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aRunningImportPausesOnACallAndCanBeCancelled() throws Exception {
        StringBuilder file = new StringBuilder(OUTLOOK_HEADER);
        // Thirty rows with the same given name and different phones.
        for (int i = 0; i < 30; i++) {
            file.append(row(94, 1, "Same", 40, "555" + i));
        }
        write(USB, "big.csv", file.toString());
        long id = raw();
        data(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Same", StructuredName.GIVEN_NAME, "Same");
        SlowProviders.sDelay = 40; // each imported row reads the earlier namesakes
        csv(false, OUTLOOK, COMMA);
        pick("big.csv");
        click(R.id.okButton);
        waitFor(() -> text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_cancel)));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // After the ring, any row already in progress finishes; this wait lets the progress bar
        // settle before it is sampled.
        Thread.sleep(300);
        idle();
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar_import_export);
        int progress = bar.getProgress();
        Thread.sleep(500);
        idle();
        // Progress unchanged half a second later while ringing shows the import is paused.
        assertEquals(progress, bar.getProgress());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going back to idle resumes the import.
        waitFor(() -> bar.getProgress() > progress);

        click(R.id.okButton);
        assertEquals(activity.getString(R.string.cancel_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
        // Waits for the job's thread to stop, then requires two counts taken half a second apart
        // to match, so no contact is added after the cancel.
        Thread.sleep(1500);
        int count = names().size();
        Thread.sleep(500);
        idle();
        assertEquals(count, names().size());
        // Fewer than 31 contacts (30 rows plus the existing one) shows the cancel stopped the
        // import before its last row.
        assertTrue(count < 31);
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
    }
}
