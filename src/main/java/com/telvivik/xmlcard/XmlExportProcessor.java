/*
 * Exports every contact to an XML file when run. It opens the file, sets up an XmlCardComposer
 * over the Contacts _ID query, then writes one entry per call until the composer is past its last
 * row. Progress goes to the optional ExportListener. setState shares this object's monitor with
 * the loop's cancel check and is forwarded to the composer. STATE_IDLE stops the loop before the
 * next entry and deletes the file.
 */
package com.telvivik.xmlcard;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.telvivik.exportmanager.ExportListener;
import com.telvivik.exportmanager.ImportExportConstant;
import com.telvivik.exportmanager.ImportExportService;
import com.telvivik.exportmanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class XmlExportProcessor implements Runnable {

	private final static String TAG = "XmlExportProcessor";
	/**
	 * STATE_IDLE means cancelled. A caller must set another state before run, otherwise the file
	 * is deleted before the first entry is written.
	 */
	private int mState = ImportExportConstant.STATE_IDLE;
	private Context mContext;
	private String mFile;
	private XmlCardComposer mComposer;
	private ContentResolver mContentResolver;
	private ExportListener mListener;
	private String mCharset;

	public XmlExportProcessor(Context context, String file, String charset) {
		mFile = file;
		mContext = context;
		mCharset = charset;
		mContentResolver = context.getContentResolver();
	}

	public void setExportListener(ExportListener l) {
		this.mListener = l;

	}

	@Override
	public void run() {
		runInternal();
	}

	private void runInternal() {
		try {
			// The composer is created before the file is opened, so the finally block terminates
			// it on every return below.
			mComposer = new XmlCardComposer(mContext, mContentResolver, mCharset);
			final Uri uri = ContactsContract.RawContactsEntity.CONTENT_URI;
			FileOutputStream fo = null;

			try {
				fo = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (null != mListener) {
					mListener.onExportFailed();
				}
				return;
			}

			Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

			String select = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			String[] allContactsIdColumn = { ContactsContract.Contacts._ID };
			// With no selection, arguments or sort order, every row of the Contacts table is
			// queried, reading only its _ID column.
			if (!mComposer.init(fo, contactsUri, allContactsIdColumn, select,
					selectionArgs, sortOrder, null)) {
				if (null != mListener) {
					mListener.onExportNoEntry();
				}
				new File(mFile).delete();
				return;
			}

			int total = mComposer.getCount();
			if (total == 0) {
				Log.i("VCardExport", "Contacts is null");

				if (null != mListener) {
					mListener.onExportNoEntry();
				}

				new File(mFile).delete();
				return;
			}

			if (null != mListener) {
				mListener.onExportStart(total);
			}

			// Called with true before the first entry, and again with false once the loop ends,
			// whether the export finished or was cancelled.
			ImportExportService.sendExportedCompleteEvent(mContext, mFile, true);

			while (!mComposer.isAfterLast()) {
				// The state is checked before each entry, under the same monitor that setState
				// uses.
				synchronized (this) {
					if (mState == ImportExportConstant.STATE_IDLE) {
						Log.i(TAG,
								"Cancel request has come. exitting XmlExport operation.");
						new File(mFile).delete();
						break;
					}
				}
				mComposer.createOneEntry();

				if (null != mListener) {
					mListener.onExportOneEntry();
				}
			}

			ImportExportService.sendExportedCompleteEvent(mContext, mFile,
					false);

			// After a cancel, the listener gets neither a completion callback nor a failure
			// callback.
			if (null != mListener && mState != ImportExportConstant.STATE_IDLE) {
				mListener.onExportCompleted();
			}
		} finally {
			if (null != mComposer) {
				mComposer.terminate();
			}
		}
	}

	public final synchronized int getState() {
		return mState;
	}

	public final synchronized void setState(final int state) {
		Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);

		if (mState != state) {
			// Toast needs a thread with a Looper, and it is shown only on a change from another
			// state to STATE_IDLE.
			if (state == ImportExportConstant.STATE_IDLE
					&& mState != ImportExportConstant.STATE_IDLE) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.cancel_success_message),
						Toast.LENGTH_LONG).show();
			}
			mState = state;
		}

		// Forwarded even when the state is unchanged, but only once run has created the composer.
		if (null != mComposer) {
			mComposer.setState(state);
		}
	}

}
