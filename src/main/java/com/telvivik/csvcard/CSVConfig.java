package com.telvivik.csvcard;

/**
 * Switches for the debug logging of every imported entry and every exported row.
 */
public class CSVConfig {

    public static boolean debugImport() {
        return false;
    }

    public static boolean debugExport() {
        return false;
    }
}
