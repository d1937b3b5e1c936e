/*
 * Exports the call log as XML on whichever thread calls run, reporting progress through the
 * optional ExportListener. run loads every call through ExportUtils, writes the header, one Call
 * per entry and the closing tag, and before each call checks mState, which setState changes under
 * this object's monitor from another thread. The ending depends on that state and on I/O: a cancel
 * deletes the file, a failed write or close reports onExportFailed, and otherwise
 * onExportCompleted is sent.
 */
package com.telvivik.xmlcard;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.telvivik.exportmanager.CalllogEntry;
import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes the whole call log to an XML file, one Call element per call, on the thread that runs
 * it. The file is deleted when the call log is empty or the export is cancelled.
 */
public class XmlCallsExportProcessor implements Runnable {
    private static final String TAG = "XmlCallsExportProcessor";
    private Context mContext;
    private String mFile;
    private String mCharset;
    private ContentResolver mContentResolver;
    private ExportListener mListener;
    /**
     * Guarded by this object's monitor: written by setState and read by run between calls.
     */
    private int mState = ImportExportConstant.STATE_ACTIVE;

    public XmlCallsExportProcessor(Context context, String file, String charset) {
        mContext = context;
        mFile = file;
        // A null or blank charset falls back to UTF-8.
        mCharset = charset == null || charset.trim().length() == 0
                ? XmlCardParser.DEFAULT_XML_CHARSET : charset;
        mContentResolver = context.getContentResolver();
    }

    public void setExportListener(ExportListener l) {
        mListener = l;
    }

    @Override
    public void run() {
        ArrayList<CalllogEntry> calls = ExportUtils.getCallLogInfoList(mContext, mContentResolver);
        // Only a null list takes this path; the file at mFile is deleted and no start is reported.
        if (calls == null) {
            if (mListener != null) {
                mListener.onExportNoEntry();
            }
            new File(mFile).delete();
            return;
        }
        if (mListener != null) {
            mListener.onExportStart(calls.size());
        }

        Writer writer = null;
        boolean failed = false;
        try {
            // The declared encoding always equals the writer's charset; an unsupported charset
            // name throws an IOException here and the run ends as failed.
            writer = new OutputStreamWriter(new FileOutputStream(mFile), mCharset);
            writer.write("<?xml version=\"1.0\" encoding=\"" + mCharset + "\"?>"
                    + XmlCardParser.INDENT + "<CallLog>" + XmlCardParser.INDENT);
            for (CalllogEntry call : calls) {
                // A pause waits here between calls; a cancel ends the export.
                synchronized (this) {
                    // notifyAll in setState wakes this wait; an interrupt leaves the pause loop,
                    // and writing goes on unless the state is idle.
                    while (mState == ImportExportConstant.STATE_PAUSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // A cancel leaves the loop; the closing tag is still written and the file is
                    // deleted further down.
                    if (mState == ImportExportConstant.STATE_IDLE) {
                        break;
                    }
                }
                writer.write("<Call>" + XmlCardParser.INDENT
                        + element("Name", call.getName())
                        + element("Number", call.getNumber())
                        + element("Type", call.getType())
                        + element("Date", call.getDate())
                        + element("Duration", call.getDuration())
                        + "</Call>" + XmlCardParser.INDENT);
                if (mListener != null) {
                    mListener.onExportOneEntry();
                }
            }
            writer.write("</CallLog>" + XmlCardParser.INDENT);
        } catch (IOException e) {
            Log.w(TAG, "export call log failed", e);
            // A failed write skips the remaining calls and the closing tag; the partial file is
            // kept.
            failed = true;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        // A cancel wins over a failure and sends no listener callback at all.
        if (getState() == ImportExportConstant.STATE_IDLE) {
            new File(mFile).delete();
        } else if (failed && mListener != null) {
            mListener.onExportFailed();
        } else if (mListener != null) {
            mListener.onExportCompleted();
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
            // Shown only on the change into idle, so repeated cancels show a single toast.
            Toast.makeText(mContext, mContext.getString(R.string.cancel_success_message),
                    Toast.LENGTH_LONG).show();
        }
        mState = state;
        // Wakes run if it is waiting in a pause.
        notifyAll();
    }

    /**
     * A null text becomes an empty element, because escape returns "" for null.
     */
    private static String element(String tag, String text) {
        return "<" + tag + ">" + XmlCardComposer.escape(text) + "</" + tag + ">"
                + XmlCardParser.INDENT;
    }
}
