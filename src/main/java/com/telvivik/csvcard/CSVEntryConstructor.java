/*
 * Builds a CSVEntry from each parsed CSV row and passes it to every registered handler.
 * setCsvType, setSelectedIndex and addEntryHandler must come before onCSVStarted, which builds the
 * CsvIndexer that maps fields to column positions and starts the handlers. Each onCSVFieldCreated
 * then reads one row through that indexer, or through OutlookEntryConstructor for a real Outlook
 * row, and onCSVEnded ends the handlers. The indexer is the state shared by all rows of one file.
 */
package com.telvivik.csvcard;

import android.accounts.Account;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Turns each CSV row into a CSVEntry and hands it to the entry handlers. Type 0 is Outlook (a
 * 92-value row is a real Outlook row, any other the app's own 94-column export), type 1 the
 * Telvivik layout and type 2 any CSV mapped on the mapping screen.
 */
public class CSVEntryConstructor implements CSVInterpreter {
    private Context mContext;
    private Locale mLocale;
    private Account mAccount;
    private int mCsvType;
    /**
     * Only read when onCSVStarted runs; a later change has no effect on the file being read.
     */
    private int[] mSelectedIndex;
    private CsvIndexer mIndexer;
    private List<CSVEntryHandler> mEntryHandlers = new ArrayList<CSVEntryHandler>();

    public CSVEntryConstructor(Context context, Locale locale, Account account) {
        mContext = context;
        mLocale = locale;
        mAccount = account;
    }

    public void setCsvType(int csvType) {
        mCsvType = csvType;
    }

    /**
     * Column of the file for each mapped field, -1 for none; used by type 2.
     */
    public void setSelectedIndex(int[] selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    public void addEntryHandler(CSVEntryHandler handler) {
        mEntryHandlers.add(handler);
    }

    public void onCSVStarted() {
        mIndexer = new CsvIndexer();
        // mCsvType stays 0 unless setCsvType is called, so an unset type reads as Outlook.
        if (mCsvType == 2) {
            // Without a selection the indexer keeps whatever a new CsvIndexer holds.
            if (mSelectedIndex != null) {
                mIndexer.updateBySelected(mSelectedIndex);
            }
            // The mapping screen has no group or ring tone field.
            mIndexer.GROUP = -1;
            mIndexer.RING = -1;
        } else {
            mIndexer.updateByLocaleAndType(mLocale, mCsvType);
        }
        for (CSVEntryHandler handler : mEntryHandlers) {
            handler.onStart();
        }
    }

    public void onCSVFieldCreated(CSVField field) {
        CSVEntry entry = new CSVEntry(mContext, mAccount);
        // A type 0 row that is not a real Outlook row still goes through construct, using the type
        // 0 indexes from updateByLocaleAndType.
        if (mCsvType == 0 && field.isOutlook()) {
            OutlookEntryConstructor.construct(entry, field);
        } else {
            construct(entry, field.getDatas());
        }
        // Every handler gets the same entry object, in the order the handlers were added.
        for (CSVEntryHandler handler : mEntryHandlers) {
            handler.onEntryCreated(entry);
        }
    }

    public void onCSVEnded() {
        for (CSVEntryHandler handler : mEntryHandlers) {
            handler.onEnd();
        }
    }

    /**
     * Reads the row through mIndexer. Phone and e-mail types are the ones CSVBuilder writes to
     * each column, so an exported file imports back the same.
     */
    private void construct(CSVEntry entry, String[] datas) {
        // Fields mapped to -1 read as null, and CSVEntry skips empty values, so unmapped columns
        // add nothing.
        entry.setDisplayName(get(datas, mIndexer.DISPLAY_NAME));
        // The name TITLE column fills the prefix, while JOB_TITLE below goes to the organization.
        entry.setName(get(datas, mIndexer.TITLE), get(datas, mIndexer.GIVEN_NAME),
                get(datas, mIndexer.MIDDLE_NAME), get(datas, mIndexer.FAMILY_NAME),
                get(datas, mIndexer.SUFFIX));
        // No phonetic name comes from a CSV row; the organization row is added only when company,
        // department or job title is non-empty.
        entry.addNewOrganization(get(datas, mIndexer.COMPANY), get(datas, mIndexer.DEPARTMENT),
                get(datas, mIndexer.JOB_TITLE), null, Organization.TYPE_WORK, false);

        // Each column becomes its own phone row, so two filled home columns give two TYPE_HOME
        // rows; empty columns add none.
        entry.addPhone(Phone.TYPE_MOBILE, get(datas, mIndexer.MOBILE), null, false);
        entry.addPhone(Phone.TYPE_HOME, get(datas, mIndexer.HOME_PHONE), null, false);
        entry.addPhone(Phone.TYPE_HOME, get(datas, mIndexer.HOME_PHONE2), null, false);
        entry.addPhone(Phone.TYPE_WORK, get(datas, mIndexer.WORK_PHONE), null, false);
        entry.addPhone(Phone.TYPE_WORK, get(datas, mIndexer.WORK_PHONE2), null, false);
        entry.addPhone(Phone.TYPE_FAX_WORK, get(datas, mIndexer.WORK_FAX), null, false);
        entry.addPhone(Phone.TYPE_FAX_HOME, get(datas, mIndexer.HOME_FAX), null, false);
        entry.addPhone(Phone.TYPE_PAGER, get(datas, mIndexer.PAGER), null, false);
        entry.addPhone(Phone.TYPE_OTHER, get(datas, mIndexer.OTHER_PHONE), null, false);
        entry.addPhone(Phone.TYPE_CALLBACK, get(datas, mIndexer.CALLBACK), null, false);
        entry.addPhone(Phone.TYPE_CAR, get(datas, mIndexer.CAR_PHONE), null, false);
        entry.addPhone(Phone.TYPE_COMPANY_MAIN, get(datas, mIndexer.COMPANY_MAIN_PHONE), null,
                false);
        entry.addPhone(Phone.TYPE_ISDN, get(datas, mIndexer.ISDN), null, false);
        entry.addPhone(Phone.TYPE_MAIN, get(datas, mIndexer.PRIMARY_PHONE), null, false);
        entry.addPhone(Phone.TYPE_OTHER_FAX, get(datas, mIndexer.OTHER_FAX), null, false);
        entry.addPhone(Phone.TYPE_RADIO, get(datas, mIndexer.RADIPHONE), null, false);
        entry.addPhone(Phone.TYPE_TELEX, get(datas, mIndexer.TELEX), null, false);
        entry.addPhone(Phone.TYPE_TTY_TDD, get(datas, mIndexer.TTY_TTD__PHONE), null, false);
        entry.addPhone(Phone.TYPE_ASSISTANT, get(datas, mIndexer.ASSISTANT_PHONE), null, false);

        // The type comes from the column position alone: the first address is work, the second
        // home, the third other.
        entry.addEmail(Email.TYPE_WORK, get(datas, mIndexer.EMAIL1), null, false);
        entry.addEmail(Email.TYPE_HOME, get(datas, mIndexer.EMAIL2), null, false);
        entry.addEmail(Email.TYPE_OTHER, get(datas, mIndexer.EMAIL3), null, false);

        // The three address kinds share one layout and differ only in their indexes and type.
        addPostal(entry, datas, StructuredPostal.TYPE_HOME, mIndexer.HOME_POBOX,
                mIndexer.HOME_STREET, mIndexer.HOME_STREET2, mIndexer.HOME_STREET3,
                mIndexer.HOME_FORMATTED_ADDRESS, mIndexer.HOME_CITY, mIndexer.HOME_REGION,
                mIndexer.HOME_PSC, mIndexer.HOME_COUNTRY);
        addPostal(entry, datas, StructuredPostal.TYPE_WORK, mIndexer.WORK_POBOX,
                mIndexer.WORK_STREET, mIndexer.WORK_STREET2, mIndexer.WORK_STREET3,
                mIndexer.WORK_FORMATTED_ADDRESS, mIndexer.WORK_CITY, mIndexer.WORK_REGION,
                mIndexer.WORK_PSC, mIndexer.WORK_COUNTRY);
        addPostal(entry, datas, StructuredPostal.TYPE_OTHER, mIndexer.OTHER_POBOX,
                mIndexer.OTHER_STREET, mIndexer.OTHER_STREET2, mIndexer.OTHER_STREET3,
                mIndexer.OTHER_FORMATTED_ADDRESS, mIndexer.OTHER_CITY, mIndexer.OTHER_REGION,
                mIndexer.OTHER_PSC, mIndexer.OTHER_COUNTRY);

        entry.addNote(get(datas, mIndexer.NOTE));
        entry.addWebsite(get(datas, mIndexer.WEB_PAGE));
        // Kept as the raw comma-separated text; CSVEntryCommitter splits it and resolves each
        // group name.
        entry.setGroups(get(datas, mIndexer.GROUP));
        entry.setRingName(get(datas, mIndexer.RING));
    }

    /**
     * Street lines 2 and 3 are joined to the street with newlines; the formatted address stands
     * in for the street when the row has none.
     */
    private static void addPostal(CSVEntry entry, String[] datas, int type, int pobox,
            int street, int street2, int street3, int formatted, int city, int region,
            int postcode, int country) {
        // With street "1 Main St", street 2 empty and street 3 "Apt 4", the street becomes 1 Main
        // St, a newline, then Apt 4.
        StringBuilder builder = new StringBuilder();
        for (int index : new int[] {street, street2, street3}) {
            String line = get(datas, index);
            if (!TextUtils.isEmpty(line)) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
        }
        // With no street lines the formatted address is used instead, and it may itself be null.
        String streetValue = builder.length() > 0 ? builder.toString() : get(datas, formatted);
        // The empty extension keeps the street-and-extension join in CSVEntry.addPostal from
        // changing the street; the seven values match the indexes 0 to 6 that it reads.
        entry.addPostal(type, Arrays.asList(get(datas, pobox), "", streetValue,
                get(datas, city), get(datas, region), get(datas, postcode), get(datas, country)),
                null, false);
    }

    /**
     * The trimmed value at index, or null when the index is -1 or past the end of the row.
     */
    private static String get(String[] datas, int index) {
        // For a row of 3 values, index 5 gives null instead of an ArrayIndexOutOfBoundsException,
        // so short rows import with those fields missing.
        if (index > -1 && index < datas.length && datas[index] != null) {
            return datas[index].trim();
        }
        return null;
    }
}
