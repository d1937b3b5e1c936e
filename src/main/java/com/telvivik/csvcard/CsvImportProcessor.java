/*
 * Imports a contacts CSV file on the calling thread in two passes over the same file. The first
 * pass feeds each parsed row to a CSVEntryCounter so the total is known. The second pass feeds
 * rows to a CSVEntryConstructor whose handlers are this object (progress callbacks to the
 * ImportListener), an optional logger and a CSVEntryCommitter writing through the ContentResolver.
 * mState is shared with other threads through setState: it must move off STATE_IDLE before run()
 * for the import to go ahead, and setting it back to STATE_IDLE cancels, which is forwarded to the
 * active parser.
 */
package com.telvivik.csvcard;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.ImportListener;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class CsvImportProcessor implements Runnable, CSVEntryHandler {

    private static final String TAG = "CSVImport";

    private Context mContext;
    private ContentResolver mContentResolver;
    private String mFilename;
    private String mCharset;
    private ImportListener mListener;
    /**
     * Set only inside the synchronized block of runInternal; setState forwards state changes to
     * it, and until it is set a cancel only changes mState.
     */
    private CSVParser mParser;
    /**
     * Filled by the first parsing pass and read in onStart, so its count is only meaningful after
     * parseEntryCount has finished.
     */
    private CSVEntryCounter mCounter;
    private Account mAccount;
    private Locale mLocale;
    private int mCsvType;
    private int[] mSelectedIndex;

    private char mSeparator;

    private int mState = ImportExportConstant.STATE_IDLE;

    public CsvImportProcessor(Context context, String filename, String charset, int csvType, int separator, Account account) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mCharset = charset;
        mAccount = account;
        mFilename = filename;
        mCounter = new CSVEntryCounter();
        mLocale = context.getResources().getConfiguration().locale;
        mCsvType = csvType;
        mSeparator = CSVUtils.getCSVSeparator(separator);
    }

    public void setImportListener(ImportListener l) {
        mListener = l;
    }

    public void setSelectedIndex(int[] selected) {
        mSelectedIndex = selected;
    }

    public void onStart() {
        if (mListener != null) {
            // Reports the row total from the first pass, so the listener can size its progress
            // before entries arrive.
            mListener.onImportStart(mCounter.getCount());
        }
    }

    public void onEntryCreated(CSVEntry csvEntry) {
        if (mListener != null) {
            mListener.onImportOneEntry();
        }
    }

    public void onEnd() {
        if (mListener != null) {
            // Completion is reported only while the state is not STATE_IDLE, so a canceled import
            // never calls onImportCompleted.
            if (mState != ImportExportConstant.STATE_IDLE) {
                mListener.onImportCompleted();
            }
        }
    }

    @Override
    public void run() {
        // Counting must finish before the second pass starts, because onStart, reached through the
        // constructor's handlers, reads the counter.
        parseEntryCount();
        runInternal();
    }

    private void parseEntryCount() {
        File file;
        FileInputStream inStream;
        CSVParser parser;

        try {
            file = new File(mFilename);
            inStream = new FileInputStream(file);
            parser = new CSVParser(mSeparator);
            parser.addInterpreter(mCounter);

            parser.parse(inStream, mCharset);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void runInternal() {
        FileInputStream inStream = null;
        try {

            File file = new File(mFilename);
            inStream = new FileInputStream(file);
            CSVEntryHandler logHandler = new LogEntryHandler();
            CSVEntryHandler committer = new CSVEntryCommitter(mContentResolver);
            CSVEntryConstructor constructor = new CSVEntryConstructor(
                    mContext, mLocale, mAccount);
            constructor.setCsvType(mCsvType);
            constructor.setSelectedIndex(mSelectedIndex);
            // Registering this processor routes the constructor's start, per-entry and end
            // callbacks to the ImportListener as progress.
            constructor.addEntryHandler(this);

            if (CSVConfig.debugImport()) {
                constructor.addEntryHandler(logHandler);
            }

            constructor.addEntryHandler(committer);

            CSVParser parser = new CSVParser(mSeparator);
            // Locking the same monitor as setState makes the check and the publication of mParser
            // atomic: a cancel lands either before, ending the run here, or after, and is then
            // forwarded to the parser.
            synchronized (this) {
                // mState starts at STATE_IDLE. setState must be called with another state before
                // run(), or the import returns here without parsing.
                if (mState == ImportExportConstant.STATE_IDLE) {
                    Log.i(TAG,
                            "Cancel request has come. exitting CsvImportPro operation.");
                    return;
                } else {
                    mParser = parser;
                }
            }
            parser.addInterpreter(constructor);
            parser.parse(inStream, mCharset);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (mListener != null) {
                // A missing file still ends the import for a listener that started it, unless the
                // import was already canceled.
                if (mState != ImportExportConstant.STATE_IDLE) {
                    mListener.onImportCompleted();
                }
            }
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class LogEntryHandler implements CSVEntryHandler {

        @Override
        public void onStart() {
            Log.i(TAG, "parse start!");
        }

        @Override
        public void onEntryCreated(CSVEntry contact) {
            Log.i(TAG, "create entry:" + contact);
        }

        @Override
        public void onEnd() {
            Log.i(TAG, "parse end!");
        }

    }

    public final synchronized int getState() {
        return mState;
    }

    public final synchronized void setState(int state) {
        Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);
        // A toast appears only on a change from another state to STATE_IDLE, so repeated cancels
        // stay silent. Toast.makeText needs a thread with a Looper.
        if (mState != state) {
            if (state == ImportExportConstant.STATE_IDLE
                    && mState != ImportExportConstant.STATE_IDLE) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.cancel_success_message),
                        Toast.LENGTH_LONG).show();
            }
            mState = state;
        }

        // The state is forwarded to the parser even when it did not change.
        if (mParser != null) {
            mParser.setState(state);
        }
    }

}
