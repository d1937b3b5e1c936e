package com.telvivik.csvcard;

/**
 * Counts the data rows of a file; the header row is never delivered, so it is not counted.
 */
public class CSVEntryCounter implements CSVInterpreter {
    private int mCount = 0;

    public void onCSVStarted() {
        mCount = 0;
    }

    public void onCSVFieldCreated(CSVField field) {
        mCount++;
    }

    public void onCSVEnded() {
    }

    public int getCount() {
        return mCount;
    }
}
