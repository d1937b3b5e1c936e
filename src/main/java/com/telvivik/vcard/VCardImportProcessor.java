/*
 * Imports vCard text into the contacts provider by acting as the interpreter of the parser it
 * runs. run picks the 3.0 or 2.1 parser from the request, and the parser then drives the
 * callbacks. onEntryStarted clears the per-card fields, onPropertyCreated maps each property into
 * data rows, and onEntryEnded adds the name and organization rows, commits the card as one raw
 * contact and then honours a pause or cancel. Pause and cancel come from another thread through
 * setState and this object's monitor.
 */
package com.telvivik.vcard;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.ImportListener;
import com.telvivik.exportmanager.MainActivity;
import com.telvivik.exportmanager.R;
import com.telvivik.exportmanager.RepeatManager;
import com.telvivik.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Imports the vCards of a stream into the given account (null: local), skipping cards that are
 * already stored. It is the parser's interpreter, so it builds and commits each card as it ends.
 */
public class VCardImportProcessor implements Runnable, VCardInterpreter {
    private static final String TAG = "VCardImport";

    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Closed by run in every case, whether or not anything was parsed.
     */
    private InputStream mInput;
    private String mCharset;
    private ImportRequest mRequest;
    private Account mAccount;
    private ImportListener mListener;
    /**
     * Kept so onEntryEnded can cancel the parse; it is set only in run.
     */
    private VCardParser mParser;

    private int mState = ImportExportConstant.STATE_IDLE;

    // The card being read
    private List<ContentValues> mRows;
    /**
     * Holds all values of the last N line and is applied in onEntryEnded. The other single-value
     * properties keep only their first value.
     */
    private List<String> mN;
    private String mFn;
    /**
     * Created on the first ORG or TITLE, so both lines fill one organization row.
     */
    private ContentValues mOrganization;

    public VCardImportProcessor(Context context, InputStream input, String charset,
            ImportRequest request, Account account) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mInput = input;
        mCharset = charset == null ? "UTF-8" : charset;
        mRequest = request;
        mAccount = account;
    }

    public void setImportListener(ImportListener l) {
        mListener = l;
    }

    @Override
    public void run() {
        try {
            // A caller must set a state other than STATE_IDLE before run, or nothing is parsed.
            if (getState() != ImportExportConstant.STATE_IDLE) {
                // The version comes from the counting pass, and any value other than
                // VCARD_VERSION_V30 uses the 2.1 parser.
                mParser = mRequest.vcardVersion == MainActivity.VCARD_VERSION_V30
                        ? new VCardParser_V30() : new VCardParser_V21();
                mParser.addInterpreter(this);
                mParser.parse(mInput, mCharset);
            }
        } catch (IOException | VCardException e) {
            // A parse error ends the import, and cards committed before it stay stored.
            Log.e(TAG, "import failed", e);
        } finally {
            try {
                mInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also after a failed parse, so the listener is not left waiting; never after a cancel.
        if (mListener != null && getState() != ImportExportConstant.STATE_IDLE) {
            mListener.onImportCompleted();
        }
    }

    @Override
    public void onVCardStarted() {
        if (mListener != null) {
            // The total comes from the earlier counting pass, not from this parse.
            mListener.onImportStart(mRequest.entryCount);
        }
    }

    @Override
    public void onVCardEnded() {
    }

    @Override
    public void onEntryStarted() {
        // Reset for each card; onPropertyCreated adds to these fields and onEntryEnded reads them.
        mRows = new ArrayList<ContentValues>();
        mN = null;
        mFn = null;
        mOrganization = null;
    }

    @Override
    public void onPropertyCreated(String name, Map<String, List<String>> params,
            List<String> values) {
        // An empty structured line ("ORG:") gives no values and adds nothing.
        String value = values.isEmpty() ? null : values.get(0);
        if ("N".equals(name)) {
            mN = values;
        } else if ("FN".equals(name)) {
            mFn = value;
        } else if ("TEL".equals(name) && !TextUtils.isEmpty(value)) {
            // Fax types are tried first, then CELL, PAGER, HOME and WORK in that order.
            // TYPE=WORK,FAX gives TYPE_FAX_WORK, FAX alone gives TYPE_OTHER, and
            // TYPE=CELL;TYPE=HOME gives TYPE_MOBILE.
            int type = hasType(params, "FAX")
                    ? (hasType(params, "WORK") ? Phone.TYPE_FAX_WORK
                            : hasType(params, "HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_OTHER)
                    : hasType(params, "CELL") ? Phone.TYPE_MOBILE
                    : hasType(params, "PAGER") ? Phone.TYPE_PAGER
                    : hasType(params, "HOME") ? Phone.TYPE_HOME
                    : hasType(params, "WORK") ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
            // newRow has already added the row to mRows, so filling it here is enough.
            ContentValues row = newRow(Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, value);
            row.put(Phone.TYPE, type);
        } else if ("EMAIL".equals(name) && !TextUtils.isEmpty(value)) {
            ContentValues row = newRow(Email.CONTENT_ITEM_TYPE);
            row.put(Email.ADDRESS, value);
            row.put(Email.TYPE, homeWorkOther(params));
        } else if ("ADR".equals(name)) {
            // pobox;extended;street;city;region;postcode;country
            ContentValues row = new ContentValues();
            // The extended part (index 1) has no column and is dropped. For example, ";;Main
            // St;Town;;;" fills only STREET and CITY.
            putPart(row, StructuredPostal.POBOX, values, 0);
            putPart(row, StructuredPostal.STREET, values, 2);
            putPart(row, StructuredPostal.CITY, values, 3);
            putPart(row, StructuredPostal.REGION, values, 4);
            putPart(row, StructuredPostal.POSTCODE, values, 5);
            putPart(row, StructuredPostal.COUNTRY, values, 6);
            // Unlike newRow, this adds the row only when some part was filled, so an empty ADR
            // leaves no row.
            if (row.size() > 0) {
                row.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                row.put(StructuredPostal.TYPE, homeWorkOther(params));
                mRows.add(row);
            }
        } else if ("ORG".equals(name)) {
            // A second ORG or TITLE line overwrites the parts it fills and keeps the others.
            putPart(getOrganization(), Organization.COMPANY, values, 0);
            putPart(getOrganization(), Organization.DEPARTMENT, values, 1);
        } else if ("TITLE".equals(name)) {
            putPart(getOrganization(), Organization.TITLE, values, 0);
        } else if ("NOTE".equals(name) && !TextUtils.isEmpty(value)) {
            newRow(Note.CONTENT_ITEM_TYPE).put(Note.NOTE, value);
        } else if ("URL".equals(name) && !TextUtils.isEmpty(value)) {
            newRow(Website.CONTENT_ITEM_TYPE).put(Website.URL, value);
        }
    }

    @Override
    public void onEntryEnded() {
        ContentValues name = new ContentValues();
        // Built here rather than as N arrives, because FN may come before or after N.
        if (mN != null) {
            // family;given;middle;prefix;suffix
            putPart(name, StructuredName.FAMILY_NAME, mN, 0);
            putPart(name, StructuredName.GIVEN_NAME, mN, 1);
            putPart(name, StructuredName.MIDDLE_NAME, mN, 2);
            putPart(name, StructuredName.PREFIX, mN, 3);
            putPart(name, StructuredName.SUFFIX, mN, 4);
        }
        // With neither N parts nor FN, the card gets no name row.
        if (!TextUtils.isEmpty(mFn)) {
            name.put(StructuredName.DISPLAY_NAME, mFn);
        }
        if (name.size() > 0) {
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            // Inserted at the front so the name row leads the card's rows in commit.
            mRows.add(0, name);
        }
        // A size of 1 means only the MIME type was set, as after ORG and TITLE lines with empty
        // values.
        if (mOrganization != null && mOrganization.size() > 1) {
            mRows.add(mOrganization);
        }
        commit(mRows);

        if (mListener != null) {
            // Called for skipped and empty cards too, so progress counts every card the parser
            // ended.
            mListener.onImportOneEntry();
        }

        // A pause holds the import here; a cancel stops the parser after this card.
        synchronized (this) {
            // This runs on the parser's thread, so a pause stalls the parse itself until setState
            // wakes it.
            while (mState == ImportExportConstant.STATE_PAUSED) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if (mState == ImportExportConstant.STATE_IDLE) {
                Log.i(TAG, "Cancel request has come. exitting VCardImport operation.");
                mParser.cancel();
            }
        }
    }

    private void commit(List<ContentValues> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // Checked before anything is inserted, so a repeated card leaves no empty raw contact
        // behind.
        if (new RepeatManager(mContentResolver).checkRepeat(rows)) {
            Log.i(TAG, "skip a card that is already stored");
            return;
        }
        ContentValues raw = new ContentValues();
        // No account (null values) means a local contact.
        raw.put(RawContacts.ACCOUNT_NAME, mAccount == null ? null : mAccount.name);
        raw.put(RawContacts.ACCOUNT_TYPE, mAccount == null ? null : mAccount.type);
        Uri rawUri = mContentResolver.insert(RawContacts.CONTENT_URI, raw);
        // Without a raw contact id, the card's data rows are not inserted.
        if (rawUri == null) {
            Log.e(TAG, "raw contact insert failed");
            return;
        }
        long rawContactId = ContentUris.parseId(rawUri);
        for (ContentValues row : rows) {
            // Each row is linked to the new raw contact by its id and inserted one by one.
            row.put(Data.RAW_CONTACT_ID, rawContactId);
            mContentResolver.insert(Data.CONTENT_URI, row);
        }
    }

    private ContentValues newRow(String mimeType) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimeType);
        mRows.add(row);
        return row;
    }

    private ContentValues getOrganization() {
        if (mOrganization == null) {
            mOrganization = new ContentValues();
            mOrganization.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        }
        return mOrganization;
    }

    private static void putPart(ContentValues row, String key, List<String> values, int index) {
        // A missing index or an empty part leaves the key unset, so callers can test row.size()
        // for anything filled.
        if (index < values.size() && !TextUtils.isEmpty(values.get(index))) {
            row.put(key, values.get(index));
        }
    }

    /** Email and postal types alike: HOME 1, WORK 2, OTHER 3. */
    private static int homeWorkOther(Map<String, List<String>> params) {
        // HOME wins when both HOME and WORK are given.
        return hasType(params, "HOME") ? Email.TYPE_HOME
                : hasType(params, "WORK") ? Email.TYPE_WORK : Email.TYPE_OTHER;
    }

    private static boolean hasType(Map<String, List<String>> params, String type) {
        // Looked up under the exact key "TYPE". Each value may itself be a comma list, compared
        // trimmed and ignoring case, so "work, FAX" matches both WORK and FAX.
        List<String> types = params.get("TYPE");
        if (types != null) {
            for (String value : types) {
                for (String one : value.split(",")) {
                    if (type.equalsIgnoreCase(one.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final synchronized int getState() {
        return mState;
    }

    public final synchronized void setState(int state) {
        Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);
        // Repeating the current state does nothing. Only a move into STATE_IDLE from another state
        // shows the cancel toast.
        if (mState != state) {
            if (state == ImportExportConstant.STATE_IDLE
                    && mState != ImportExportConstant.STATE_IDLE) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.cancel_success_message),
                        Toast.LENGTH_LONG).show();
            }
            mState = state;
            // Wakes an import that is paused between cards.
            notifyAll();
        }
    }
}
