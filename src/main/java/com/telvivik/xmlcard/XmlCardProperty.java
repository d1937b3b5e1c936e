package com.telvivik.xmlcard;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a DirectoryEntry: its tag name and the texts found in it.
 */
public class XmlCardProperty {
    private String mName;
    private List<String> mValues = new ArrayList<String>();

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void addValues(String value) {
        mValues.add(value);
    }

    public List<String> getValues() {
        return mValues;
    }

    @Override
    public String toString() {
        return "name: " + mName + ", values: " + mValues;
    }
}
