package com.telvivik.vcard;

import java.util.List;
import java.util.Map;

/** Receives what a {@link VCardParser} reads. Entries are the top level vCards of the stream. */
public interface VCardInterpreter {

    public void onVCardStarted();

    public void onVCardEnded();

    public void onEntryStarted();

    public void onEntryEnded();

    /**
     * @param name the property name in upper case, e.g. "TEL"
     * @param params parameter names in upper case mapped to their values; the bare 2.1 types
     *            (as in "TEL;HOME:") are filed under "TYPE"
     * @param values the unescaped value, split at ';' for the structured N, ADR and ORG
     */
    public void onPropertyCreated(String name, Map<String, List<String>> params,
            List<String> values);
}
