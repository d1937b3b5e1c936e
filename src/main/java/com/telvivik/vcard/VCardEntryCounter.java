/*
 * An interpreter that reacts only to the end of an entry. Once a parse has fed it, getCount holds
 * the number of entries the parser ended; it starts at zero and is never reset.
 */
package com.telvivik.vcard;

import java.util.List;
import java.util.Map;

/** Counts the top level vCards of a stream. */
public class VCardEntryCounter implements VCardInterpreter {
    private int mCount = 0;

    public int getCount() {
        return mCount;
    }

    @Override
    public void onVCardStarted() {
    }

    @Override
    public void onVCardEnded() {
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onEntryEnded() {
        mCount++;
    }

    @Override
    public void onPropertyCreated(String name, Map<String, List<String>> params,
            List<String> values) {
    }
}
