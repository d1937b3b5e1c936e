package com.telvivik.csvcard;

/**
 * Receives the entries CSVEntryConstructor builds: started once, once per row, then ended once.
 */
public interface CSVEntryHandler {

    void onStart();

    void onEntryCreated(CSVEntry entry);

    void onEnd();
}
