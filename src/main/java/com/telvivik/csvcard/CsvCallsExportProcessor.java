package com.telvivik.csvcard;

import android.content.Context;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import com.telvivik.exportmanager.CalllogEntry;
import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Writes the call log into one CSV file: a header row, then name, number, type, date and
 * duration of each call.
 */
public class CsvCallsExportProcessor implements Runnable {
    private static final String TAG = "CSVCallsExport";

    private Context mContext;
    private String mFile;
    private String mCharset;
    private char mSeparator;
    private ExportListener mListener;

    /**
     * csvType is not used: the call log has one layout.
     */
    public CsvCallsExportProcessor(Context context, String filename, String charset,
            int csvType, int separator) {
        mContext = context;
        mFile = filename;
        mCharset = charset;
        mSeparator = CSVUtils.getCSVSeparator(separator);
    }

    public void setExportListener(ExportListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        ArrayList<CalllogEntry> calls = ExportUtils.getCallLogInfoList(mContext,
                mContext.getContentResolver());
        // null means an empty call log
        if (calls == null) {
            Log.i(TAG, "call log is empty");
            new File(mFile).delete();
            if (mListener != null) {
                mListener.onExportNoEntry();
            }
            return;
        }
        if (mListener != null) {
            mListener.onExportStart(calls.size());
        }

        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(mFile), mCharset),
                    mSeparator, '"', '"', "\r\n");
            writer.writeNext(mContext.getResources().getStringArray(R.array.csv_calllog_header));
            for (CalllogEntry call : calls) {
                writer.writeNext(new String[] {call.getName(), call.getNumber(), call.getType(),
                        call.getDate(), call.getDuration()});
                if (mListener != null) {
                    mListener.onExportOneEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mListener != null) {
                mListener.onExportCompleted();
            }
        }
    }
}
