/*
 * Imports an XML directory file into contacts when run, reading the file twice. The first read
 * counts DirectoryEntry tags for the progress total. The second goes through
 * XmlCardParser.parseInfo, whose events feed an XmlCardEntryConstructor. The constructor has an
 * XmlCardEntryCommiter for the given account and this object added as handlers, and this object
 * turns the handler callbacks into ImportListener progress. setState is forwarded to the parser to
 * pause or cancel it.
 */
package com.telvivik.xmlcard;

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

import org.xmlpull.v1.XmlPullParserException;

public class XmlImportProcessor implements Runnable, XmlCardEntryHandler {
	private final static String TAG = "XmlImportProcessor";
	private int mState = ImportExportConstant.STATE_IDLE;
	/**
	 * Entry count from the first read, passed to onImportStart. It stays 0 if the file could not
	 * be opened.
	 */
	private int mLength = 0;
	private Context mContext;
	private XmlCardParser mParser;
	private ContentResolver mContentResolver;
	private String mInput;
	private ImportListener mListener;
	private Account mAccount;
	/**
	 * Used only when counting entries; parseInfo takes the encoding from the XML declaration.
	 */
	private String mCharset;

	public XmlImportProcessor(Context context, String input, String charset,
			Account account) {
		mContext = context;
		mInput = input;
		mContentResolver = context.getContentResolver();
		mAccount = account;
		mCharset = charset;
	}

	public void setImportListener(ImportListener l) {
		this.mListener = l;
	}

	@Override
	public void onStart() {
		if (null != mListener) {
			mListener.onImportStart(mLength);
		}
	}

	@Override
	public void onEntryCreated(final XmlCardEntry entry) {
		if (null != mListener) {
			mListener.onImportOneEntry();
		}
	}

	@Override
	public void onEnd() {
		// A cancelled import does not report completion.
		if (null != mListener && mState != ImportExportConstant.STATE_IDLE) {
			mListener.onImportCompleted();
		}
	}

	@Override
	public void run() {
		Log.i(TAG, ".... start run");
		runInternal();
	}

	private void runInternal() {
		// A new parser is made for each run, so a state set before run is not forwarded to it, and
		// it starts at STATE_ACTIVE.
		mParser = new XmlCardParser(mContext);
		try {
			// The count consumes and closes this stream, so a second stream is opened for parsing
			// below.
			FileInputStream is = new FileInputStream(new File(mInput));
			mLength = mParser.getParserLength(is, mCharset);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		XmlCardEntryConstructor builder = new XmlCardEntryConstructor(mContext);
		XmlCardEntryCommiter commiter = new XmlCardEntryCommiter(
				mContentResolver, mAccount);
		builder.addHandler(commiter);
		builder.addHandler(this);

		mParser.addInterpreter(builder);
		
		// A caller must set a state other than STATE_IDLE before run, or nothing is parsed.
		if (mState == ImportExportConstant.STATE_IDLE) {
			Log.i(TAG, "STATE_IDLE " + mState);
			return;
		}
		try {
			FileInputStream is = new FileInputStream(new File(mInput));
			mParser.parseInfo(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Ends the job as a finished parse does, so the listener is not left waiting.
			onEnd();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			onEnd();
		}
	}

	public final synchronized int getState() {
		return mState;
	}

	public final synchronized void setState(final int state) {
		Log.i(TAG, "setState: oldState=" + mState + ", newState=" + state);

		if (mState != state) {
			if (state == ImportExportConstant.STATE_IDLE
					&& mState != ImportExportConstant.STATE_IDLE) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.cancel_success_message),
						Toast.LENGTH_LONG).show();
			}

			mState = state;

		}
		
		if (mParser != null) {
			mParser.setState(state);
		}
	}
}
