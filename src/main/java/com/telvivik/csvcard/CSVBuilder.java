/*
 * Fills one row of CSV cells from Android contact data rows, laid out by a CsvIndexer chosen from
 * a locale and a CSV type, then pairs those cells with the indexer's headers in a CSVField. Each
 * append method reads a list of ContentValues for one data kind and writes values into the cells
 * whose column index the indexer gives, skipping any column whose index is below zero. All append
 * methods write into the shared mDataLine array and return the builder, so calls chain, and a
 * later write to the same column replaces an earlier one. Cells that no call writes stay null, and
 * build should be called after the appends.
 */
package com.telvivik.csvcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.exportmanager.ConfigMonitor;
import com.telvivik.exportmanager.ExportUtils;

import java.util.List;
import java.util.Locale;

/**
 * Builds one CSV line of contact data.
 */
public class CSVBuilder {
    private static final String TAG = "CSVBuilder";
    /**
     * Type assumed when a row has no type value; these three defaults decide which column group an
     * untyped email, phone or postal row fills.
     */
    public static final int DEFAULT_EMAIL_TYPE = Email.TYPE_OTHER;
    public static final int DEFAULT_PHONE_TYPE = Phone.TYPE_HOME;
    public static final int DEFAULT_POSTAL_TYPE = StructuredPostal.TYPE_HOME;

    /**
     * One cell per header, addressed by the indexer's column constants; every cell starts null and
     * stays null unless an append method writes it.
     */
    private String[] mDataLine;
    /**
     * Supplies the header list and the column index of each field, with a value below zero for a
     * field this layout lacks.
     */
    private CsvIndexer mIndexer = new CsvIndexer();

    /**
     * The indexer must be updated before the array is sized, because the header count depends on
     * the chosen locale and type.
     */
    public CSVBuilder(Locale locale, int csvType) {
        mIndexer.updateByLocaleAndType(locale, csvType);
        Log.i(TAG, "export csv type is " + csvType);
        mDataLine = new String[mIndexer.HEADERS.length];
    }

    /**
     * Writes the name fields of one chosen row into their columns. A null or empty list leaves the
     * cells untouched. A list with only empty, non-primary rows yields an empty ContentValues, so
     * every getAsString below returns null and the name columns are set to null.
     */
    public CSVBuilder appendNameProperties(List<ContentValues> structuredNames) {
        if (structuredNames == null || structuredNames.isEmpty()) {
            return this;
        }
        ContentValues contentValues = getPrimaryContentValueWithStructuredName(structuredNames);
        String familyName = contentValues
                .getAsString(StructuredName.FAMILY_NAME);
        String middleName = contentValues
                .getAsString(StructuredName.MIDDLE_NAME);
        String givenName = contentValues
                .getAsString(StructuredName.GIVEN_NAME);
        String prefixName = contentValues
                .getAsString(StructuredName.PREFIX);
        String suffixName = contentValues
                .getAsString(StructuredName.SUFFIX);
        String displayName = contentValues.getAsString(StructuredName.DISPLAY_NAME);

        // The name prefix goes into the TITLE column, not the job title, which appendOrganizations
        // writes to JOB_TITLE.
        if (mIndexer.TITLE > -1) {
            mDataLine[mIndexer.TITLE] = prefixName;
        }
        if (mIndexer.GIVEN_NAME > -1) {
            mDataLine[mIndexer.GIVEN_NAME] = givenName;
        }
        if (mIndexer.MIDDLE_NAME > -1) {
            mDataLine[mIndexer.MIDDLE_NAME] = middleName;
        }
        if (mIndexer.FAMILY_NAME > -1) {
            mDataLine[mIndexer.FAMILY_NAME] = familyName;
        }
        if (mIndexer.SUFFIX > -1) {
            mDataLine[mIndexer.SUFFIX] = suffixName;
        }
        if (mIndexer.DISPLAY_NAME > -1) {
            mDataLine[mIndexer.DISPLAY_NAME] = displayName;
        }
        return this;
    }

    /**
     * True when any of nine name fields holds text. The three phonetic fields count here even
     * though appendNameProperties never writes them, so a row with only a phonetic given name
     * still qualifies as a name row.
     */
    private boolean containsNonEmptyName(ContentValues values) {
        final String familyName = values.getAsString(StructuredName.FAMILY_NAME);
        final String middleName = values.getAsString(StructuredName.MIDDLE_NAME);
        final String givenName = values.getAsString(StructuredName.GIVEN_NAME);
        final String prefixName = values.getAsString(StructuredName.PREFIX);
        final String suffixName = values.getAsString(StructuredName.SUFFIX);
        final String phoneticFamilyName = values.getAsString(StructuredName.PHONETIC_FAMILY_NAME);
        final String phoneticMiddleName = values.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);
        final String phoneticGivenName = values.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
        final String displayName = values.getAsString(StructuredName.DISPLAY_NAME);
        return !TextUtils.isEmpty(familyName) || !TextUtils.isEmpty(middleName)
                || !TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(prefixName)
                || !TextUtils.isEmpty(suffixName) || !TextUtils.isEmpty(phoneticFamilyName)
                || !TextUtils.isEmpty(phoneticMiddleName) || !TextUtils.isEmpty(phoneticGivenName)
                || !TextUtils.isEmpty(displayName);
    }

    /**
     * Chooses the name row in this order: the first super-primary row, else the first primary row
     * with a non-empty name, else the first row with a non-empty name, else an empty
     * ContentValues. Example: rows [A primary with no names, B with a given name, C super-primary]
     * give C; without C, A fails the name check, B becomes the fallback, and B is returned.
     */
    private ContentValues getPrimaryContentValueWithStructuredName(List<ContentValues> list) {
        ContentValues primary = null;
        ContentValues subprimary = null;
        for (ContentValues contentValues : list) {
            if (contentValues == null) {
                continue;
            }
            // A super-primary row wins at once even when all its names are empty, and the break
            // ends the scan so later rows are never examined.
            final Integer isSuperPrimary = contentValues.getAsInteger(Data.IS_SUPER_PRIMARY);
            if (isSuperPrimary != null && isSuperPrimary > 0) {
                primary = contentValues;
                break;
            } else if (primary == null) {
                final Integer isPrimary = contentValues.getAsInteger(Data.IS_PRIMARY);
                if (isPrimary != null && isPrimary > 0 && containsNonEmptyName(contentValues)) {
                    primary = contentValues;
                } else if (subprimary == null && containsNonEmptyName(contentValues)) {
                    subprimary = contentValues;
                }
            }
        }
        // A non-null result is always returned, so the caller can read fields without a null
        // check.
        if (primary == null) {
            if (subprimary != null) {
                primary = subprimary;
            } else {
                primary = new ContentValues();
            }
        }
        return primary;
    }

    /**
     * Home and work numbers get two columns each. The first goes to the main column and any later
     * one to the second column, so a third number overwrites the second. Other types keep only the
     * last number, and types with no case (such as TYPE_MAIN) are dropped. Null list elements are
     * not skipped here, unlike in appendPostals.
     */
    public CSVBuilder appendPhones(List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        boolean homeExist = false;
        boolean workExist = false;
        for (ContentValues contentValues : contentValuesList) {
            Integer typeInteger = contentValues.getAsInteger(Phone.TYPE);
            String phoneNumber = contentValues.getAsString(Phone.NUMBER);
            if (phoneNumber != null) {
                phoneNumber = phoneNumber.trim();
            }
            // Blank or whitespace-only numbers are skipped before the type is read, so they never
            // take the first home or work slot.
            if (TextUtils.isEmpty(phoneNumber)) {
                continue;
            }

            // When the config says not to use the SIP numbering plan, separators are stripped; for
            // example "(555) 123-4567" becomes "5551234567".
            if (!ConfigMonitor.getInstance().useSipNumberingPlan()) {
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            }

            // A row without a type is treated as TYPE_HOME and so fills a home column.
            int phoneType = typeInteger != null ? typeInteger : DEFAULT_PHONE_TYPE;

            switch (phoneType) {
                case Phone.TYPE_MOBILE:
                    if (mIndexer.MOBILE > -1) {
                        mDataLine[mIndexer.MOBILE] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_HOME:
                    if (homeExist) {
                        if (mIndexer.HOME_PHONE2 > -1) {
                            mDataLine[mIndexer.HOME_PHONE2] = phoneNumber;
                        }
                    } else {
                        // The flag is set even when the layout has no HOME_PHONE column, so a
                        // second home number still goes to HOME_PHONE2 in that case.
                        homeExist = true;
                        if (mIndexer.HOME_PHONE > -1) {
                            mDataLine[mIndexer.HOME_PHONE] = phoneNumber;
                        }
                    }
                    break;
                case Phone.TYPE_WORK:
                    if (workExist) {
                        if (mIndexer.WORK_PHONE2 > -1) {
                            mDataLine[mIndexer.WORK_PHONE2] = phoneNumber;
                        }
                    } else {
                        // Same pattern as home: the first work number marks the slot as used
                        // whether or not WORK_PHONE exists.
                        workExist = true;
                        if (mIndexer.WORK_PHONE > -1) {
                            mDataLine[mIndexer.WORK_PHONE] = phoneNumber;
                        }
                    }
                    break;
                case Phone.TYPE_FAX_WORK:
                    if (mIndexer.WORK_FAX > -1) {
                        mDataLine[mIndexer.WORK_FAX] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_FAX_HOME:
                    if (mIndexer.HOME_FAX > -1) {
                        mDataLine[mIndexer.HOME_FAX] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_PAGER:
                    if (mIndexer.PAGER > -1) {
                        mDataLine[mIndexer.PAGER] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_OTHER:
                    if (mIndexer.OTHER_PHONE > -1) {
                        mDataLine[mIndexer.OTHER_PHONE] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_CALLBACK:
                    if (mIndexer.CALLBACK > -1) {
                        mDataLine[mIndexer.CALLBACK] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_CAR:
                    if (mIndexer.CAR_PHONE > -1) {
                        mDataLine[mIndexer.CAR_PHONE] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_COMPANY_MAIN:
                    if (mIndexer.COMPANY_MAIN_PHONE > -1) {
                        mDataLine[mIndexer.COMPANY_MAIN_PHONE] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_ISDN:
                    if (mIndexer.ISDN > -1) {
                        mDataLine[mIndexer.ISDN] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_OTHER_FAX:
                    if (mIndexer.OTHER_FAX > -1) {
                        mDataLine[mIndexer.OTHER_FAX] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_RADIO:
                    if (mIndexer.RADIPHONE > -1) {
                        mDataLine[mIndexer.RADIPHONE] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_TELEX:
                    if (mIndexer.TELEX > -1) {
                        mDataLine[mIndexer.TELEX] = phoneNumber;
                    }
                    break;
                case Phone.TYPE_TTY_TDD:
                    if (mIndexer.TTY_TTD__PHONE > -1) {
                        mDataLine[mIndexer.TTY_TTD__PHONE] = phoneNumber;
                    }
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    /**
     * The column order differs from the type order: TYPE_WORK fills EMAIL1, TYPE_HOME fills EMAIL2,
     * and TYPE_OTHER (also the default) fills EMAIL3. Other types are dropped. A repeat of the same
     * type overwrites both the address and the label.
     */
    public CSVBuilder appendEmails(List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        // Null list elements are not skipped, and rows whose trimmed address is empty are ignored
        // entirely, so they clear neither the address nor the label.
        for (ContentValues contentValues : contentValuesList) {
            String emailAddress = contentValues
                    .getAsString(Email.ADDRESS);
            if (emailAddress != null) {
                emailAddress = emailAddress.trim();
            }
            if (TextUtils.isEmpty(emailAddress)) {
                continue;
            }
            Integer typeInteger = contentValues.getAsInteger(Email.TYPE);
            int emailType = typeInteger != null ? typeInteger : DEFAULT_EMAIL_TYPE;
            // The label is written alongside the address even when null, so a later address of the
            // same type with no label clears a label set earlier.
            String emailLabel = contentValues.getAsString(Email.LABEL);
            switch (emailType) {
                case Email.TYPE_HOME:
                    if (mIndexer.EMAIL2 > -1) {
                        mDataLine[mIndexer.EMAIL2] = emailAddress;
                    }
                    if (mIndexer.EMAIL_LABLEL_2 > -1) {
                        mDataLine[mIndexer.EMAIL_LABLEL_2] = emailLabel;
                    }
                    break;
                case Email.TYPE_WORK:
                    if (mIndexer.EMAIL1 > -1) {
                        mDataLine[mIndexer.EMAIL1] = emailAddress;
                    }
                    if (mIndexer.EMAIL_LABLEL_1 > -1) {
                        mDataLine[mIndexer.EMAIL_LABLEL_1] = emailLabel;
                    }
                    break;
                case Email.TYPE_OTHER:
                    if (mIndexer.EMAIL3 > -1) {
                        mDataLine[mIndexer.EMAIL3] = emailAddress;
                    }
                    if (mIndexer.EMAIL_LABLEL_3 > -1) {
                        mDataLine[mIndexer.EMAIL_LABLEL_3] = emailLabel;
                    }
                    break;
            }

        }
        return this;
    }

    /**
     * Addresses are not checked for emptiness. A later address of the same type overwrites every
     * field of that group, and null fields become null cells. Types other than home, work and
     * other are dropped.
     */
    public CSVBuilder appendPostals(List<ContentValues> contentValuesList) {
        if (contentValuesList == null || contentValuesList.isEmpty()) {
            return this;
        }
        // Each non-null row is trimmed field by field, then its type picks one of three column
        // groups.
        for (ContentValues contentValues : contentValuesList) {
            if (contentValues == null) {
                continue;
            }
            Integer typeInteger = contentValues.getAsInteger(StructuredPostal.TYPE);
            // An untyped address counts as a home address.
            int addressType = typeInteger != null ? typeInteger : DEFAULT_POSTAL_TYPE;

            String pobox = contentValues.getAsString(StructuredPostal.POBOX);
            if (pobox != null) {
                pobox = pobox.trim();
            }
            String street = contentValues.getAsString(StructuredPostal.STREET);
            if (street != null) {
                street = street.trim();
            }
            String city = contentValues.getAsString(StructuredPostal.CITY);
            if (city != null) {
                city = city.trim();
            }
            String region = contentValues.getAsString(StructuredPostal.REGION);
            if (region != null) {
                region = region.trim();
            }
            String postal = contentValues.getAsString(StructuredPostal.POSTCODE);
            if (postal != null) {
                postal = postal.trim();
            }
            String country = contentValues.getAsString(StructuredPostal.COUNTRY);
            if (country != null) {
                country = country.trim();
            }

            switch (addressType) {
                case StructuredPostal.TYPE_HOME:
                    if (mIndexer.HOME_POBOX > -1) {
                        mDataLine[mIndexer.HOME_POBOX] = pobox;
                    }
                    if (mIndexer.HOME_STREET > -1) {
                        mDataLine[mIndexer.HOME_STREET] = street;
                    }
                    if (mIndexer.HOME_CITY > -1) {
                        mDataLine[mIndexer.HOME_CITY] = city;
                    }
                    if (mIndexer.HOME_REGION > -1) {
                        mDataLine[mIndexer.HOME_REGION] = region;
                    }
                    if (mIndexer.HOME_PSC > -1) {
                        mDataLine[mIndexer.HOME_PSC] = postal;
                    }
                    if (mIndexer.HOME_COUNTRY > -1) {
                        mDataLine[mIndexer.HOME_COUNTRY] = country;
                    }
                    break;
                case StructuredPostal.TYPE_WORK:
                    if (mIndexer.WORK_POBOX > -1) {
                        mDataLine[mIndexer.WORK_POBOX] = pobox;
                    }
                    if (mIndexer.WORK_STREET > -1) {
                        mDataLine[mIndexer.WORK_STREET] = street;
                    }
                    if (mIndexer.WORK_CITY > -1) {
                        mDataLine[mIndexer.WORK_CITY] = city;
                    }
                    if (mIndexer.WORK_REGION > -1) {
                        mDataLine[mIndexer.WORK_REGION] = region;
                    }
                    if (mIndexer.WORK_PSC > -1) {
                        mDataLine[mIndexer.WORK_PSC] = postal;
                    }
                    if (mIndexer.WORK_COUNTRY > -1) {
                        mDataLine[mIndexer.WORK_COUNTRY] = country;
                    }
                    break;
                case StructuredPostal.TYPE_OTHER:
                    if (mIndexer.OTHER_POBOX > -1) {
                        mDataLine[mIndexer.OTHER_POBOX] = pobox;
                    }
                    if (mIndexer.OTHER_STREET > -1) {
                        mDataLine[mIndexer.OTHER_STREET] = street;
                    }
                    if (mIndexer.OTHER_CITY > -1) {
                        mDataLine[mIndexer.OTHER_CITY] = city;
                    }
                    if (mIndexer.OTHER_REGION > -1) {
                        mDataLine[mIndexer.OTHER_REGION] = region;
                    }
                    if (mIndexer.OTHER_PSC > -1) {
                        mDataLine[mIndexer.OTHER_PSC] = postal;
                    }
                    if (mIndexer.OTHER_COUNTRY > -1) {
                        mDataLine[mIndexer.OTHER_COUNTRY] = country;
                    }
                    break;
            }
        }
        return this;
    }

    /**
     * Every row overwrites the company, department and job title columns, so the last row in the
     * list wins, including its null fields; there is no emptiness check, and null list elements
     * are not skipped.
     */
    public CSVBuilder appendOrganizations(List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        for (ContentValues contentValues : contentValuesList) {
            String company = contentValues.getAsString(Organization.COMPANY);
            if (company != null) {
                company = company.trim();
            }
            String department = contentValues.getAsString(Organization.DEPARTMENT);
            if (department != null) {
                department = department.trim();
            }
            String title = contentValues.getAsString(Organization.TITLE);
            if (title != null) {
                title = title.trim();
            }
            // A null company from the last row replaces a company written from an earlier row.
            if (mIndexer.COMPANY > -1) {
                mDataLine[mIndexer.COMPANY] = company;
            }
            if (mIndexer.DEPARTMENT > -1) {
                mDataLine[mIndexer.DEPARTMENT] = department;
            }
            if (mIndexer.JOB_TITLE > -1) {
                mDataLine[mIndexer.JOB_TITLE] = title;
            }
        }
        return this;
    }

    /**
     * Only one web page column exists, so each row overwrites it and the last URL in the list is
     * kept, even when that URL is null.
     */
    public CSVBuilder appendWebsites(List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        for (ContentValues contentValues : contentValuesList) {
            String text = contentValues.getAsString(Website.URL);
            if (text != null) {
                text = text.trim();
            }
            if (mIndexer.WEB_PAGE > -1) {
                mDataLine[mIndexer.WEB_PAGE] = text;
            }
        }
        return this;
    }

    /**
     * Joins every non-empty note with a newline into one NOTE cell. Notes are not trimmed, so a
     * note of spaces is kept. Example: notes ["call back", null, "vip"] give "call back\nvip".
     */
    public CSVBuilder appendNotes(List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (ContentValues contentValues : contentValuesList) {
            String noteStr = contentValues.getAsString(Note.NOTE);
            if (noteStr == null) {
                noteStr = "";
            }
            // Skipping empty notes before the separator logic means no blank lines or leading
            // newline appear in the result.
            if (noteStr.length() > 0) {
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append('\n');
                }
                stringBuilder.append(noteStr);
            }
        }
        String result = stringBuilder.toString();
        // The cell is written even when no note had text, so a list with only empty notes sets
        // NOTE to an empty string instead of leaving it null.
        if (mIndexer.NOTE > -1) {
            mDataLine[mIndexer.NOTE] = result;
        }
        return this;
    }

    /**
     * Looks up a name for each group membership row and writes the names as one comma-joined GROUP
     * cell. Example: names "Family" and "Work" build "Family,Work," and, after the last character
     * is cut, "Family,Work". If no name is found, the GROUP cell is left unchanged.
     */
    public CSVBuilder appendGroups(ContentResolver cr, List<ContentValues> contentValuesList) {
        if (contentValuesList == null) {
            return this;
        }
        StringBuilder groupsNameStringBuilder = new StringBuilder();
        for (ContentValues contentValues : contentValuesList) {

            // The group row id is read as a string and trimmed, so rows with a missing or blank id
            // are passed over without a lookup.
            String text = contentValues.getAsString(GroupMembership.GROUP_ROW_ID);
            if (text != null) {
                text = text.trim();
            }
            if (!TextUtils.isEmpty(text)) {
                // The group row id is passed to ExportUtils.getGroupsName. Rows for which it
                // returns nothing are left out of the list.
                String groupsName = ExportUtils.getGroupsName(cr, text);
                if (!TextUtils.isEmpty(groupsName)) {
                    groupsNameStringBuilder.append(groupsName + ",");
                }
            }
        }
        // The check also guards the substring below, which would fail with a negative end index on
        // an empty builder.
        if (!TextUtils.isEmpty(groupsNameStringBuilder)) {
            // drop the trailing separator
            String groupsNameStr = groupsNameStringBuilder.substring(0, groupsNameStringBuilder
                    .length() - 1);
            if (mIndexer.GROUP > -1) {
                // Trimming after the cut removes spaces at the ends of the first and last names
                // only; spaces next to inner commas stay.
                mDataLine[mIndexer.GROUP] = groupsNameStr.trim();
            }
        }

        return this;
    }

    /**
     * Reads a value stored under the key "RingToneName" in each row; blank values are skipped, and
     * the last non-blank one is kept in the RING column.
     */
    public CSVBuilder appendRingTone(List<ContentValues> contentValuesList) {
        if (contentValuesList == null || contentValuesList.isEmpty()) {
            return this;
        }
        for (ContentValues contentValues : contentValuesList) {
            String ringTone = contentValues.getAsString("RingToneName");
            if (ringTone != null) {
                ringTone = ringTone.trim();
            }
            if (TextUtils.isEmpty(ringTone)) {
                continue;
            }
            if (mIndexer.RING > -1) {
                mDataLine[mIndexer.RING] = ringTone;
            }
        }
        return this;
    }


    /**
     * Pairs the indexer's headers with the current cell array; any cell not written by an earlier
     * append is null at this point.
     */
    public CSVField build() {
        return new CSVField(mIndexer.HEADERS, mDataLine);
    }
}
