package com.telvivik.filepicker;

/**
 * Receives the path picked in the file dialog: a file, or the folder shown when OK is pressed.
 */
public interface FileSelectCallback {

	public void onFileSelected(String fileName);
}
