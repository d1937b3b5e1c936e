/*
 * Stores imported entries in the contacts provider, one at a time as CSVEntryConstructor hands
 * them over; onStart and onEnd do nothing. For each entry it skips empty or repeated data, inserts
 * a raw contact, and inserts each data row under it. It then adds the contact to its named groups,
 * creating any that are missing, and finally sets the ring tone on the aggregate contact.
 */
package com.telvivik.csvcard;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.RepeatManager;

import java.util.List;

/**
 * Writes each entry into its account (null: local) as a new raw contact with its data rows,
 * unless the same contact is already there; then puts it into its groups and sets its ring tone.
 */
public class CSVEntryCommitter implements CSVEntryHandler {
    private static final String TAG = "CSVEntryCommitter";

    private ContentResolver mContentResolver;

    public CSVEntryCommitter(ContentResolver resolver) {
        mContentResolver = resolver;
    }

    public void onStart() {
    }

    public void onEntryCreated(CSVEntry entry) {
        List<ContentValues> rows = entry.getContentValuesList();
        // An entry without any data would only leave an empty contact behind.
        if (rows.isEmpty()) {
            return;
        }
        // Checked before any insert, so a repeated entry writes nothing at all.
        if (new RepeatManager(mContentResolver).checkRepeat(rows)) {
            Log.i(TAG, "skip repeated entry " + entry);
            return;
        }

        // A null account name and type make a local contact.
        Account account = entry.getAccount();
        ContentValues rawValues = new ContentValues();
        rawValues.put(RawContacts.ACCOUNT_NAME, account == null ? null : account.name);
        rawValues.put(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type);
        Uri rawUri = mContentResolver.insert(RawContacts.CONTENT_URI, rawValues);
        // Without a raw contact id no data row can be attached, so the entry is dropped.
        if (rawUri == null) {
            Log.w(TAG, "insert raw contact failed");
            return;
        }
        long rawId = ContentUris.parseId(rawUri);
        String rawContactId = String.valueOf(rawId);
        for (ContentValues row : rows) {
            // Copying keeps the raw contact id out of the entry's own row objects, which
            // getContentValuesList hands out again, for example to toString.
            ContentValues values = new ContentValues(row);
            values.put(Data.RAW_CONTACT_ID, rawId);
            mContentResolver.insert(Data.CONTENT_URI, values);
        }

        Context context = entry.getContext();
        if (!TextUtils.isEmpty(entry.getGroups())) {
            // For groups "Friends,,Work" the pieces are Friends, an empty piece that the trimmed
            // check skips, and Work.
            for (String group : entry.getGroups().split(",")) {
                if (TextUtils.isEmpty(group.trim())) {
                    continue;
                }
                long groupId = ExportUtils.existGroupsName(context, group);
                // -1 means no group of that name exists; if creating one also gives -1, the
                // membership is skipped.
                if (groupId == -1) {
                    groupId = ExportUtils.createGroups(context, group);
                }
                if (groupId != -1) {
                    ExportUtils.updateContactGroup(mContentResolver, rawContactId,
                            String.valueOf(groupId));
                }
            }
        }

        if (!TextUtils.isEmpty(entry.getRingName())) {
            // An unknown name gives null, and no custom ring tone is set.
            Uri ringUri = ExportUtils.getRingtoneUriByName(context, entry.getRingName());
            if (ringUri != null) {
                setRingtone(rawContactId, ringUri);
            }
        }
    }

    public void onEnd() {
    }

    /**
     * The ring tone belongs to the aggregate contact, found through the new data rows.
     */
    private void setRingtone(String rawContactId, Uri ringUri) {
        String contactId = null;
        // Any data row of the new raw contact carries the aggregate contact id, so the first one
        // found is enough; rows is never empty at this point.
        Cursor cursor = mContentResolver.query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
                Data.RAW_CONTACT_ID + "=?", new String[] {rawContactId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getString(0);
            }
            cursor.close();
        }
        if (contactId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, ringUri.toString());
        // CUSTOM_RINGTONE holds the ring tone uri as a string.
        mContentResolver.update(Contacts.CONTENT_URI, values, Contacts._ID + "=?",
                new String[] {contactId});
    }
}
