/*
 * Runs vCard files through the main screen. Imports are checked by the name, phone, note and other
 * rows that land in the contacts provider, and exports by the text written to USB. importFile and
 * exportFile switch mode, choose the vCard type, pick a file or folder and run the job, so each
 * test only sets up data and asserts. Other tests cover refused files, an empty phone book,
 * cancelling a slowed job, and the account chooser shown when an account exists.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class VCardJobTest extends AppTestBase {

    private void importFile(String name) throws Exception {
        click(R.id.event_import);
        click(R.id.event_filetype_vcf);
        pick(name);
        runJob();
    }

    private void exportFile() throws Exception {
        click(R.id.event_export);
        click(R.id.event_filetype_vcf);
        chooseExportFolder();
        runJob();
    }

    @Test
    public void importsAV21FileWithQuotedPrintableNonAsciiText() throws Exception {
        // Three 2.1 cards. The first uses UTF-8 quoted-printable, and its note ends a line with =,
        // a soft break that joins "caf=C3=A9 au=20" with "lait". The second has typed phones, a
        // typed email and a two-part ORG. The third has only N, so its display name must be built
        // from N.
        write(USB, "a.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0;=E4=B8=89;;;\r\n"
                + "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0=E4=B8=89\r\n"
                + "TEL;CELL;PREF:13800000000\r\nORG:\r\nADR:\r\n"
                + "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:caf=C3=A9 au=20=\r\nlait\r\n"
                + "END:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\n"
                + "TEL;WORK;FAX:555-1\r\nTEL;HOME:555-2\r\nEMAIL;INTERNET;WORK:ann@example.com\r\n"
                + "ORG:Acme;Sales\r\nTITLE:Boss\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Max;;;\r\nEND:VCARD\r\n");
        startMain();
        importFile("a.vcf");

        assertEquals(Arrays.asList("张三", "Ann Lee", "Max Roe"), names());
        assertEquals(Arrays.asList("张", "Lee", "Roe"), column(Data.CONTENT_URI, StructuredName.FAMILY_NAME, StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("三", "Ann", "Max"), column(Data.CONTENT_URI, StructuredName.GIVEN_NAME, StructuredName.CONTENT_ITEM_TYPE));
        // These are platform type constants: CELL gives 2 (mobile), WORK;FAX gives 4 (work fax)
        // and HOME gives 1 (home).
        assertEquals(Arrays.asList("13800000000", "555-1", "555-2"), column(Phone.CONTENT_URI, Phone.NUMBER, null));
        assertEquals(Arrays.asList("2", "4", "1"), column(Phone.CONTENT_URI, Phone.TYPE, null));
        assertEquals(Collections.singletonList("café au lait"), column(Data.CONTENT_URI, Note.NOTE, Note.CONTENT_ITEM_TYPE));
        // EMAIL;WORK gives 2 (work). The empty ORG adds no row, and in ORG:Acme;Sales the second
        // part becomes the department.
        assertEquals(Collections.singletonList("2"), column(Data.CONTENT_URI, Email.TYPE, Email.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("Sales"), column(Data.CONTENT_URI, Organization.DEPARTMENT, Organization.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("Boss"), column(Data.CONTENT_URI, Organization.TITLE, Organization.CONTENT_ITEM_TYPE));
        // No account was chosen, so all three raw contacts have a null account name, and OK reads
        // Import again.
        assertEquals(Arrays.asList(null, null, null), column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, null));
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
    }

    @Test
    public void aV30FileIsReadOnTheSecondPassAndOtherFilesAreRefused() throws Exception {
        // The 3.0 form TYPE=WORK,FAX must map to 4 like the 2.1 form. The note's escaped comma and
        // \n must come back as a comma and a newline.
        write(USB, "b.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jo;;;\r\nFN:Jo Doe\r\n"
                + "TEL;TYPE=WORK,FAX:555-9\r\nNOTE:one\\, two\\nthree\r\nEND:VCARD\r\n");
        // c.vcf holds CSV text and d.vcf is version 4.0. Both carry the .vcf extension and must
        // still be refused.
        write(USB, "c.vcf", "Name,Phone\r\nAnn,123\r\n");
        write(USB, "d.vcf", "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Four\r\nEND:VCARD\r\n");
        startMain();
        importFile("b.vcf");
        assertEquals(Collections.singletonList("Jo Doe"), names());
        assertEquals(Collections.singletonList("4"), column(Phone.CONTENT_URI, Phone.TYPE, null));
        assertEquals(Collections.singletonList("one, two\nthree"), column(Data.CONTENT_URI, Note.NOTE, Note.CONTENT_ITEM_TYPE));

        for (String name : new String[] { "c.vcf", "d.vcf" }) {
            ShadowToast.reset();
            click(R.id.event_import);
            pick(name);
            click(R.id.okButton);
            assertEquals(name, activity.getString(R.string.import_file_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.okButton).getVisibility());
        }
        // The pause lets any job that was started finish, so the last check shows neither refused
        // file added a contact.
        Thread.sleep(200);
        idle();
        assertEquals(Collections.singletonList("Jo Doe"), names());
    }

    /**
     * keysAndValues must alternate key and value; an odd count makes keysAndValues[i + 1] run past
     * the end. Each row is tied to rawId and tagged with mimetype.
     */
    private void addData(long rawId, String mimetype, String... keysAndValues) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        resolver.insert(Data.CONTENT_URI, values);
    }

    @Test
    public void exportWritesEveryContactAndReimportAddsOnlyTheMissingOnes() throws Exception {
        // Bo's email, address, company, note and website hold commas, semicolons, a backslash and
        // a newline. All of them must survive export and reimport.
        addContact("张三", "13800000000");
        long ann = addContact("Ann Lee", "555-1", "555-2");
        long bo = addContact("Bo", "555-3");
        addData(bo, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "bo@example.com", Email.TYPE, "1");
        addData(bo, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St; Apt 2",
                StructuredPostal.CITY, "Springfield", StructuredPostal.TYPE, "2");
        addData(bo, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme, Inc.", Organization.TITLE, "Boss");
        addData(bo, Note.CONTENT_ITEM_TYPE, Note.NOTE, "a, b; c\\d\nnext line");
        addData(bo, Website.CONTENT_ITEM_TYPE, Website.URL, "http://example.com/a;b");
        startMain();
        exportFile();
        File file = exported();
        String text = read(file);
        // The non-ASCII name is written as UTF-8 quoted-printable while the ASCII one stays plain,
        // and both numbers come out as TYPE=CELL.
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(text, text.contains("FN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E5=BC=A0=E4=B8=89\r\n"));
        assertTrue(text, text.contains("N:Lee;Ann;;;\r\nFN:Ann Lee\r\nTEL;TYPE=CELL:555-1\r\nTEL;TYPE=CELL:555-2\r\nEND:VCARD\r\n"));
        // split keeps the empty piece before the first BEGIN:VCARD, so three cards give four
        // pieces, and four minus one is three.
        assertEquals(3, text.split("BEGIN:VCARD").length - 1);

        // Reimporting after deleting two contacts adds back only those two, in order, with every
        // special character restored. A second import adds nothing because each card now matches
        // an existing contact.
        for (long id : new long[] { ann, bo }) {
            resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
        }
        importFile(file.getName());
        assertEquals(Arrays.asList("张三", "Ann Lee", "Bo"), names());
        assertEquals(Arrays.asList("13800000000", "555-1", "555-2", "555-3"), column(Phone.CONTENT_URI, Phone.NUMBER, null));
        assertEquals(Collections.singletonList("a, b; c\\d\nnext line"), column(Data.CONTENT_URI, Note.NOTE, Note.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("1 Main St; Apt 2"), column(Data.CONTENT_URI, StructuredPostal.STREET, StructuredPostal.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("Acme, Inc."), column(Data.CONTENT_URI, Organization.COMPANY, Organization.CONTENT_ITEM_TYPE));
        assertEquals(Collections.singletonList("http://example.com/a;b"), column(Data.CONTENT_URI, Website.URL, Website.CONTENT_ITEM_TYPE));
        importFile(file.getName());
        assertEquals(Arrays.asList("张三", "Ann Lee", "Bo"), names());

        // Every number is compared: a namesake whose only new number comes first is imported.
        write(USB, "ann.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\n"
                + "TEL;CELL:555-0\r\nTEL;CELL:555-2\r\nEND:VCARD\r\n");
        importFile("ann.vcf");
        assertEquals(Arrays.asList("张三", "Ann Lee", "Bo", "Ann Lee"), names());
    }

    @Test
    public void exportOfAnEmptyPhoneBookSaysSoAndLeavesNoFile() throws Exception {
        startMain();
        exportFile();
        // The message names the contacts label, no file appears in USB, and the button reads
        // Export again.
        assertEquals(activity.getString(R.string.export_file_empty, activity.getString(R.string.export_file_contacts)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, USB.listFiles().length);
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
    }

    /** Clicks OK, waits until it reads Cancel, then clicks it again. */
    private void startAndCancel() throws Exception {
        click(R.id.okButton);
        waitFor(() -> text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_cancel)));
        click(R.id.okButton);
        assertEquals(activity.getString(R.string.cancel_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRunningImportOrExportCanBeCancelled() throws Exception {
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            addContact("P" + i, "100" + i);
            cards.append("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:P" + i + "\r\nTEL:200" + i + "\r\nEND:VCARD\r\n");
        }
        write(USB, "big.vcf", cards.toString());
        // Each exported contact and each imported card (its namesake is compared) waits 50 ms.
        SlowProviders.sDelay = 50;
        startMain();
        click(R.id.event_export);
        chooseExportFolder();
        startAndCancel();
        assertEquals(activity.getString(R.string.iodialog_event_export), text(R.id.okButton));
        // Only big.vcf remains after the cancelled export, so the partial export file is removed.
        waitFor(() -> USB.listFiles().length == 1);

        click(R.id.event_import);
        pick("big.vcf");
        startAndCancel();
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
        // Each card's number differs from its namesake's, so a full import would add all 30 cards
        // and give 60 names. Fewer than 33 after 2.5 s means at most two cards got in before the
        // cancel.
        Thread.sleep(2500);
        idle();
        assertTrue(names().toString(), names().size() < 33);
        assertEquals(activity.getString(R.string.iodialog_event_import), text(R.id.okButton));
    }

    @Test
    public void importAsksForTheAccountAndStoresTheContactsThere() throws Exception {
        // With one account on the device, OK first shows a chooser listing that account and then
        // local account, and nothing is imported yet. No mode tap comes first, so the screen must
        // already be in import mode.
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(manager).addAccount(new Account("a@b", "com.example"));
        write(USB, "a.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Lee\r\nTEL:555-1\r\nEND:VCARD\r\n");
        startMain();
        pick("a.vcf");
        click(R.id.okButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals("a@b", list.getItemAtPosition(0));
        assertEquals("local account", list.getItemAtPosition(1));
        assertTrue(names().isEmpty());

        // Choosing the first row closes the chooser and stores the contact under that account's
        // name and type.
        list.performItemClick(null, 0, 0);
        waitFor(() -> names().size() == 1 && text(R.id.okButton).equals(activity.getString(R.string.iodialog_event_import)));
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("a@b"), column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, null));
        assertEquals(Collections.singletonList("com.example"), column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE, null));
    }
}
