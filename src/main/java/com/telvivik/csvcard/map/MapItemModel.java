/*
 * Holds one mapping row: a field label, the shared candidate headers, and the chosen candidate
 * index. On construction that index is set to the first header that CSVMapUtils.match accepts, or
 * -1. MapItemView reads the model to draw the row and writes user choices back through select.
 */
package com.telvivik.csvcard.map;

public class MapItemModel {
    
    private String mLabel;
    private String[] mCandidate;
    /**
     * -1 means no column.
     */
    private int mSelected = -1;
    private boolean mIsHead;
    private boolean mUseful;
    
    public MapItemModel(String label, String[] candidate, boolean isHead) {
        this(label, candidate, isHead, true);
    }
    
    /**
     * 创建一个Model
     * @param label   显示在左侧的标签
     * @param candidate 候选项
     */
    public MapItemModel(String label, String[] candidate, boolean isHead, boolean useful) {
        mLabel = label;
        mCandidate = candidate;
        // Must run after mLabel and mCandidate are assigned, since the search reads both.
        mSelected = findMatchedCandidate();
        mIsHead = isHead;
        mUseful = useful;
    }
    
    /**
     * 选中某个候选，-1 表示“无”
     * @param which 在方法中校验参数合理性
     */
    public void select(int which) {
        // Accepts -1 through length minus 1; anything else is ignored and keeps the old value.
        // Example: with 3 headers, select(3) changes nothing, while select(-1) clears the choice.
        if (which < -1 || which >= mCandidate.length) {
            return;
        }
        mSelected = which;
    }
    
    public String getLabel() {
        return mLabel;
    }
    
    public String[] getCandidate() {
        return mCandidate;
    }
    
    public int getSelected() {
        return mSelected;
    }
    
    public boolean isUseful() {
        return mUseful;
    }
    
    public boolean isHead() {
        return mIsHead;
    }

    /**
     * 找到匹配的候选项
     * @return 返回从0开头的索引，或-1
     */
    private int findMatchedCandidate() {
        for (int i = 0; i < mCandidate.length; i++) {
            if (CSVMapUtils.match(mLabel, mCandidate[i])) {
                return i;
            }
        }
        return -1;
    }

}
