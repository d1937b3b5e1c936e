/*
 * Serialises contacts into a Directory XML document. The expected call order is init, then
 * createOneEntry while isAfterLast is false, then terminate, with setState callable from another
 * thread to pause or stop. init opens a cursor on the contacts and writes the header. Each
 * createOneEntry reads the current contact's data rows from the entity URI, maps phone and email
 * types to element names, collects the name, groups and ring tone, writes one DirectoryEntry and
 * advances the cursor. terminate writes the end tag and releases the stream and the cursor.
 */
package com.telvivik.xmlcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.ImportExportConstant;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes contacts as DirectoryEntry elements of a Directory document, one contact per
 * createOneEntry call, in the form XmlCardParser reads back.
 */
public class XmlCardComposer {
    private static final String LOG_TAG = "XmlCardComposer";
    private Context mContext;
    private ContentResolver mContentResolver;
    private String mCharset;
    /**
     * Kept so that terminate can close the stream even when the writer was never created.
     */
    private OutputStream mOut;
    private Writer mWriter;
    /**
     * One row per contact to export; only createOneEntry moves it.
     */
    private Cursor mCursor;
    private Uri mEntityUri;

    /**
     * STATE_IDLE stops, STATE_PAUSED pauses createOneEntry until the state changes, STATE_ACTIVE
     * runs.
     */
    private int mState = ImportExportConstant.STATE_ACTIVE;
    /**
     * All reads and writes of mState, and every wait and notify, must go through this lock.
     */
    private final Object mLock = new Object();

    public XmlCardComposer(Context context, ContentResolver resolver, String charset) {
        mContext = context;
        mContentResolver = resolver;
        // A null or blank charset falls back to UTF-8, the charset XmlCardParser reads.
        mCharset = charset == null || charset.trim().length() == 0
                ? XmlCardParser.DEFAULT_XML_CHARSET : charset;
    }

    /**
     * Queries the contacts (the projection must hold Contacts._ID) and writes the XML declaration
     * and the Directory start tag. rawContactsEntityUri is where the data rows are read; null
     * means RawContactsEntity.CONTENT_URI. Returns false if the query or the write fails.
     */
    public boolean init(OutputStream os, Uri contactsUri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, Uri rawContactsEntityUri) {
        mOut = os;
        mEntityUri = rawContactsEntityUri != null ? rawContactsEntityUri
                : RawContactsEntity.CONTENT_URI;
        mCursor = mContentResolver.query(contactsUri, projection, selection, selectionArgs,
                sortOrder);
        if (mCursor == null) {
            Log.w(LOG_TAG, "query contacts failed");
            return false;
        }
        // On an empty result isAfterLast is immediately true, so a loop over isAfterLast writes no
        // entry.
        mCursor.moveToFirst();
        try {
            // An unsupported charset fails here and returns false; the cursor stays open until
            // terminate.
            mWriter = new OutputStreamWriter(os, mCharset);
            mWriter.write("<?xml version=\"1.0\" encoding=\"" + mCharset + "\"?>"
                    + XmlCardParser.INDENT + "<Directory>" + XmlCardParser.INDENT);
        } catch (IOException e) {
            Log.w(LOG_TAG, "write header failed", e);
            return false;
        }
        return true;
    }

    /**
     * Reports 0 when init did not create a cursor.
     */
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        // True when there is no cursor, so a loop that checks this ends at once after a failed
        // init.
        return mCursor == null || mCursor.isAfterLast();
    }

    /**
     * Writes the contact at the cursor and moves to the next one. Waits while paused, and writes
     * nothing once stopped.
     */
    public void createOneEntry() {
        synchronized (mLock) {
            while (mState == ImportExportConstant.STATE_PAUSED) {
                try {
                    // wait releases mLock, which lets setState get in and change the state.
                    mLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (mState == ImportExportConstant.STATE_IDLE) {
                // Returns without advancing the cursor, so it stays on the same contact.
                return;
            }
        }
        String contactId = mCursor.getString(mCursor.getColumnIndex(Contacts._ID));
        String name = null;
        StringBuilder items = new StringBuilder();
        StringBuilder groups = new StringBuilder();
        // A single query covers the data rows of all raw contacts that belong to this contact.
        Cursor c = mContentResolver.query(mEntityUri, null, RawContacts.CONTACT_ID + "=?",
                new String[] { contactId }, null);
        try {
            while (c != null && c.moveToNext()) {
                String mimetype = c.getString(c.getColumnIndex(Data.MIMETYPE));
                String data = c.getString(c.getColumnIndex(Data.DATA1));
                // DATA2 carries the type for phone and email rows; for other mimetypes it is read
                // but not used.
                int type = c.getInt(c.getColumnIndex(Data.DATA2));
                // Rows with an empty DATA1 are skipped for every mimetype, group memberships
                // included.
                if (TextUtils.isEmpty(data)) {
                    continue;
                }
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // When several raw contacts each carry a name, the first row returned wins.
                    if (name == null) {
                        name = data;
                    }
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // TYPE_MOBILE becomes Mobile, TYPE_WORK Telephone and TYPE_HOME Home; any
                    // other type, custom ones included, becomes Other.
                    appendElement(items, type == Phone.TYPE_MOBILE ? "Mobile"
                            : type == Phone.TYPE_WORK ? "Telephone"
                            : type == Phone.TYPE_HOME ? "Home" : "Other", data);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    appendElement(items, type == Email.TYPE_HOME ? "EmailHome"
                            : type == Email.TYPE_WORK ? "EmailWork"
                            : type == Email.TYPE_MOBILE ? "EmailMobile" : "EmailOther", data);
                } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // DATA1 of a membership row is the group's row id, which ExportUtils resolves
                    // to the group's name.
                    String group = ExportUtils.getGroupsName(mContentResolver, data);
                    if (!TextUtils.isEmpty(group)) {
                        // All group names go into one comma-joined Group element, e.g.
                        // "Friends,Work".
                        groups.append(groups.length() > 0 ? "," : "").append(group);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Order within an entry: Name, then phones and emails in row order, then Group, then Ring.
        StringBuilder entry = new StringBuilder("<DirectoryEntry>" + XmlCardParser.INDENT);
        if (name != null) {
            appendElement(entry, "Name", name);
        }
        entry.append(items);
        if (groups.length() > 0) {
            appendElement(entry, "Group", groups.toString());
        }
        String ring = ExportUtils.getRTNameByCId(mContext, contactId);
        if (!TextUtils.isEmpty(ring)) {
            appendElement(entry, "Ring", ring);
        }
        entry.append("</DirectoryEntry>" + XmlCardParser.INDENT);
        try {
            // A failed write is only logged; the cursor still advances, so the export carries on
            // with the next contact.
            mWriter.write(entry.toString());
        } catch (IOException e) {
            Log.w(LOG_TAG, "write entry failed", e);
        }
        mCursor.moveToNext();
    }

    public void setState(int state) {
        synchronized (mLock) {
            // An unchanged state wakes nobody.
            if (mState != state) {
                mState = state;
                mLock.notifyAll();
            }
        }
    }

    /**
     * Writes the Directory end tag and closes the stream and the cursor.
     */
    public void terminate() {
        try {
            if (mWriter != null) {
                // The end tag is written only when init created the writer; closing the
                // OutputStreamWriter also closes the stream beneath it.
                mWriter.write("</Directory>" + XmlCardParser.INDENT);
                mWriter.close();
            } else if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "close failed", e);
        }
        // Cleared so that a second terminate writes and closes nothing.
        mWriter = null;
        mOut = null;
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    private static void appendElement(StringBuilder sb, String tag, String text) {
        sb.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag)
                .append('>').append(XmlCardParser.INDENT);
    }

    /**
     * Escapes the characters that may not stand as they are in XML text.
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the entities that < and > produce are not escaped again, e.g.
        // "a<b&c" becomes "a&lt;b&amp;c"; quotes stay as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
