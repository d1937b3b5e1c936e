/*
 * Writes the entries a CSVComposer produces, one at a time, to a CSV file in the chosen charset
 * and separator, as the body of a Runnable. run first initialises the composer. It writes the
 * first entry's names as the header, then each entry's values, and reports start, per-entry
 * progress and the outcome to an optional ExportListener. Other threads pause it with setState or
 * stop it with cancel or STATE_IDLE. The loop checks both under this object's lock before each
 * entry, and a cancel deletes the partial file and suppresses the final callback.
 */
package com.telvivik.csvcard;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Locale;

public class CsvExportProcessor implements Runnable {
    private static final String TAG = "CSVExport";
    
    private boolean mCanceled = false;
    private int mState = ImportExportConstant.STATE_ACTIVE;
    private String mFile;
    private Context mContext;
    private ContentResolver mContentResolver;
    private ExportListener mListener;

    private String mCharset;
    private char mSeparator;
    private int mCsvType;

    private Locale mLocale;

    public CsvExportProcessor(Context context, String filename,
            String charset, int csvType, int separator) {
        mFile = filename;
        mContext = context;
        mContentResolver = context.getContentResolver();
        mCharset = charset;
        mCsvType = csvType;
        // The int option is turned into the separator char by CSVUtils.
        mSeparator = CSVUtils.getCSVSeparator(separator);

        // Captured once here and handed to the composer in run.
        mLocale = context.getResources().getConfiguration().locale;
    }

    public void setExportListener(ExportListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        runInternal();
    }

    private void runInternal() {
    	// If init fails, the listener gets onExportCompleted without onExportStart, and no file is
    	// created.
    	CSVComposer composer = new CSVComposer(mContext, mContentResolver, mLocale, mCsvType);
    	if (!composer.init()) {
    		Log.w(TAG, composer.getErrorReason());
    		if (mListener != null) {
				mListener.onExportCompleted();
			}
    		return;
    	}
    	
        // When the composer has no entries, the file is still created and left empty, with no
        // header.
        boolean headWrited = false;
        
        File file = new File(mFile);
        CSVWriter writer = null;
        boolean failed = false;
        
        if (mListener != null) {
            mListener.onExportStart(composer.getCount());
        }
        
        try {
            OutputStream out = new FileOutputStream(file);
            // Quote and escape are both the double quote, so a value a"b is written as "a""b".
            // Lines end in CRLF.
            writer = new CSVWriter(new OutputStreamWriter(out, mCharset), mSeparator, '"', '"', "\r\n");
            while(!composer.isAfterLast()) {
            	
                // An interrupt while paused ends the wait; if the state is still paused, the next
                // entry is written anyway.
                synchronized(this) {
                    while (mState == ImportExportConstant.STATE_PAUSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mCanceled) {
                        Log.i(TAG, "Cancel request has come. exitting CsvExport operation.");
                        // The return still runs finally, which closes the writer, terminates the
                        // composer and skips the final callback because mCanceled is set.
                        file.delete();
                        return;
                    }
                }
                
                CSVField field = composer.createOneEntry();
                //write header
                if (!headWrited) {
                    // Written only once, from the first entry. Later entries' names are not
                    // compared with it.
                    writer.writeNext(field.getNames());
                    headWrited = true;
                    if (CSVConfig.debugExport()) {
                        Log.i(TAG, "header:" + Arrays.deepToString(field.getNames()));
                    }
                }
                //write data
                writer.writeNext(field.getDatas());
                if (CSVConfig.debugExport()) {
                    Log.i(TAG, "data:" + Arrays.deepToString(field.getDatas()));
                }
                
                if (mListener != null) {
                    mListener.onExportOneEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Failure here and write errors reported by checkError both end in onExportFailed.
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
            // Runs on every path past a successful init, including cancel and failure.
            composer.terminate();

            // After a cancel, neither outcome callback fires, although onExportStart was already
            // sent.
            if (mListener != null && !mCanceled) {
                if (failed) {
                    mListener.onExportFailed();
                } else {
                    mListener.onExportCompleted();
                }
            }
        }
    }

    /**
     * 取消操作
     */
    public final synchronized void cancel() {
        Log.i(TAG, "CsvExport received cancel operation.");
         mCanceled = true;
         Toast.makeText(mContext, mContext.getString(R.string.cancel_success_message), Toast.LENGTH_LONG).show();
    }

    public final synchronized int getState() {
        return mState;
    }

    /**
     * STATE_ACTIVE runs, STATE_PAUSED pauses between entries until the next change, STATE_IDLE
     * cancels once through cancel().
     */
    public final synchronized void setState(int state) {
        Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);
        // This compares against the old mState, so it must come before the assignment below. A
        // repeated IDLE request does not log or show the message again.
        if (state == ImportExportConstant.STATE_IDLE
                && mState != ImportExportConstant.STATE_IDLE) {
            cancel();
        }
        mState = state;
        // Wakes the loop waiting in runInternal so it rereads the state and the cancel flag.
        notifyAll();
    }
}
