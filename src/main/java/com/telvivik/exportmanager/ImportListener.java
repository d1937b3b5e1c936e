/*
 * Callbacks for an import's start (given a length), each entry, and completion.
 */
package com.telvivik.exportmanager;

public interface ImportListener {

    public void onImportStart(int length);

    public void onImportOneEntry();

    public void onImportCompleted();

}
