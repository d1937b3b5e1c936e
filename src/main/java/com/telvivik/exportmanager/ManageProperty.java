package com.telvivik.exportmanager;

/**
 * The choices read from the main screen: import or export, the storage root, the file type and
 * the encoding.
 */
public class ManageProperty {

	private int mEventType;
	private String mFilePath;
	private String mFileType;
	private String mEncoding;

	public int getEventType() {
		return mEventType;
	}

	public void setEventType(int eventType) {
		mEventType = eventType;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getFileType() {
		return mFileType;
	}

	public void setFileType(String fileType) {
		mFileType = fileType;
	}

	public String getEncoding() {
		return mEncoding;
	}

	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}
}
