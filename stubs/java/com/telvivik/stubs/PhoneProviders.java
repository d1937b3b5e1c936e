/*
 * Serves the contacts, call log and media URIs from one in-memory SQLite database whose tables and
 * views are created on first open. Each call turns its URI into a table plus an id or mimetype
 * condition through Target, and a name row inserted into data also copies its display name onto
 * the raw contact. Contacts and raw contacts share one table here, so every raw contact is its own
 * contact with the same id. Android's contacts provider, by contrast, aggregates raw contacts into
 * contacts that have ids of their own.
 */
package com.telvivik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's contacts ("com.android.contacts"), call log ("call_log") and media
 * ("media") providers (stubs/, not the system apps' code): one in-memory SQLite database for each
 * authority it is installed under, with Robolectric.setupContentProvider(PhoneProviders.class,
 * authority). It serves the URIs the app uses: raw_contacts, contacts (one contact per raw
 * contact, sharing its id), data, data/phones, raw_contact_entities, groups, calls and
 * internal/audio/media.
 */
public class PhoneProviders extends ContentProvider {

    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
            + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
            + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
            + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT";

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, deleted INTEGER DEFAULT 0, display_name TEXT,"
                + " custom_ringtone TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0, " + DATA_COLUMNS + ")",
        "CREATE VIEW view_data AS SELECT data.*, raw_contacts._id AS contact_id, account_name,"
                + " account_type, display_name FROM data JOIN raw_contacts"
                + " ON data.raw_contact_id = raw_contacts._id",
        "CREATE VIEW view_entities AS SELECT r._id AS _id, r._id AS contact_id, r.account_name,"
                + " r.account_type, NULL AS data_set, 0 AS dirty, 1 AS version, NULL AS sourceid,"
                + " NULL AS sync1, NULL AS sync2, NULL AS sync3, NULL AS sync4, r.deleted,"
                + " 0 AS starred, d._id AS data_id, NULL AS res_package, d.mimetype, d.is_primary,"
                + " d.is_super_primary, d.data_version, NULL AS group_sourceid, d.data1, d.data2,"
                + " d.data3, d.data4, d.data5, d.data6, d.data7, d.data8, d.data9, d.data10,"
                + " d.data11, d.data12, d.data13, d.data14, d.data15, d.data_sync1, d.data_sync2,"
                + " d.data_sync3, d.data_sync4 FROM raw_contacts r LEFT JOIN data d"
                + " ON d.raw_contact_id = r._id",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, name TEXT)",
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT)",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    /** The table behind a URI, and the row condition its path adds (a mimetype or an id). */
    private static class Target {
        String table;
        String where;
        String arg;
        String selection;
        String[] args;

        Target(Uri uri, String selection, String[] selectionArgs) {
            List<String> path = uri.getPathSegments();
            String first = path.isEmpty() ? "" : path.get(0);
            String last = path.isEmpty() ? "" : path.get(path.size() - 1);
            switch (first) {
                case "contacts":
                case "raw_contacts":
                    table = "raw_contacts";
                    break;
                case "data":
                    table = "view_data";
                    if (path.size() > 1 && "phones".equals(path.get(1))) {
                        where = "mimetype";
                        arg = Phone.CONTENT_ITEM_TYPE;
                    }
                    break;
                case "raw_contact_entities":
                    table = "view_entities";
                    break;
                case "groups":
                case "calls":
                    table = first;
                    break;
                case "internal":
                case "external":
                    table = "audio";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (where == null && last.matches("\\d+")) {
                where = "_id";
                arg = last;
            }
            this.selection = selection;
            this.args = selectionArgs;
            if (where != null) {
                this.selection = where + "=?" + (selection == null ? "" : " AND (" + selection + ")");
                List<String> all = new ArrayList<String>();
                all.add(arg);
                if (selectionArgs != null) {
                    all.addAll(Arrays.asList(selectionArgs));
                }
                this.args = all.toArray(new String[all.size()]);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs);
        if ("view_entities".equals(target.table) && sortOrder == null) {
            sortOrder = "_id, data_id";
        }
        return mHelper.getReadableDatabase().query(target.table, projection, target.selection,
                target.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = new Target(uri, null, null);
        String table = "view_data".equals(target.table) ? "data" : target.table;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean isName = "data".equals(table) && StructuredName.CONTENT_ITEM_TYPE.equals(
                values.getAsString("mimetype"));
        if (isName) {
            completeName(values);
        }
        long id = db.insert(table, "_id", values);
        if (isName) {
            ContentValues name = new ContentValues();
            name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
            db.update("raw_contacts", name, "_id=?",
                    new String[] { values.getAsString("raw_contact_id") });
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Fills in the side of a name row that is missing, as a phone's provider does: the display name
     * from the parts, or the given and family name from the display name (the last word is the
     * family name; a Chinese name without a space has its first character as the family name).
     */
    private static void completeName(ContentValues values) {
        String display = values.getAsString(StructuredName.DISPLAY_NAME);
        String given = values.getAsString(StructuredName.GIVEN_NAME);
        String family = values.getAsString(StructuredName.FAMILY_NAME);
        if (TextUtils.isEmpty(display)) {
            display = isChinese(family) || isChinese(given)
                    ? join("", family, values.getAsString(StructuredName.MIDDLE_NAME), given)
                    : join(" ", values.getAsString(StructuredName.PREFIX), given,
                            values.getAsString(StructuredName.MIDDLE_NAME), family,
                            values.getAsString(StructuredName.SUFFIX));
            if (!display.isEmpty()) {
                values.put(StructuredName.DISPLAY_NAME, display);
            }
        } else if (TextUtils.isEmpty(given) && TextUtils.isEmpty(family)) {
            display = display.trim();
            int split = display.lastIndexOf(' ');
            if (split < 0 && isChinese(display)) {
                split = display.offsetByCodePoints(0, 1);
                values.put(StructuredName.FAMILY_NAME, display.substring(0, split));
                values.put(StructuredName.GIVEN_NAME, display.substring(split));
            } else if (split < 0) {
                values.put(StructuredName.GIVEN_NAME, display);
            } else {
                values.put(StructuredName.GIVEN_NAME, display.substring(0, split).trim());
                values.put(StructuredName.FAMILY_NAME, display.substring(split + 1));
            }
        }
    }

    private static boolean isChinese(String text) {
        for (int i = 0; text != null && i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i))
                    == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                builder.append(builder.length() > 0 ? separator : "").append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Rows are removed outright, and data rows whose raw contact no longer exists are dropped with
     * them. Android's contacts provider instead only marks a raw contact deleted unless the caller
     * identifies itself as a sync adapter.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        String table = "view_data".equals(target.table) ? "data" : target.table;
        String where = target.selection;
        List<String> args = new ArrayList<String>();
        if (target.args != null) {
            args.addAll(Arrays.asList(target.args));
        }
        for (String column : new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE }) {
            String value = uri.getQueryParameter(column);
            if (value != null) {
                where = (where == null ? "" : "(" + where + ") AND ") + column + "=?";
                args.add(value);
            }
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.delete(table, where, args.toArray(new String[args.size()]));
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        String table = "view_data".equals(target.table) ? "data" : target.table;
        return mHelper.getWritableDatabase().update(table, values, target.selection, target.args);
    }

    /**
     * Every URI gives null here, whereas Android's providers return a MIME type for the URIs they
     * serve.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
