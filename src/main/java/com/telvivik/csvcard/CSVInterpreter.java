/*
 * Callbacks CSVParser drives: start once, then once per data row, then end.
 */
package com.telvivik.csvcard;

public interface CSVInterpreter {

    void onCSVStarted();

    void onCSVFieldCreated(CSVField field);

    void onCSVEnded();
}
