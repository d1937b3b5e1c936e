/*
 * Holds one parsed CSV row as two arrays, the header's column names and that row's values, which
 * are kept as passed.
 */
package com.telvivik.csvcard;

public class CSVField {
    private int mIndex; // columnIndex of csv.
    private String[] mNames;
    private String[] mDatas;

    public CSVField(String [] names, String [] datas) {
        mNames = names;
        mDatas = datas;
    }

    public int getColumnIndex() {
        return mIndex;
    }

    public String[] getNames() {
        return mNames;
    }

    public String[] getDatas() {
        return mDatas;
    }

    /**
     * Decides the format only from how many values the row has.
     */
    public boolean isOutlook() {
        return mDatas.length == 92;
    }
}
