package com.telvivik.exportmanager;

/**
 * One call log row as the call log exports write it: the texts are already formatted by
 * ExportUtils.
 */
public class CalllogEntry {

	private String mName;
	private String mNumber;
	private String mType;
	private String mDate;
	private String mDuration;

	public CalllogEntry(String name, String number, String type, String date,
			String duration) {
		mName = name;
		mNumber = number;
		mType = type;
		mDate = date;
		mDuration = duration;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getType() {
		return mType;
	}

	public String getDate() {
		return mDate;
	}

	public String getDuration() {
		return mDuration;
	}
}
