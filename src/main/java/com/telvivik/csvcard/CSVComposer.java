/*
 * Exports contacts one row at a time. init opens a cursor over the ids of all aggregate contacts.
 * Each createOneEntry reads the current id, groups every data row of that contact's raw contacts
 * by mimetype, and feeds them with the contact's ring tone name through a new CSVBuilder to get
 * one CSVField. Callers run init, then createOneEntry while isAfterLast is false, then terminate;
 * the cursor is the only state these calls share.
 */
package com.telvivik.csvcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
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
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.telvivik.exportmanager.ExportUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Walks all contacts and builds one CSV row per contact. Call init first and terminate last.
 */
public class CSVComposer {
    private Context mContext;
    private ContentResolver mContentResolver;
    private Locale mLocale;
    private int mCsvType;
    private Cursor mCursor;
    /**
     * Returned by getErrorReason; it keeps this text unless init fails.
     */
    private String mErrorReason = "No error";

    public CSVComposer(Context context, ContentResolver resolver, Locale locale, int csvType) {
        mContext = context;
        mContentResolver = resolver;
        mLocale = locale;
        mCsvType = csvType;
    }

    /**
     * False when the contacts cannot be queried; no contacts at all is not a failure.
     */
    public boolean init() {
        mCursor = mContentResolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
                null, null, null);
        if (mCursor == null) {
            mErrorReason = "Failed to query contacts";
            return false;
        }
        // On an empty result moveToFirst fails and the cursor already counts as after last, so an
        // export loop guarded by isAfterLast runs zero times.
        mCursor.moveToFirst();
        return true;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * True without a cursor, before init or after terminate, so a loop guarded by it never reaches
     * createOneEntry with a null cursor.
     */
    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /**
     * Builds the row of the current contact and moves on to the next one.
     */
    public CSVField createOneEntry() {
        // Needs a successful init and a cursor that is not after last; column 0 is the only column
        // queried.
        String contactId = mCursor.getString(0);
        // Advancing here leaves the cursor on the next contact when this returns, or after last
        // once the final contact has been read.
        mCursor.moveToNext();

        // mimetype -> data rows of every raw contact of this contact
        Map<String, List<ContentValues>> map = new HashMap<String, List<ContentValues>>();
        // Asks for all columns of every raw contact that belongs to this contact; a null cursor
        // leaves the map empty, so every append below gets null.
        Cursor cursor = mContentResolver.query(RawContactsEntity.CONTENT_URI, null,
                Data.CONTACT_ID + "=?", new String[] {contactId}, null);
        if (cursor != null) {
            // The iterator turns the cursor into one Entity per raw contact, whose sub-values are
            // its data rows; closing it in finally also releases the cursor.
            EntityIterator iterator = RawContacts.newEntityIterator(cursor);
            try {
                while (iterator.hasNext()) {
                    for (NamedContentValues namedValues : iterator.next().getSubValues()) {
                        String mimeType = namedValues.values.getAsString(Data.MIMETYPE);
                        if (mimeType == null) {
                            continue;
                        }
                        // Rows of all raw contacts share one list per mimetype, in the order the
                        // iterator yields them.
                        List<ContentValues> list = map.get(mimeType);
                        if (list == null) {
                            list = new ArrayList<ContentValues>();
                            map.put(mimeType, list);
                        }
                        list.add(namedValues.values);
                    }
                }
            } finally {
                iterator.close();
            }
        }

        // The ring tone name is looked up by contact id rather than taken from the data rows, and
        // it is wrapped in a one-row list like the other kinds.
        List<ContentValues> ringTone = new ArrayList<ContentValues>();
        ContentValues ringValues = new ContentValues();
        ringValues.put("RingToneName", ExportUtils.getRTNameByCId(mContext, contactId));
        ringTone.add(ringValues);

        // Each append receives null when the contact has no row of that mimetype; appendGroups
        // also gets the resolver because membership rows hold group row ids, not group titles.
        return new CSVBuilder(mLocale, mCsvType)
                .appendNameProperties(map.get(StructuredName.CONTENT_ITEM_TYPE))
                .appendPhones(map.get(Phone.CONTENT_ITEM_TYPE))
                .appendEmails(map.get(Email.CONTENT_ITEM_TYPE))
                .appendPostals(map.get(StructuredPostal.CONTENT_ITEM_TYPE))
                .appendOrganizations(map.get(Organization.CONTENT_ITEM_TYPE))
                .appendWebsites(map.get(Website.CONTENT_ITEM_TYPE))
                .appendNotes(map.get(Note.CONTENT_ITEM_TYPE))
                .appendGroups(mContentResolver, map.get(GroupMembership.CONTENT_ITEM_TYPE))
                .appendRingTone(ringTone)
                .build();
    }

    /**
     * Nulling the cursor makes a second call harmless and makes getCount return 0 and isAfterLast
     * return true afterwards.
     */
    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
