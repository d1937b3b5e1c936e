/*
 * Joins several list adapters end to end into one list. Counts are summed, and a position is
 * walked through the adapters in the order they were added, subtracting each one's count until it
 * falls inside one. One shared observer is registered on every added adapter and turns any change
 * in a child into a change of the whole list.
 */
package com.telvivik.csvcard.map;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another in one list. A change in any of them is passed on, so
 * a group that folds open or shut redraws the whole list.
 */
public class CompositeListAdapter extends BaseAdapter {

    private List<ListAdapter> mAdapters = new ArrayList<ListAdapter>();

    /**
     * Registered on each child in addAdapter. Its notify call belongs to this composite adapter,
     * so the observers of the whole list redraw.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example: with children of 3 and 5 items, position 4 is not below 3, drops to 1 and
        // becomes item 1 of the second child. A position at or past the total gives null.
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                return adapter.getItem(position);
            }
            position -= adapter.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the combined positions, not the children's own ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                return adapter.getView(position, convertView, parent);
            }
            position -= adapter.getCount();
        }
        return null;
    }
}
