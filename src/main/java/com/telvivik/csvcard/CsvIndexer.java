/*
 * Holds the column position of each contact field within a CSV row, together with the header row
 * those positions belong to. The defaults describe the US Outlook layout. updateByLocaleAndType
 * and updateByType switch to another header set, either delegating index updates to
 * CSVTelvivikUtils for type 1 or, for Outlook, rewriting a subset of indices for CN and TW. A
 * value of -1 marks a field with no column in the layout. The fields are public and mutable, so
 * each instance carries its own layout.
 */
package com.telvivik.csvcard;

import com.telvivik.csvcard.map.CSVMapUtils;

import java.util.Locale;

public class CsvIndexer {
    public String[] HEADERS = OutlookConstants.HEADERS_US;
    /**
     * Computed from the US headers at construction and recomputed whenever HEADERS is replaced.
     */
    public int ITEM_COUNT = HEADERS.length;
    public int TITLE = 0;
    public int GIVEN_NAME = 1;
    public int MIDDLE_NAME = 2;
    public int FAMILY_NAME = 3;
    public int SUFFIX = 4;
    public int COMPANY = 5;
    public int DEPARTMENT = 6;
    public int JOB_TITLE = 7;
    public int DISPLAY_NAME = -1;
    public int WORK_STREET = 8;
    public int WORK_STREET2 = 9;
    public int WORK_STREET3 = 10;
    public int WORK_CITY = 11;
    public int WORK_REGION = 12;
    public int WORK_PSC = 13;
    public int WORK_COUNTRY = 14;
    public int WORK_FORMATTED_ADDRESS = -1;
    public int HOME_STREET = 15;
    public int HOME_STREET2 = 16;
    public int HOME_STREET3 = 17;
    public int HOME_CITY = 18;
    public int HOME_REGION = 19;
    public int HOME_PSC = 20;
    public int HOME_COUNTRY = 21;
    public int HOME_FORMATTED_ADDRESS = -1;
    public int OTHER_STREET = 22;
    public int OTHER_STREET2 = 23;
    public int OTHER_STREET3 = 24;
    public int OTHER_CITY = 25;
    public int OTHER_REGION = 26;
    public int OTHER_PSC = 27;
    public int OTHER_COUNTRY = 28;
    public int OTHER_FORMATTED_ADDRESS = -1;
    public int ASSISTANT_PHONE = 29;
    public int WORK_FAX = 30;
    public int WORK_PHONE = 31;
    public int WORK_PHONE2 = 32;
    public int CALLBACK = 33;
    public int CAR_PHONE = 34;
    public int COMPANY_MAIN_PHONE = 35;
    public int HOME_FAX = 36;
    public int HOME_PHONE = 37;
    public int HOME_PHONE2 = 38;
    public int ISDN = 39;
    public int MOBILE = 40;
    public int OTHER_FAX = 41;
    public int OTHER_PHONE = 42;
    public int PAGER = 43;
    public int PRIMARY_PHONE = 44;
    public int RADIPHONE = 45;
    public int TTY_TTD__PHONE = 46;
    public int TELEX = 47;
    public int WORK_POBOX = 53;
    public int HOME_POBOX = 69;
    public int OTHER_POBOX = 80;
    public int NOTE = 77;
    public int WEB_PAGE = 91;
    /**
     * Each email address column is followed by its label column, and the next address sits three
     * columns on: 57, 58, then 60, 61, then 63, 64.
     */
    public int EMAIL1 = 57;
    public int EMAIL_LABLEL_1 = 58;
    public int EMAIL2 = 60;
    public int EMAIL_LABLEL_2 = 61;
    public int EMAIL3 = 63;
    public int EMAIL_LABLEL_3 = 64;
    public int BIRTHDAY = 52;
    public int ANNIVERSARY = 49;
    public int GROUP = 92;
    public int RING = 93;

    /**
     * Type 1 selects the CSVTelvivikUtils layout and any other value selects Outlook. Country CN or
     * TW, compared ignoring case, picks localized headers.
     */
    public void updateByLocaleAndType(Locale locale, int csvType) {
        if(csvType == 1) {
            HEADERS = CSVTelvivikUtils.HEADERS;
            if (locale != null) {
                if ("CN".equalsIgnoreCase(locale.getCountry())) {
                    HEADERS = CSVTelvivikUtils.HEADERS_CN;
                } else if ("TW".equalsIgnoreCase(locale.getCountry())) {
                    HEADERS = CSVTelvivikUtils.HEADERS_TW;
                }
            }
            // HEADERS is already the chosen set when this is called, and ITEM_COUNT is taken from
            // it after the call.
            CSVTelvivikUtils.updateIndexer(this);
            ITEM_COUNT = HEADERS.length;
            return;
        }
        HEADERS = OutlookConstants.HEADERS_US;
        ITEM_COUNT = HEADERS.length;
        // With a null locale or a country other than CN and TW, the US headers are used and no
        // index is reassigned.
        if (locale != null) {
            if ("CN".equalsIgnoreCase(locale.getCountry())) {
                // Only the PO box, email, note, web page, birthday and anniversary positions move
                // here; every other index keeps its current value, for example EMAIL1 becomes 51
                // while MOBILE stays 40.
                HEADERS = OutlookConstants.HEADERS_ZH;
                ITEM_COUNT = HEADERS.length;
                WORK_POBOX = 72;
                HOME_POBOX = 90;
                OTHER_POBOX = 71;
                EMAIL1 = 51;
                EMAIL_LABLEL_1 = 52;
                EMAIL2 = 54;
                EMAIL_LABLEL_2 = 55;
                EMAIL3 = 57;
                EMAIL_LABLEL_3 = 58;
                NOTE = 60;
                WEB_PAGE = 77;
                BIRTHDAY = 74;
                ANNIVERSARY = 64;
            } else if ("TW".equalsIgnoreCase(locale.getCountry())) {
                HEADERS = OutlookConstants.HEADERS_TW;
                ITEM_COUNT = HEADERS.length;
                WORK_POBOX = 50;
                HOME_POBOX = 56;
                OTHER_POBOX = 64;
                EMAIL1 = 75;
                EMAIL_LABLEL_1 = 76;
                EMAIL2 = 78;
                EMAIL_LABLEL_2 = 79;
                EMAIL3 = 81;
                EMAIL_LABLEL_3 = 82;
                NOTE = 68;
                WEB_PAGE = 84;
                BIRTHDAY = 53;
                ANNIVERSARY = 67;
            }
        }
    }

    public void updateBySelected(int[] selectedIndex) {
        // Hands this indexer and the selected column indices to CSVMapUtils.mapSelected.
        CSVMapUtils.mapSelected(this, selectedIndex);
    }

    /**
     * Same type choice as updateByLocaleAndType but without localized headers; the Outlook branch
     * changes only HEADERS and ITEM_COUNT and leaves every index as it is.
     */
    public void updateByType(int csvType) {
        if (csvType == 1) {
            HEADERS = CSVTelvivikUtils.HEADERS;
            CSVTelvivikUtils.updateIndexer(this);
            ITEM_COUNT = HEADERS.length;
        } else {
            HEADERS = OutlookConstants.HEADERS_US;
            ITEM_COUNT = HEADERS.length;
        }


    }
}
