package com.telvivik.exportmanager;

/**
 * Callbacks that report an export's progress back to its caller.
 */
public interface ExportListener {
    public void onExportOneEntry();

    public void onExportNoEntry();

    public void onExportStart(int count);

    public void onExportCompleted();

    /** The file could not be written. */
    public void onExportFailed();

}
