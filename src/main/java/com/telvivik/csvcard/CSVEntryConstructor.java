package com.telvivik.csvcard;

import android.accounts.Account;
import android.content.Context;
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
        if (mCsvType == 2) {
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
        if (mCsvType == 0 && field.isOutlook()) {
            OutlookEntryConstructor.construct(entry, field);
        } else {
            construct(entry, field.getDatas());
        }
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
        CsvIndexer x = mIndexer;
        entry.setDisplayName(get(datas, x.DISPLAY_NAME));
        entry.setName(get(datas, x.TITLE), get(datas, x.GIVEN_NAME), get(datas, x.MIDDLE_NAME),
                get(datas, x.FAMILY_NAME), get(datas, x.SUFFIX));
        entry.addNewOrganization(get(datas, x.COMPANY), get(datas, x.DEPARTMENT),
                get(datas, x.JOB_TITLE), null, 1, false);

        entry.addPhone(2, get(datas, x.MOBILE), null, false);
        entry.addPhone(1, get(datas, x.HOME_PHONE), null, false);
        entry.addPhone(1, get(datas, x.HOME_PHONE2), null, false);
        entry.addPhone(3, get(datas, x.WORK_PHONE), null, false);
        entry.addPhone(3, get(datas, x.WORK_PHONE2), null, false);
        entry.addPhone(4, get(datas, x.WORK_FAX), null, false);
        entry.addPhone(5, get(datas, x.HOME_FAX), null, false);
        entry.addPhone(6, get(datas, x.PAGER), null, false);
        entry.addPhone(7, get(datas, x.OTHER_PHONE), null, false);
        entry.addPhone(8, get(datas, x.CALLBACK), null, false);
        entry.addPhone(9, get(datas, x.CAR_PHONE), null, false);
        entry.addPhone(10, get(datas, x.COMPANY_MAIN_PHONE), null, false);
        entry.addPhone(11, get(datas, x.ISDN), null, false);
        entry.addPhone(12, get(datas, x.PRIMARY_PHONE), null, false);
        entry.addPhone(13, get(datas, x.OTHER_FAX), null, false);
        entry.addPhone(14, get(datas, x.RADIPHONE), null, false);
        entry.addPhone(15, get(datas, x.TELEX), null, false);
        entry.addPhone(16, get(datas, x.TTY_TTD__PHONE), null, false);
        entry.addPhone(19, get(datas, x.ASSISTANT_PHONE), null, false);

        entry.addEmail(2, get(datas, x.EMAIL1), null, false);
        entry.addEmail(1, get(datas, x.EMAIL2), null, false);
        entry.addEmail(3, get(datas, x.EMAIL3), null, false);

        addPostal(entry, datas, 1, x.HOME_POBOX, x.HOME_STREET, x.HOME_STREET2, x.HOME_STREET3,
                x.HOME_FORMATTED_ADDRESS, x.HOME_CITY, x.HOME_REGION, x.HOME_PSC, x.HOME_COUNTRY);
        addPostal(entry, datas, 2, x.WORK_POBOX, x.WORK_STREET, x.WORK_STREET2, x.WORK_STREET3,
                x.WORK_FORMATTED_ADDRESS, x.WORK_CITY, x.WORK_REGION, x.WORK_PSC, x.WORK_COUNTRY);
        addPostal(entry, datas, 3, x.OTHER_POBOX, x.OTHER_STREET, x.OTHER_STREET2,
                x.OTHER_STREET3, x.OTHER_FORMATTED_ADDRESS, x.OTHER_CITY, x.OTHER_REGION,
                x.OTHER_PSC, x.OTHER_COUNTRY);

        entry.addNote(get(datas, x.NOTE));
        entry.addWebsite(get(datas, x.WEB_PAGE));
        entry.setGroups(get(datas, x.GROUP));
        entry.setRingName(get(datas, x.RING));
    }

    /**
     * Street lines 2 and 3 are joined to the street with newlines; the formatted address stands
     * in for the street when the row has none.
     */
    private static void addPostal(CSVEntry entry, String[] datas, int type, int pobox,
            int street, int street2, int street3, int formatted, int city, int region,
            int postcode, int country) {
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
        String streetValue = builder.length() > 0 ? builder.toString() : get(datas, formatted);
        entry.addPostal(type, Arrays.asList(get(datas, pobox), "", streetValue,
                get(datas, city), get(datas, region), get(datas, postcode), get(datas, country)),
                null, false);
    }

    /**
     * The trimmed value at index, or null when the index is -1 or past the end of the row.
     */
    private static String get(String[] datas, int index) {
        if (index > -1 && index < datas.length && datas[index] != null) {
            return datas[index].trim();
        }
        return null;
    }
}
