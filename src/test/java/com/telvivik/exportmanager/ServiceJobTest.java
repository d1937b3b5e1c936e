/*
 * Sends intents to ImportExportService the way another app would, then checks provider rows,
 * files, notifications and broadcasts. send stops after create(), so each test calls handleIntent
 * itself and can change call state in between. An import counts as done when its file disappears.
 * An export is found as the newest matching file under /tmp.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.telvivik.config.ConfigManager;
import com.telvivik.csvcard.OutlookConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

/** Requests from other apps, sent as they send them, to ImportExportService. */
public class ServiceJobTest extends AppTestBase {

    /**
     * This is the account of the raw contact seeded before the auto-provision import, and the
     * account the imported rows must carry.
     */
    private static final String DEFAULT_ACCOUNT = "Contacts Default Account";

    /**
     * Adds one string extra, plus only the first mode as "mode" when one is given. For example,
     * send(a, "file", p, "AP") adds mode=AP, and send(a, "file", p) adds none.
     */
    private IntentServiceController<ImportExportService> send(String action, String key, String value,
            String... mode) {
        Intent intent = new Intent(action).putExtra(key, value);
        if (mode.length > 0) {
            intent.putExtra("mode", mode[0]);
        }
        return Robolectric.buildIntentService(ImportExportService.class, intent).create();
    }

    /**
     * Joins 94 cells with commas, all empty except 1, 3 and 39, which take the first name, last
     * name and mobile, and ends the line with CRLF.
     */
    private static String row(String first, String last, String mobile) {
        String[] cells = new String[94];
        Arrays.fill(cells, "");
        cells[1] = first;
        cells[3] = last;
        cells[39] = mobile;
        return String.join(",", cells) + "\r\n";
    }

    /**
     * The index of the name in names() picks the row from the raw-contact ACCOUNT_NAME column, so
     * both queries must list rows in the same order.
     */
    private String accountOf(String name) {
        return column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, null)
                .get(names().indexOf(name));
    }

    @Test
    public void autoProvisionImportReplacesTheDefaultAccountsContactsAndDeletesTheFile() throws Exception {
        // With the setting at 1, the AP request targets the default account. A nameless raw
        // contact is seeded there, next to a local contact.
        ConfigManager.getInstance().setConfig("AUTOUPDATE CONFIG MODULE", null, "Contact Account", 1);
        ContentValues old = new ContentValues();
        old.put(RawContacts.ACCOUNT_NAME, DEFAULT_ACCOUNT);
        old.put(RawContacts.ACCOUNT_TYPE, RuntimeEnvironment.getApplication().getString(R.string.account_type_default));
        resolver.insert(RawContacts.CONTENT_URI, old);
        addContact("Kept Local", "5550100");
        File file = write(USB, "provision.csv", String.join(",", OutlookConstants.HEADERS_US) + "\r\n"
                + row("Ann", "Lee", "5550001") + row("Bob", "Ray", "5550002"));

        send("com.telvivik.exportmanager.IMPORT_CONTACT", "file", file.getPath(), "AP").handleIntent();
        waitFor(() -> !file.exists());

        // Three names remain. The local contact keeps a null account, the imported ones land in
        // the default account, and the first notification reports completion.
        assertEquals(3, names().size());
        assertTrue(names().containsAll(Arrays.asList("Kept Local", "Ann Lee", "Bob Ray")));
        assertEquals(DEFAULT_ACCOUNT, accountOf("Ann Lee"));
        assertEquals(null, accountOf("Kept Local"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_contackts_completed),
                shadowOf(done).getContentText().toString());
    }

    @Test
    public void vCardImportWithoutAutoProvisionGoesToTheLocalAccount() throws Exception {
        // With the setting at 0, the same AP request imports into the local account, which shows
        // as a null account name.
        ConfigManager.getInstance().setConfig("AUTOUPDATE CONFIG MODULE", null, "Contact Account", 0);
        File file = write(USB, "card.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Poe;Edgar;;;\r\nFN:Edgar Poe\r\n"
                + "TEL;TYPE=CELL:5550003\r\nEND:VCARD\r\n");

        send("com.telvivik.exportmanager.IMPORT_CONTACT", "file", file.getPath(), "AP").handleIntent();
        waitFor(() -> !file.exists());

        assertEquals(Collections.singletonList("Edgar Poe"), names());
        assertEquals(null, accountOf("Edgar Poe"));

        // A file of another type is not read as a vCard.
        File text = write(USB, "card.txt", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Roe\r\nEND:VCARD\r\n");
        send("com.telvivik.exportmanager.IMPORT_CONTACT", "file", text.getPath()).handleIntent();
        assertTrue(text.exists());
        assertEquals(Collections.singletonList("Edgar Poe"), names());
    }

    @Test
    public void exportWritesEachFormatUnderTmp() throws Exception {
        addContact("Ann Lee", "5550001");
        // Starting one second early lets an export stamped just before the loop still count.
        long start = System.currentTimeMillis() - 1000;
        for (String format : new String[] { "vcf", "xml", "csv" }) {
            send("com.telvivik.exportmanager.EXPORT_CONTACT", "format", format).handleIntent();
            // For XML the file must also contain "</", so a file with no closing tag written yet
            // is not taken as done.
            waitFor(() -> {
                File file = newestExport(format, start);
                return file != null && read(file).contains("5550001") && (!format.equals("xml")
                        || read(file).contains("</"));
            });
            newestExport(format, start).delete();
        }
        // vCard and XML exports tell the requesting app of the file; the CSV export does not.
        assertEquals(Arrays.asList("vcf start", "vcf stop", "xml start", "xml stop"),
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.telvivik.exportmanager.EXPORT_COMPELETE".equals(i.getAction()))
                .map(i -> i.getStringExtra("filename").replaceAll(".*\\.", "") + " " + i.getStringExtra("result"))
                .collect(Collectors.toList()));
    }

    /**
     * Keeps the latest Contact*.<format> file modified at or after the given time. On equal times
     * the first file found wins, and null means nothing matched yet.
     */
    private static File newestExport(String format, long after) {
        File newest = null;
        for (File file : new File("/tmp").listFiles()) {
            if (file.getName().startsWith("Contact") && file.getName().endsWith("." + format)
                    && file.lastModified() >= after && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    @Test
    public void aRequestDuringACallIsSkipped() throws Exception {
        // Off-hook is set between create() and handleIntent, so the request runs during a call.
        // The file stays and no contact is added.
        File file = write(USB, "card.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Poe;Edgar\r\nEND:VCARD\r\n");
        IntentServiceController<ImportExportService> service =
                send("com.telvivik.exportmanager.IMPORT_CONTACT", "file", file.getPath());
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        service.handleIntent();
        assertTrue(file.exists());
        assertTrue(names().isEmpty());
    }
}
