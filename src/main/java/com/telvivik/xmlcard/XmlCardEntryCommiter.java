/*
 * Commits parsed entries to the contacts provider. For each entry it builds data rows for the
 * name, phones and emails, and skips entries with no rows or that RepeatManager reports as
 * repeated. It then inserts a raw contact, its data rows and its group links, creating missing
 * groups by name. onEnd applies the ring tones held in XmlCardParser's static map and then clears
 * it, so that map is shared between parsing and committing, and onEnd must come after the last
 * entry.
 */
package com.telvivik.xmlcard;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.RepeatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes each entry into the account (null: local) as a new raw contact unless an identical
 * contact already exists, puts it into its groups, and at the end applies the ring tones that
 * XmlCardParser collected.
 */
public class XmlCardEntryCommiter implements XmlCardEntryHandler {
    private static final String LOG_TAG = "XmlCardEntryCommiter";
    private ContentResolver mContentResolver;
    private Account mAccount;
    /**
     * ExportUtils' group methods take a Context but only call getContentResolver on it, so this
     * context gives them the committer's resolver.
     */
    private Context mResolverContext;

    public XmlCardEntryCommiter(ContentResolver resolver, Account account) {
        mContentResolver = resolver;
        mAccount = account;
        // The override reads the resolver field on every call, so the group helpers always reach
        // the committer's provider.
        mResolverContext = new ContextWrapper(null) {
            @Override
            public ContentResolver getContentResolver() {
                return mContentResolver;
            }
        };
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEntryCreated(XmlCardEntry entry) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (!TextUtils.isEmpty(entry.getName())) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.DISPLAY_NAME, entry.getName());
            rows.add(values);
        }
        for (XmlCardEntry.Item phone : entry.getPhones()) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phone.data);
            values.put(Phone.TYPE, phone.type);
            rows.add(values);
        }
        for (XmlCardEntry.Item email : entry.getEmails()) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.DATA, email.data);
            values.put(Email.TYPE, email.type);
            rows.add(values);
        }
        // An entry without any data would only leave an empty contact behind.
        if (rows.isEmpty()) {
            return;
        }
        // The repeat check sees the rows before anything is inserted, so a skipped entry leaves
        // nothing behind.
        if (new RepeatManager(mContentResolver).checkRepeat(rows)) {
            Log.i(LOG_TAG, "skip repeated entry " + entry.getName());
            return;
        }

        ContentValues rawValues = new ContentValues();
        // A null account stores null name and type, which makes a local contact.
        rawValues.put(RawContacts.ACCOUNT_NAME, mAccount == null ? null : mAccount.name);
        rawValues.put(RawContacts.ACCOUNT_TYPE, mAccount == null ? null : mAccount.type);
        Uri rawUri = mContentResolver.insert(RawContacts.CONTENT_URI, rawValues);
        if (rawUri == null) {
            Log.w(LOG_TAG, "insert raw contact failed");
            return;
        }
        // The row id taken from the returned URI links the data rows and the group memberships.
        long rawContactId = ContentUris.parseId(rawUri);
        for (ContentValues values : rows) {
            // The same ContentValues that went through the repeat check are completed with the raw
            // contact id and inserted.
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            mContentResolver.insert(Data.CONTENT_URI, values);
        }

        for (String group : entry.getGroups()) {
            // -1 means no group has this name, so one is created; if creation also returns -1, the
            // contact is left out of that group.
            long groupId = ExportUtils.existGroupsName(mResolverContext, group);
            if (groupId == -1) {
                groupId = ExportUtils.createGroups(mResolverContext, group);
            }
            if (groupId != -1) {
                ExportUtils.updateContactGroup(mContentResolver,
                        String.valueOf(rawContactId), String.valueOf(groupId));
            }
        }
    }

    @Override
    public void onEnd() {
        HashMap<String, String> map = XmlCardParser.getRingMap();
        if (map != null) {
            ExportUtils.updateContactRing(mContentResolver, map);
        }
        // Cleared even when no map was present, so the next import starts with no ring tones.
        XmlCardParser.clearRingMap();
    }
}
