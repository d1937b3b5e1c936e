/*
 * Exports contacts as vCard text on a background thread. run queries the contact ids, then
 * writeContact reads each contact's data rows and writes one card through a vinnie VObjectWriter;
 * write, structured and escaped shape each property. Progress and the outcome go to the
 * ExportListener. Another thread steers the loop with setState, and both sides use this object's
 * monitor, so a paused export sleeps in wait until setState calls notifyAll. The config string
 * "v30" selects 3.0 with the new syntax; any other value selects 2.1 with the old syntax.
 */
package com.telvivik.vcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContactsEntity;
import android.util.Log;
import android.widget.Toast;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectWriter;
import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.ImportExportService;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes every contact as one vCard (2.1 or 3.0, from config_export_vcard_type) to the output
 * stream, which it closes. The file is deleted when there is nothing to export or the export is
 * cancelled.
 */
public class VCardExportProcessor implements Runnable {
    private static final String TAG = "VCardExport";

    private Context mContext;
    private String mFile;
    private OutputStream mOutput;
    private String mCharset;
    private ContentResolver mContentResolver;
    private ExportListener mListener;

    /**
     * The state starts idle, and idle inside the loop means cancelled. A caller must therefore
     * move the state off STATE_IDLE before run; otherwise the loop stops before the first contact
     * and the file is deleted.
     */
    private int mState = ImportExportConstant.STATE_IDLE;

    public VCardExportProcessor(Context context, String file, OutputStream output,
            String charset) {
        mContext = context;
        mFile = file;
        mOutput = output;
        // The charset name encodes the stream and is also written as the CHARSET parameter of 2.1
        // quoted-printable values.
        mCharset = charset == null ? "UTF-8" : charset;
        mContentResolver = context.getContentResolver();
    }

    public void setExportListener(ExportListener l) {
        mListener = l;
    }

    @Override
    public void run() {
        // With no stream, only onExportFailed is reported, and the file is not deleted.
        if (mOutput == null) {
            Log.e(TAG, "no output stream for " + mFile);
            if (mListener != null) {
                mListener.onExportFailed();
            }
            return;
        }
        boolean v30 = "v30".equals(mContext.getString(R.string.config_export_vcard_type));
        VObjectWriter writer = new VObjectWriter(new OutputStreamWriter(mOutput,
                Charset.forName(mCharset)), v30 ? SyntaxStyle.NEW : SyntaxStyle.OLD);
        // Only ids are fetched here; each contact's data comes from its own query in writeContact.
        Cursor contacts = mContentResolver.query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID }, null, null, null);
        boolean failed = false;
        try {
            int total = contacts == null ? 0 : contacts.getCount();
            // A null cursor counts as no contacts. The return inside try still runs the finally,
            // which closes the writer and the stream, but skips everything after it, so no
            // completion event or completion callback follows onExportNoEntry.
            if (total == 0) {
                Log.i(TAG, "Contacts is null");
                if (mListener != null) {
                    mListener.onExportNoEntry();
                }
                new File(mFile).delete();
                return;
            }
            if (mListener != null) {
                mListener.onExportStart(total);
            }
            // Sent with true before any card is written; the matching call with false comes after
            // the finally.
            ImportExportService.sendExportedCompleteEvent(mContext, mFile, true);
            while (contacts.moveToNext()) {
                // A pause waits here between contacts; a cancel ends the export.
                synchronized (this) {
                    while (mState == ImportExportConstant.STATE_PAUSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (mState == ImportExportConstant.STATE_IDLE) {
                        Log.i(TAG, "Cancel request has come. exitting VCardExport operation.");
                        break;
                    }
                }
                writeContact(writer, contacts.getLong(0), v30);
                if (mListener != null) {
                    mListener.onExportOneEntry();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            // An IOException ends the loop early. The cards already written stay in the file
            // unless the export was also cancelled.
            failed = true;
        } finally {
            if (contacts != null) {
                contacts.close();
            }
            try {
                // Closes mOutput too.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        // Sent once the file is closed, even after a cancel, as the XML export does.
        ImportExportService.sendExportedCompleteEvent(mContext, mFile, false);
        // A cancel wins over a failure: the file is deleted and no listener call follows.
        // Otherwise a listener gets either onExportFailed or onExportCompleted.
        if (getState() == ImportExportConstant.STATE_IDLE) {
            new File(mFile).delete();
        } else if (failed && mListener != null) {
            mListener.onExportFailed();
        } else if (mListener != null) {
            mListener.onExportCompleted();
        }
    }

    private void writeContact(VObjectWriter writer, long contactId, boolean v30)
            throws IOException {
        // Starts empty, so a contact with no name row still gets empty N and FN lines.
        ContentValues name = new ContentValues();
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // RawContactsEntity gives one row per data item of every raw contact joined into this
        // contact, and each row is copied whole into ContentValues.
        Cursor c = mContentResolver.query(RawContactsEntity.CONTENT_URI, null,
                RawContactsEntity.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) },
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, row);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                        // If several raw contacts carry a name, the last name row read is the one
                        // written.
                        name = row;
                    } else {
                        rows.add(row);
                    }
                }
            } finally {
                c.close();
            }
        }

        // The card holds BEGIN, VERSION, N and FN, then the other rows in query order, then END.
        // Rows of any other MIME type are left out.
        writer.writeBeginComponent("VCARD");
        writer.writeVersion(v30 ? "3.0" : "2.1");
        write(writer, "N", null, structured(name, StructuredName.FAMILY_NAME,
                StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.PREFIX,
                StructuredName.SUFFIX));
        write(writer, "FN", null, escaped(name, StructuredName.DISPLAY_NAME));
        for (ContentValues row : rows) {
            String mimeType = row.getAsString(Data.MIMETYPE);
            if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Example: a row with TYPE 3 writes TEL;TYPE=WORK with the escaped number.
                write(writer, "TEL", phoneTypes(row.getAsInteger(Phone.TYPE)),
                        escaped(row, Phone.NUMBER));
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                write(writer, "EMAIL", homeOrWork(row.getAsInteger(Email.TYPE)),
                        escaped(row, Email.ADDRESS));
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // pobox;extended;street;city;region;postcode;country
                write(writer, "ADR", homeOrWork(row.getAsInteger(StructuredPostal.TYPE)),
                        structured(row, StructuredPostal.POBOX, null, StructuredPostal.STREET,
                                StructuredPostal.CITY, StructuredPostal.REGION,
                                StructuredPostal.POSTCODE, StructuredPostal.COUNTRY));
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // One organization row gives both ORG (company;department) and TITLE, and write
                // drops either one when it is empty.
                write(writer, "ORG", null, structured(row, Organization.COMPANY,
                        Organization.DEPARTMENT));
                write(writer, "TITLE", null, escaped(row, Organization.TITLE));
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                write(writer, "NOTE", null, escaped(row, Note.NOTE));
            } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                write(writer, "URL", null, escaped(row, Website.URL));
            }
        }
        writer.writeEndComponent("VCARD");
    }

    /**
     * Writes one property; empty values are left out except N and FN, which every card has. In
     * 2.1 a non-ASCII value is written as quoted-printable in the export charset.
     */
    private void write(VObjectWriter writer, String name, List<String> types, String value)
            throws IOException {
        boolean required = "N".equals(name) || "FN".equals(name);
        // A structured value made only of separators counts as empty, so an address with no
        // fields, or an ORG with neither part, writes nothing.
        if (!required && value.replace(";", "").isEmpty()) {
            return;
        }
        VObjectParameters params = new VObjectParameters();
        if (types != null) {
            for (String type : types) {
                params.put("TYPE", type);
            }
        }
        // Only the old syntax is checked, so a 3.0 card never gets these ENCODING or CHARSET
        // parameters.
        if (writer.getSyntaxStyle() == SyntaxStyle.OLD
                && !StandardCharsets.US_ASCII.newEncoder().canEncode(value)) {
            params.put("ENCODING", "QUOTED-PRINTABLE");
            params.put("CHARSET", mCharset);
        }
        writer.writeProperty(null, name, params, value);
    }

    /** TYPE parameters by Phone.TYPE: HOME 1, CELL 2, WORK 3, FAX_WORK 4, FAX_HOME 5, PAGER 6. */
    private static final String[][] PHONE_TYPES = { null, { "HOME" }, { "CELL" }, { "WORK" },
            { "WORK", "FAX" }, { "HOME", "FAX" }, { "PAGER" } };

    private static List<String> phoneTypes(Integer type) {
        // Null, 0 and anything from 7 up fall back to VOICE. For example, TYPE 4 gives WORK and
        // FAX, while TYPE 7 gives VOICE.
        boolean known = type != null && type > 0 && type < PHONE_TYPES.length;
        return Arrays.asList(known ? PHONE_TYPES[type] : new String[] { "VOICE" });
    }

    /** Email and postal types share HOME 1 and WORK 2; others get no TYPE. */
    private static List<String> homeOrWork(Integer type) {
        // Example: TYPE_WORK (2) gives a list holding WORK, while any other type gives null, so
        // write adds no TYPE parameter.
        return type == null || (type != Email.TYPE_HOME && type != Email.TYPE_WORK) ? null
                : Arrays.asList(type == Email.TYPE_HOME ? "HOME" : "WORK");
    }

    private static String escaped(ContentValues row, String key) {
        String value = row.getAsString(key);
        // A missing column gives an empty string, which write then skips unless the property is N
        // or FN.
        return value == null ? "" : VObjectPropertyValues.escape(value);
    }

    /** The values of keys joined by ';', escaped; a null key gives an empty part. */
    private static String structured(ContentValues row, String... keys) {
        List<String> parts = new ArrayList<String>();
        for (String key : keys) {
            // A null key keeps a slot for a field with no column, such as the extended address
            // part, so the later parts keep their positions.
            String value = key == null ? null : row.getAsString(key);
            parts.add(value == null ? "" : value);
        }
        return VObjectPropertyValues.writeSemiStructured(parts, false, true);
    }

    /**
     * Synchronized like setState and the wait loop in run, so a state set from another thread is
     * seen by the exporter.
     */
    public final synchronized int getState() {
        return mState;
    }

    public final synchronized void setState(int state) {
        Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);
        // Setting the current state again does nothing: no toast and no wake-up.
        if (mState != state) {
            // Only a move into STATE_IDLE from another state counts as a cancel and shows the
            // toast, on the thread that calls setState.
            if (state == ImportExportConstant.STATE_IDLE
                    && mState != ImportExportConstant.STATE_IDLE) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.cancel_success_message),
                        Toast.LENGTH_LONG).show();
            }
            mState = state;
            // Wakes an export that is paused between contacts.
            notifyAll();
        }
    }
}
