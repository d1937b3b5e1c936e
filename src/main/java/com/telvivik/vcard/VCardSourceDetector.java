package com.telvivik.vcard;

import java.util.List;
import java.util.Map;

/**
 * Estimates what a vCard stream holds from the cards themselves: the type is the vCard version
 * of the last VERSION seen, and the charset is the first CHARSET parameter seen.
 */
public class VCardSourceDetector implements VCardInterpreter {
    // 0 = no VERSION seen, else MainActivity's VCARD_VERSION_*: 1 = 2.1, 2 = 3.0
    private int mType = 0;
    private String mCharset;

    public int getEstimatedType() {
        return mType;
    }

    /** @return the first CHARSET parameter value, or null when no property carries one */
    public String getEstimatedCharset() {
        return mCharset;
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
    }

    @Override
    public void onPropertyCreated(String name, Map<String, List<String>> params,
            List<String> values) {
        if ("VERSION".equals(name)) {
            String version = values.get(0);
            if ("2.1".equals(version)) {
                mType = 1;
            } else if ("3.0".equals(version)) {
                mType = 2;
            }
        }
        List<String> charset = params.get("CHARSET");
        if (mCharset == null && charset != null && !charset.isEmpty()) {
            mCharset = charset.get(0);
        }
    }
}
