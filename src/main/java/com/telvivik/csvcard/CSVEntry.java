package com.telvivik.csvcard;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact read from a CSV row, kept as the data rows it will be written as (mimetype and data
 * columns, no raw contact id). Empty values are skipped, so a row only holds the columns it has.
 */
public class CSVEntry {
    private Context mContext;
    private Account mAccount;

    private String mDisplayName;
    private String mPrefix;
    private String mGivenName;
    private String mMiddleName;
    private String mFamilyName;
    private String mSuffix;
    // comma-separated group names
    private String mGroups;
    private String mRingName;

    private List<ContentValues> mDataRows = new ArrayList<ContentValues>();

    public CSVEntry(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The account to write the entry into; null means local.
     */
    public Account getAccount() {
        return mAccount;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setName(String prefix, String given, String middle, String family, String suffix) {
        mPrefix = prefix;
        mGivenName = given;
        mMiddleName = middle;
        mFamilyName = family;
        mSuffix = suffix;
    }

    public void addNewOrganization(String company, String department, String title,
            String phoneticName, int type, boolean isPrimary) {
        if (TextUtils.isEmpty(join("", company, department, title))) {
            return;
        }
        ContentValues values = newRow(Organization.CONTENT_ITEM_TYPE, type, isPrimary);
        put(values, Organization.COMPANY, company);
        put(values, Organization.DEPARTMENT, department);
        put(values, Organization.TITLE, title);
        put(values, Organization.PHONETIC_NAME, phoneticName);
    }

    public void addPhone(int type, String number, String label, boolean isPrimary) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        ContentValues values = newRow(Phone.CONTENT_ITEM_TYPE, type, isPrimary);
        put(values, Phone.NUMBER, number);
        put(values, Phone.LABEL, label);
    }

    /**
     * The values come in vCard ADR order: PO box, extension, street, city, region, postcode,
     * country. StructuredPostal has no extension, so it is appended to the street. The list is
     * read at once, since the caller may reuse it.
     */
    public void addPostal(int type, List<String> values, String label, boolean isPrimary) {
        String street = join(" ", values.get(2), values.get(1));
        if (TextUtils.isEmpty(join("", values.get(0), street, values.get(3), values.get(4),
                values.get(5), values.get(6)))) {
            return;
        }
        ContentValues row = newRow(StructuredPostal.CONTENT_ITEM_TYPE, type, isPrimary);
        put(row, StructuredPostal.POBOX, values.get(0));
        put(row, StructuredPostal.STREET, street);
        put(row, StructuredPostal.CITY, values.get(3));
        put(row, StructuredPostal.REGION, values.get(4));
        put(row, StructuredPostal.POSTCODE, values.get(5));
        put(row, StructuredPostal.COUNTRY, values.get(6));
        put(row, StructuredPostal.LABEL, label);
    }

    public void addEmail(int type, String address, String label, boolean isPrimary) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        ContentValues values = newRow(Email.CONTENT_ITEM_TYPE, type, isPrimary);
        put(values, Email.ADDRESS, address);
        put(values, Email.LABEL, label);
    }

    public void addNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            put(newRow(Note.CONTENT_ITEM_TYPE), Note.NOTE, note);
        }
    }

    public void addWebsite(String url) {
        if (!TextUtils.isEmpty(url)) {
            put(newRow(Website.CONTENT_ITEM_TYPE), Website.URL, url);
        }
    }

    public void setGroups(String groups) {
        mGroups = groups;
    }

    public String getGroups() {
        return mGroups;
    }

    public void setRingName(String ringName) {
        mRingName = ringName;
    }

    public String getRingName() {
        return mRingName;
    }

    /**
     * The name row first, then the other rows in the order they were added. When the file gives no
     * display name it is built from the name parts (family name first for a Chinese name); with
     * neither there is no name row.
     */
    public List<ContentValues> getContentValuesList() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        String displayName = mDisplayName;
        if (TextUtils.isEmpty(displayName)) {
            displayName = isChinese(mFamilyName) || isChinese(mGivenName)
                    ? join("", mFamilyName, mMiddleName, mGivenName)
                    : join(" ", mPrefix, mGivenName, mMiddleName, mFamilyName, mSuffix);
        }
        if (!TextUtils.isEmpty(displayName)) {
            ContentValues name = new ContentValues();
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            put(name, StructuredName.DISPLAY_NAME, displayName);
            put(name, StructuredName.GIVEN_NAME, mGivenName);
            put(name, StructuredName.FAMILY_NAME, mFamilyName);
            put(name, StructuredName.PREFIX, mPrefix);
            put(name, StructuredName.MIDDLE_NAME, mMiddleName);
            put(name, StructuredName.SUFFIX, mSuffix);
            list.add(name);
        }
        list.addAll(mDataRows);
        return list;
    }

    @Override
    public String toString() {
        return "CSVEntry" + getContentValuesList() + " groups=" + mGroups + " ring=" + mRingName;
    }

    private ContentValues newRow(String mimeType) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        mDataRows.add(values);
        return values;
    }

    private ContentValues newRow(String mimeType, int type, boolean isPrimary) {
        ContentValues values = newRow(mimeType);
        values.put(Data.DATA2, type);
        if (isPrimary) {
            values.put(Data.IS_PRIMARY, 1);
        }
        return values;
    }

    private static void put(ContentValues values, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            values.put(key, value);
        }
    }

    /** A Chinese name has its family name first and no space. */
    private static boolean isChinese(String text) {
        for (int i = 0; text != null && i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i))
                    == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the non-empty values with the separator; "" when all are empty.
     */
    private static String join(String separator, String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }
}
