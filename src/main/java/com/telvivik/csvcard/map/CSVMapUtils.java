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

/**
 * Shared constants and helpers for mapping CSV header candidates to contact fields.
 */
public class CSVMapUtils {
    
    public final static String TAG = "CSVMapUtils";
    
    public final static String EXTRA_CANDIDATE = "Candidate";
    public final static String EXTRA_SELECTED = "Selected";

    /**
     * Copies a 64-entry selection from CSVMapActivity into the resolver's field indices. Each
     * value is a candidate index or -1. A selection of any other length leaves the resolver
     * unchanged.
     */
    public static void mapSelected(CsvIndexer resolver, int[] selected) {
        if (64 != selected.length) {
            Log.w(TAG, "mapSelected selected is error! " + selected.length);
            return;
        }

        resolver.DISPLAY_NAME = selected[0];
        resolver.TITLE = selected[1];
        resolver.GIVEN_NAME = selected[2];
        resolver.MIDDLE_NAME = selected[3];
        resolver.FAMILY_NAME = selected[4];
        resolver.SUFFIX = selected[5];

        resolver.COMPANY = selected[6];
        resolver.DEPARTMENT = selected[7];
        resolver.JOB_TITLE = selected[8];

        resolver.WORK_FORMATTED_ADDRESS = selected[9];
        resolver.WORK_STREET = selected[10];
        resolver.WORK_STREET2 = selected[11];
        resolver.WORK_STREET3 = selected[12];
        resolver.WORK_CITY = selected[13];
        resolver.WORK_REGION = selected[14];
        resolver.WORK_PSC = selected[15];
        resolver.WORK_COUNTRY = selected[16];

        resolver.HOME_FORMATTED_ADDRESS = selected[17];
        resolver.HOME_STREET = selected[18];
        resolver.HOME_STREET2 = selected[19];
        resolver.HOME_STREET3 = selected[20];
        resolver.HOME_CITY = selected[21];
        resolver.HOME_REGION = selected[22];
        resolver.HOME_PSC = selected[23];
        resolver.HOME_COUNTRY = selected[24];

        resolver.OTHER_FORMATTED_ADDRESS = selected[25];
        resolver.OTHER_STREET = selected[26];
        resolver.OTHER_STREET2 = selected[27];
        resolver.OTHER_STREET3 = selected[28];
        resolver.OTHER_CITY = selected[29];
        resolver.OTHER_REGION = selected[30];
        resolver.OTHER_PSC = selected[31];
        resolver.OTHER_COUNTRY = selected[32];

        // skip index 33, the group header
        resolver.ASSISTANT_PHONE = selected[34];
        resolver.WORK_FAX = selected[35];
        resolver.WORK_PHONE = selected[36];
        resolver.WORK_PHONE2 = selected[37];
        resolver.CALLBACK = selected[38];
        resolver.CAR_PHONE = selected[39];
        resolver.COMPANY_MAIN_PHONE = selected[40];
        resolver.HOME_FAX = selected[41];
        resolver.HOME_PHONE = selected[42];
        resolver.HOME_PHONE2 = selected[43];
        resolver.ISDN = selected[44];
        resolver.MOBILE = selected[45];
        resolver.OTHER_FAX = selected[46];
        resolver.OTHER_PHONE = selected[47];
        resolver.PAGER = selected[48];
        resolver.PRIMARY_PHONE = selected[49];
        resolver.RADIPHONE = selected[50];
        resolver.TTY_TTD__PHONE = selected[51];
        resolver.TELEX = selected[52];

        // skip index 53
        resolver.EMAIL1 = selected[54];
        resolver.EMAIL2 = selected[55];
        resolver.EMAIL3 = selected[56];

        // skip index 57, the group header
        resolver.WORK_POBOX = selected[58];
        resolver.HOME_POBOX = selected[59];
        resolver.OTHER_POBOX = selected[60];

        // skip index 61
        resolver.NOTE = selected[62];
        resolver.WEB_PAGE = selected[63];
    }

    /**
     * Compares the two ignoring case and all spaces, so " Given Name" matches "givenname". Neither
     * argument may be null.
     */
    public static boolean match(String label, String candidate) {
        return resolveForMatch(label).equals(resolveForMatch(candidate));
    }
    
    /**
     * 去掉前后空格、中间空格、大小写
     */
    private static String resolveForMatch(String raw) {
        return raw.trim().replace(" ", "").toLowerCase();
    }

	/**
	 * Reads only the first record of the file, as the header row. Delimiter 1 means tab and any
	 * other value means comma. Returns null if the file is missing, the charset is unsupported,
	 * reading fails, or the file is empty.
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
		return null;
	}
    
}
