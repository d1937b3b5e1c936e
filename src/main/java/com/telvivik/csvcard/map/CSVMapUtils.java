/*
 * Helpers for the CSV column mapping screen: the intent extra keys for passing headers in and
 * selections out, a loose string match used for automatic pre-selection, reading a CSV file's
 * header row, and copying a finished selection array into a CsvIndexer. parseHeaders produces
 * candidate headers, match compares a field label with one header, and mapSelected consumes the
 * int array that CSVMapActivity returns.
 */
package com.telvivik.csvcard.map;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.telvivik.csvcard.CsvIndexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class CSVMapUtils {
    
    public final static String TAG = "CSVMapUtils";
    
    /**
     * Key for the String[] of column headers given to CSVMapActivity.
     */
    public final static String EXTRA_CANDIDATE = "Candidate";
    /**
     * Key for the int[] CSVMapActivity returns, one entry per mapping row.
     */
    public final static String EXTRA_SELECTED = "Selected";

    /**
     * Copies a 64-entry selection from CSVMapActivity into the indexer's field indices. Each
     * value is a candidate index or -1. A selection of any other length leaves the indexer
     * unchanged.
     */
    public static void mapSelected(CsvIndexer indexer, int[] selected) {
        // The fixed positions below assume the resource arrays add up to exactly 64 rows in the
        // activity's group order. Any other length would misplace fields, so such an array is
        // rejected with a warning.
        if (64 != selected.length) {
            Log.w(TAG, "mapSelected selected is error! " + selected.length);
            return;
        }

        indexer.DISPLAY_NAME = selected[0];
        indexer.TITLE = selected[1];
        indexer.GIVEN_NAME = selected[2];
        indexer.MIDDLE_NAME = selected[3];
        indexer.FAMILY_NAME = selected[4];
        indexer.SUFFIX = selected[5];

        indexer.COMPANY = selected[6];
        indexer.DEPARTMENT = selected[7];
        indexer.JOB_TITLE = selected[8];

        indexer.WORK_FORMATTED_ADDRESS = selected[9];
        indexer.WORK_STREET = selected[10];
        indexer.WORK_STREET2 = selected[11];
        indexer.WORK_STREET3 = selected[12];
        indexer.WORK_CITY = selected[13];
        indexer.WORK_REGION = selected[14];
        indexer.WORK_PSC = selected[15];
        indexer.WORK_COUNTRY = selected[16];

        indexer.HOME_FORMATTED_ADDRESS = selected[17];
        indexer.HOME_STREET = selected[18];
        indexer.HOME_STREET2 = selected[19];
        indexer.HOME_STREET3 = selected[20];
        indexer.HOME_CITY = selected[21];
        indexer.HOME_REGION = selected[22];
        indexer.HOME_PSC = selected[23];
        indexer.HOME_COUNTRY = selected[24];

        indexer.OTHER_FORMATTED_ADDRESS = selected[25];
        indexer.OTHER_STREET = selected[26];
        indexer.OTHER_STREET2 = selected[27];
        indexer.OTHER_STREET3 = selected[28];
        indexer.OTHER_CITY = selected[29];
        indexer.OTHER_REGION = selected[30];
        indexer.OTHER_PSC = selected[31];
        indexer.OTHER_COUNTRY = selected[32];

        // skip index 33, the group header
        indexer.ASSISTANT_PHONE = selected[34];
        indexer.WORK_FAX = selected[35];
        indexer.WORK_PHONE = selected[36];
        indexer.WORK_PHONE2 = selected[37];
        indexer.CALLBACK = selected[38];
        indexer.CAR_PHONE = selected[39];
        indexer.COMPANY_MAIN_PHONE = selected[40];
        indexer.HOME_FAX = selected[41];
        indexer.HOME_PHONE = selected[42];
        indexer.HOME_PHONE2 = selected[43];
        indexer.ISDN = selected[44];
        indexer.MOBILE = selected[45];
        indexer.OTHER_FAX = selected[46];
        indexer.OTHER_PHONE = selected[47];
        indexer.PAGER = selected[48];
        indexer.PRIMARY_PHONE = selected[49];
        indexer.RADIPHONE = selected[50];
        indexer.TTY_TTD__PHONE = selected[51];
        indexer.TELEX = selected[52];

        // skip index 53
        indexer.EMAIL1 = selected[54];
        indexer.EMAIL2 = selected[55];
        indexer.EMAIL3 = selected[56];

        // skip index 57, the group header
        indexer.WORK_POBOX = selected[58];
        indexer.HOME_POBOX = selected[59];
        indexer.OTHER_POBOX = selected[60];

        // skip index 61
        indexer.NOTE = selected[62];
        indexer.WEB_PAGE = selected[63];
    }

    /**
     * True when both strings are equal after trimming, removing every space and lowercasing.
     * Neither argument may be null. Example: label "Given Name" and header " given name " both
     * become "givenname" and match, while "E-mail" and "Email" do not, since hyphens are kept.
     */
    public static boolean match(String label, String candidate) {
        return resolveForMatch(label).equals(resolveForMatch(candidate));
    }
    
    /**
     * 去掉前后空格、中间空格、大小写
     */
    private static String resolveForMatch(String raw) {
        // replace removes only the space character, so a tab between words stays. toLowerCase uses
        // the default locale.
        return raw.trim().replace(" ", "").toLowerCase();
    }

	/**
	 * Reads only the first record of the file as the header row, decoding it with charSet. A
	 * delimiter of 1 selects tab, and any other value selects comma. Returns null when the file
	 * cannot be opened, the charset is unsupported or reading fails; opencsv's readNext also gives
	 * null for an empty file.
	 */
	public static String[] parseHeaders(String path, String charSet,
			int delimiter) {
		File file = new File(path);
		FileInputStream is = null;
		CSVReader reader = null;
		try {
			String[] headers = null;
			is = new FileInputStream(file);
			char sp = (delimiter == 1) ? '\t' : ',';
			reader = new CSVReader(new InputStreamReader(is, charSet), sp);
			headers = reader.readNext();
			return headers;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "parseHeaders exception:", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "parseHeaders exception:", e);
		} catch (IOException e) {
			Log.e(TAG, "parseHeaders exception:", e);
		} finally {
			// Closing the reader also closes the underlying input stream, which is closed on its
			// own when no reader was made.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after one of the caught exceptions.
		return null;
	}
    
}
