/*
 * Shared Robolectric base for tests that drive MainActivity. Before each test it registers content
 * providers for contacts, call log and media, and empties the USB folder; after each test it
 * pauses briefly and shuts those providers down. The UI helpers click views and then run the main
 * looper so posted work and dialogs take effect. waitFor polls until a job's background thread has
 * reported back to the screen. The data helpers insert contacts, calls and ring tones through the
 * ContentResolver and read single columns back in _id order for assertions.
 */
package com.telvivik.exportmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivik.firmware.Environment;
import com.telvivik.stubs.PhoneProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Installs the stand-in providers and drives MainActivity as a user does: radio choices, the file
 * picker, OK, and waiting for the job's thread to report back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ManagedDialogs.class)
public abstract class AppTestBase {

    /**
     * Robolectric's showDialog(int, Bundle) calls only onCreateDialog(int); Android calls
     * onCreateDialog(int, Bundle), which MainActivity implements.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow is attached to, injected by Robolectric.
         */
        @RealObject
        private Activity mActivity;
        /**
         * Dialogs already built, keyed by id. A repeated showDialog with the same id shows the
         * cached dialog again, without calling onCreateDialog and without passing on the new args.
         */
        private final Map<Integer, Dialog> mDialogs = new HashMap<Integer, Dialog>();

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = mDialogs.get(id);
            if (dialog == null) {
                // Reflection is needed because onCreateDialog(int, Bundle) is protected on
                // Activity.
                dialog = ReflectionHelpers.callInstanceMethod(mActivity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                mDialogs.put(id, dialog);
            }
            dialog.show();
            return true;
        }

        @Implementation
        protected void removeDialog(int id) {
            // Dropping the cached dialog makes the next showDialog for this id build a new one. An
            // id that was never shown is ignored.
            Dialog dialog = mDialogs.remove(id);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The contacts and call log stand-in, slowed down per contact read and call log read so that a
     * job can be caught running.
     */
    public static class SlowProviders extends PhoneProviders {
        /**
         * Milliseconds each matching query sleeps; 0 turns the slowdown off. It is static, so it
         * applies to every instance. It is volatile because tests write it while a job's thread
         * reads it.
         */
        static volatile long sDelay;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Only paths containing "entities", or equal to "/calls", are slowed. The helper reads
            // of contacts, data and groups in these tests therefore run at full speed.
            if (sDelay > 0 && (uri.getPath().contains("entities") || uri.getPath().equals("/calls"))) {
                try {
                    Thread.sleep(sDelay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the interrupted thread can still see it. The
                    // query then goes ahead without the rest of the delay.
                    Thread.currentThread().interrupt();
                }
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    /**
     * The folder the picker's USB choice lists. Tests write import files into it and find exports
     * in it.
     */
    protected static final File USB = Environment.getUsbStorageDirectory();

    protected ContentResolver resolver;
    private final List<PhoneProviders> mProviders = new ArrayList<PhoneProviders>();
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void installStandIns() throws IOException {
        // sDelay is static and outlives each test, so it is reset before the providers are
        // registered.
        SlowProviders.sDelay = 0;
        // Each provider is kept so closeStandIns can shut it down after the test.
        mProviders.add(Robolectric.setupContentProvider(SlowProviders.class, "com.android.contacts"));
        mProviders.add(Robolectric.setupContentProvider(SlowProviders.class, "call_log"));
        mProviders.add(Robolectric.setupContentProvider(PhoneProviders.class, "media"));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The folder is recreated first because a test may delete it. listFiles on a missing
        // folder returns null, and the loop would then throw.
        USB.mkdirs();
        for (File file : USB.listFiles()) {
            file.delete();
        }
    }

    @After
    public void closeStandIns() throws Exception {
        // Sleeping before shutdown keeps the providers alive for a job thread that is still
        // finishing after a cancel.
        Thread.sleep(100); // lets a cancelled job's thread finish with the providers
        for (PhoneProviders provider : mProviders) {
            provider.shutdown();
        }
    }

    protected MainActivity startMain() {
        // The controller is kept for tests that need to move the activity through further
        // lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks usually post work or show dialogs; idling runs that queued work before the caller
        // looks at the screen.
        idle();
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper and does not wait for other threads,
        // which is why waitFor loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the picker on the USB storage and clicks the entry with this name. */
    protected void pick(String name) {
        click(R.id.event_filepath_usb);
        click(R.id.button_browse_file);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Each list row is a map whose "name" key holds the file name shown.
            if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
                // Clicking the item with a null view still calls the list's item listener for that
                // position, as a tap would.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached when no row has this name, for example when the file was never written to the
        // USB folder.
        throw new AssertionError(name + " is not listed");
    }

    /** Opens the picker on the USB storage and presses OK: the export file's path is set. */
    protected File chooseExportFolder() {
        click(R.id.event_filepath_usb);
        click(R.id.button_browse_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return new File(text(R.id.textView_file_path));
    }

    /** Clicks OK and waits until the OK button shows a start label again. */
    protected void runJob() throws Exception {
        click(R.id.okButton);
        // While the job runs, the OK button reads as Cancel, so the wait ends when the button is
        // visible with any other label. If the job finishes before the first check, that check
        // already passes.
        waitFor(() -> {
            Button ok = (Button) activity.findViewById(R.id.okButton);
            return ok.getVisibility() == View.VISIBLE
                    && !ok.getText().toString().equals(activity.getString(R.string.iodialog_event_cancel));
        });
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is only checked after the condition fails, so a condition that holds on the
        // first call always passes. Each round idles, checks and sleeps 20 ms, so about 1000
        // rounds fit before "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // try-with-resources closes the stream even if write throws. The text is written as UTF-8
        // bytes, with no byte-order mark added.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The only file in the USB folder, as an export writes it. */
    protected static File exported() {
        File[] files = USB.listFiles();
        // Fails when the folder is missing (listFiles returns null) or holds zero files or more
        // than one.
        assertTrue("one exported file", files != null && files.length == 1);
        return files[0];
    }

    /** Adds a local contact with a display name and mobile numbers; returns its id. */
    protected long addContact(String name, String... phones) {
        // The raw contact's id comes from the returned URI and becomes RAW_CONTACT_ID of each data
        // row below.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        // Each number becomes its own data row of type TYPE_MOBILE; with no numbers the contact
        // has only a name.
        for (String phone : phones) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phone);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return id;
    }

    protected void addCall(String name, String number, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    protected Uri addRingtone(String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        // Returns the new row's URI. Tests store its toString() as a contact's custom ring tone
        // and compare against it.
        return resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
    }

    /** Display names of all contacts, in id order. */
    protected List<String> names() {
        return column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null);
    }

    /** One column of the rows of a URI whose mimetype is given (null: all rows), in id order. */
    protected List<String> column(Uri uri, String column, String mimetype) {
        List<String> values = new ArrayList<String>();
        // Sorting by "_id" gives insertion order. A mimetype adds the selection MIMETYPE=?, so
        // only rows of that kind are listed; null selects every row.
        try (Cursor c = resolver.query(uri, new String[] { column },
                mimetype == null ? null : Data.MIMETYPE + "=?",
                mimetype == null ? null : new String[] { mimetype }, "_id")) {
            while (c.moveToNext()) {
                // Index 0 works because the projection holds just the one column. A NULL cell is
                // added as null.
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
