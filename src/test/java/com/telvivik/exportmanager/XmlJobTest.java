/*
 * Drives the app's XML import and export end to end under Robolectric. Each test seeds files in
 * the USB folder or rows in the phone providers, clicks through the main screen to choose the XML
 * file type, and runs the job. It then checks the provider contents, the written text, the
 * broadcasts sent and the label the OK button returns to. Several tests follow an export with an
 * import or a CSV export in the same activity, so one round trip checks that both directions
 * agree.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The XML jobs: import (File type XML), contacts to XML, and call log to XML. */
public class XmlJobTest extends AppTestBase {

    /**
     * The export job broadcasts this one action both when it starts and when it stops, and the
     * result extra tells the two apart, as the export test checks.
     */
    private static final String EXPORT_COMPLETE = "com.telvivik.exportmanager.EXPORT_COMPELETE";

    /** Actions of the broadcasts sent so far, with the export result extra where there is one. */
    private static List<String> broadcasts() {
        // Each entry is the action, then a space and the result extra when one is present. An
        // export start therefore reads as the action followed by " start", while an intent without
        // the extra, such as an import broadcast, gives its action alone.
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String result = intent.getStringExtra("result");
            sent.add(intent.getAction() + (result == null ? "" : " " + result));
        }
        return sent;
    }

    @Test
    public void importCreatesContactsWithGroupAndRingtone() throws Exception {
        Uri bells = addRingtone("Bells");
        // Alice's entry uses CRLF line breaks and pads its Ring value with spaces. Bob's entry
        // sits on one line and names two groups separated by a comma, so the import must handle
        // both layouts.
        write(USB, "book.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Directory>\r\n"
                + "<DirectoryEntry>\r\n<Name>Alice Smith</Name>\r\n<Mobile>555-1234</Mobile>\r\n"
                + "<Telephone>5559876</Telephone>\r\n<EmailWork>alice@work.example</EmailWork>\r\n"
                + "<Group>Friends</Group>\r\n<Ring> Bells </Ring>\r\n</DirectoryEntry>\r\n"
                + "<DirectoryEntry><Name>Bob</Name><Home>5550000</Home>"
                + "<Group>Family, Friends</Group></DirectoryEntry>\r\n"
                + "</Directory>\r\n");
        startMain();
        click(R.id.event_filetype_xml);
        pick("book.xml");
        runJob();

        assertEquals(Arrays.asList("Alice Smith", "Bob"), names());
        assertEquals(Arrays.asList("555-1234", "5559876", "5550000"),
                column(Data.CONTENT_URI, Phone.NUMBER, Phone.CONTENT_ITEM_TYPE));
        // Phone types use Android's codes: Mobile is stored as TYPE_MOBILE (2), Telephone as
        // TYPE_WORK (3) and Home as TYPE_HOME (1), listed in the order the numbers appear.
        assertEquals(Arrays.asList("2", "3", "1"),
                column(Data.CONTENT_URI, Phone.TYPE, Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("alice@work.example"),
                column(Data.CONTENT_URI, Email.ADDRESS, Email.CONTENT_ITEM_TYPE));
        // EmailWork is stored as Email.TYPE_WORK, whose code is 2.
        assertEquals(Arrays.asList("2"), column(Data.CONTENT_URI, Email.TYPE, Email.CONTENT_ITEM_TYPE));
        // The ring tone is found by the entry's first number, although it has separators, and the
        // contact's second number does not clear it again.
        assertEquals(Arrays.asList(bells.toString(), null), column(Contacts.CONTENT_URI,
                Contacts.CUSTOM_RINGTONE, null));

        // A group named again is reused, and one Group element may name several groups.
        assertEquals(Arrays.asList("Friends", "Family"), column(Groups.CONTENT_URI, Groups.TITLE, null));
        // Group ids count from 1 in creation order, so Friends is 1 and Family is 2. Alice (raw
        // contact 1) joins group 1, then Bob (raw contact 2) joins Family before Friends,
        // following the order of his Group element.
        assertEquals(Arrays.asList("1", "2", "1"), column(Data.CONTENT_URI,
                GroupMembership.GROUP_ROW_ID, GroupMembership.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("1", "2", "2"), column(Data.CONTENT_URI, Data.RAW_CONTACT_ID,
                GroupMembership.CONTENT_ITEM_TYPE));

        // The import's start and completion broadcasts carry no result extra, so each entry is the
        // bare action.
        assertEquals(Arrays.asList("com.telvivik.exportmanager.IMPORT_START",
                "com.telvivik.exportmanager.IMPORT_COMPELETE"), broadcasts());
        // The button shows its import label again only once the job has finished.
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));

        // An Outlook CSV export of the imported contact has its name parts.
        click(R.id.event_export);
        click(R.id.event_filetype_csv);
        File csv = chooseExportFolder();
        runJob();
        // Row 0 is the header, so row 1 is Alice. Its first four fields show that the imported
        // full name came back split into a first and a last name, with the other two fields empty.
        assertArrayEquals(new String[] { "", "Alice", "", "Smith" },
                Arrays.copyOf(CsvJobTest.rows(csv, "UTF-8").get(1), 4));
    }

    @Test
    public void importGoesIntoTheChosenAccountAndSkipsEmptyEntries() throws Exception {
        // With an account present, the import asks where to put the contacts. The test clicks the
        // first item of the latest dialog, and the account assertions below confirm that this is
        // the account added here.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.example"));
        write(USB, "one.xml", "<Directory><DirectoryEntry><Name>Ann</Name><Mobile>5550001</Mobile>"
                + "</DirectoryEntry><DirectoryEntry>\r\n</DirectoryEntry></Directory>");
        startMain();
        click(R.id.event_filetype_xml);
        pick("one.xml");
        click(R.id.okButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The button hides while the job runs, so this check proves the job actually started
        // before the wait below.
        assertEquals(View.GONE, activity.findViewById(R.id.okButton).getVisibility());
        // OK was already clicked by hand above, so the test waits for the job to end instead of
        // starting it again.
        waitFor(() -> activity.findViewById(R.id.okButton).getVisibility() == View.VISIBLE
                && text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_import)));

        // The second entry holds only whitespace and creates no contact.
        assertEquals(Arrays.asList("Ann"), names());
        assertEquals(Arrays.asList("me@example.com"),
                column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, null));
        assertEquals(Arrays.asList("com.example"),
                column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE, null));
    }

    @Test
    public void aTruncatedFileEndsTheImport() throws Exception {
        // The file stops mid-tag. The test checks only that the job still ends and the button
        // returns to its import label, not which contacts were kept.
        write(USB, "cut.xml", "<Directory><DirectoryEntry><Name>Ann</Name><Mobile>5550001</Mo");
        startMain();
        click(R.id.event_filetype_xml);
        pick("cut.xml");
        runJob();
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
    }

    @Test
    public void exportWritesEveryContactAndReimportAddsNoDuplicate() throws Exception {
        Uri bells = addRingtone("Bells");
        // The name contains an ampersand and angle brackets, so the export must escape them.
        long tom = addContact("Tom & <Jerry>", "5551111");
        addContact("Eve", "5552222", "5553333");
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, "Friends");
        long group = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, tom);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, group);
        resolver.insert(Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, bells.toString());
        // The ringtone is set through the contact URI using the raw contact id, which works
        // because the test providers give each contact the same id as its raw contact.
        resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, tom), values, null, null);

        startMain();
        click(R.id.event_export);
        click(R.id.event_filetype_xml);
        File file = chooseExportFolder();
        assertTrue(file.getName(), file.getName().endsWith(".xml"));
        runJob();

        String xml = read(exported());
        // The job writes to exactly the file the folder chooser returned.
        assertEquals(file, exported());
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Directory>\r\n"));
        // Special characters are written as XML entities. The group is written by title, and the
        // ringtone by its title "Bells" rather than by its URI.
        assertTrue(xml, xml.contains("<DirectoryEntry>\r\n<Name>Tom &amp; &lt;Jerry&gt;</Name>\r\n"
                + "<Mobile>5551111</Mobile>\r\n<Group>Friends</Group>\r\n<Ring>Bells</Ring>\r\n"
                + "</DirectoryEntry>\r\n"));
        // Eve's entry has one Mobile element per number and no Group or Ring element, because she
        // has neither.
        assertTrue(xml, xml.contains("<DirectoryEntry>\r\n<Name>Eve</Name>\r\n"
                + "<Mobile>5552222</Mobile>\r\n<Mobile>5553333</Mobile>\r\n</DirectoryEntry>\r\n"));
        assertTrue(xml, xml.endsWith("</Directory>\r\n"));
        assertEquals(Arrays.asList(EXPORT_COMPLETE + " start", EXPORT_COMPLETE + " stop"), broadcasts());
        // Both the start and stop broadcasts carry the full path of the written file.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals(file.getPath(), intent.getStringExtra("filename"));
        }
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));

        click(R.id.event_import);
        click(R.id.event_filetype_xml);
        pick(file.getName());
        runJob();
        // Importing the file just written leaves two contacts, three numbers and one group.
        // Entries that match existing contacts are not added again, the Friends group is reused,
        // and Tom keeps his ringtone.
        assertEquals(Arrays.asList("Tom & <Jerry>", "Eve"), names());
        assertEquals(3, column(Data.CONTENT_URI, Phone.NUMBER, Phone.CONTENT_ITEM_TYPE).size());
        assertEquals(1, column(Groups.CONTENT_URI, Groups.TITLE, null).size());
        assertEquals(Arrays.asList(bells.toString(), null),
                column(Contacts.CONTENT_URI, Contacts.CUSTOM_RINGTONE, null));
    }

    @Test
    public void gbkExportIsReadBackByImport() throws Exception {
        addContact("张三", "5551111");
        startMain();
        click(R.id.event_export);
        click(R.id.event_filetype_xml);
        click(R.id.event_encoding_gbk);
        File file = chooseExportFolder();
        runJob();
        // The bytes decode as GBK, and the declaration names GBK, so the import can pick the right
        // charset when it reads the file back.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "GBK")
                .contains("encoding=\"GBK\"?>\r\n<Directory>\r\n<DirectoryEntry>\r\n<Name>张三</Name>"));

        click(R.id.event_import);
        click(R.id.event_filetype_xml);
        pick(file.getName());
        runJob();
        assertEquals(Arrays.asList("张三"), names());
    }

    @Test
    public void exportOfAnEmptyPhoneBookSaysSoAndRemovesTheFile() throws Exception {
        startMain();
        click(R.id.event_export);
        click(R.id.event_filetype_xml);
        File file = chooseExportFolder();
        runJob();
        // With no contacts, the export shows a toast, deletes the file it chose, and sends no
        // broadcast at all.
        assertEquals(activity.getString(R.string.export_file_empty,
                activity.getString(R.string.export_file_contacts)), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertEquals(Collections.emptyList(), broadcasts());
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
    }

    @Test
    public void callLogExportWritesEveryCall() throws Exception {
        long first = 1300000000000L;
        // The second call is 86,400,000 ms, one day, after the first.
        long second = first + 86400000L;
        addCall("Ann", "5550001", CallLog.Calls.INCOMING_TYPE, first, 65);
        // A null name with the number "-1" stands for a withheld caller. The expected text shows
        // it written as the app's private-number string with an empty Name element.
        addCall(null, "-1", CallLog.Calls.MISSED_TYPE, second, 0);
        startMain();
        click(R.id.event_export);
        click(R.id.file_calllog);
        click(R.id.event_filetype_xml);
        File file = chooseExportFolder();
        assertTrue(file.getName(), file.getName().endsWith(".xml"));
        runJob();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The missed call, which is the later one, comes first, so calls are written newest first.
        // Dates use the device's default time zone in the format above, and durations are written
        // as stored.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<CallLog>\r\n"
                + "<Call>\r\n<Name></Name>\r\n<Number>" + activity.getString(R.string.private_number)
                + "</Number>\r\n<Type>" + activity.getString(R.string.call_type_missed_call)
                + "</Type>\r\n<Date>" + format.format(second) + "</Date>\r\n<Duration>0</Duration>\r\n"
                + "</Call>\r\n"
                + "<Call>\r\n<Name>Ann</Name>\r\n<Number>5550001</Number>\r\n<Type>"
                + activity.getString(R.string.call_type_incoming_call) + "</Type>\r\n<Date>"
                + format.format(first) + "</Date>\r\n<Duration>65</Duration>\r\n</Call>\r\n"
                + "</CallLog>\r\n", read(file));
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
    }
}
