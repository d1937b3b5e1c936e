package com.telvivik.csvcard;

public class CSVUtils {

    /**
     * Turns the separator spinner position into the separator: 1 is tab, 0 and any other
     * position comma, as CSVMapUtils.parseHeaders reads the header row.
     */
    public static char getCSVSeparator(int separator) {
        return separator == 1 ? '\t' : ',';
    }
}
