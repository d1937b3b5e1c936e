package com.telvivik.csvcard;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.telvivik.exportmanager.CalllogEntry;
import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Writes the call log into one CSV file: a header row, then name, number, type, date and
 * duration of each call. A cancelled export leaves no file.
 */
public class CsvCallsExportProcessor implements Runnable {
    private static final String TAG = "CSVCallsExport";

    private Context mContext;
    private String mFile;
    private String mCharset;
    private char mSeparator;
    private ExportListener mListener;
    private int mState = ImportExportConstant.STATE_ACTIVE;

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
        boolean failed = false;
        try {
            writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(mFile), mCharset),
                    mSeparator, '"', '"', "\r\n");
            writer.writeNext(mContext.getResources().getStringArray(R.array.csv_calllog_header));
            for (CalllogEntry call : calls) {
                // A pause waits here between calls; a cancel ends the export.
                synchronized (this) {
                    while (mState == ImportExportConstant.STATE_PAUSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mState == ImportExportConstant.STATE_IDLE) {
                        break;
                    }
                }
                writer.writeNext(new String[] {call.getName(), call.getNumber(), call.getType(),
                        call.getDate(), call.getDuration()});
                if (mListener != null) {
                    mListener.onExportOneEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (writer != null) {
                // CSVWriter keeps write errors to itself; checkError reports them.
                failed |= writer.checkError();
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (getState() == ImportExportConstant.STATE_IDLE) {
                new File(mFile).delete();
            } else if (failed && mListener != null) {
                mListener.onExportFailed();
            } else if (mListener != null) {
                mListener.onExportCompleted();
            }
        }
    }

    public final synchronized int getState() {
        return mState;
    }

    /**
     * STATE_ACTIVE runs, STATE_PAUSED pauses between calls until the next change, STATE_IDLE
     * cancels.
     */
    public final synchronized void setState(int state) {
        // A Toast needs a thread with a Looper, so a cancel is expected on the UI thread.
        if (state == ImportExportConstant.STATE_IDLE
                && mState != ImportExportConstant.STATE_IDLE) {
            Toast.makeText(mContext, mContext.getString(R.string.cancel_success_message),
                    Toast.LENGTH_LONG).show();
        }
        mState = state;
        notifyAll();
    }
}
