/*
 * Lets the user map each contact field to one of the CSV column headers passed in through the
 * intent, then returns those choices. onCreate reads the candidate headers and builds eight groups
 * of MapItemModel rows, one group per string-array resource. Each group is wrapped in a
 * MapGroupListAdapter and added to a CompositeListAdapter in a fixed order. Each model starts with
 * an automatic match against the headers, and MapItemView rows let the user change it. On OK,
 * getSelected flattens every model's selection, in the same group order, into one int array
 * returned under EXTRA_SELECTED. Cancel or Back return RESULT_CANCELED with no data.
 */
package com.telvivik.csvcard.map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvivik.exportmanager.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CSVMapActivity extends ListActivity implements View.OnClickListener {
    
    
    private static final String TAG = CSVMapActivity.class.getSimpleName();
    /**
     * Column headers offered as choices in every row. The same array is shared by all models, and
     * every selection is an index into it or -1.
     */
    private String[] mCandidate;
    
    /**
     * One array per field group, each filled by its setup method in onCreate and read back by the
     * matching get...Selected method. Their lengths come from the string-array resources, so
     * resizing any resource shifts every later position in the flattened result.
     */
    private MapItemModel[] mNameModels;
    private MapItemModel[] mBusinessAddressModels;
    private MapItemModel[] mHomeAddressModels;
    private MapItemModel[] mOtherAddressModels;
    private MapItemModel[] mPhoneModels;
    private MapItemModel[] mEmailModels;
    private MapItemModel[] mPOBoxModels;
    private MapItemModel[] mOtherModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_map_layout);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        Intent intent = getIntent();
        // Must be present: every model loops over this array's length when it auto-matches, and
        // getStringArrayExtra gives null when the extra is missing.
        mCandidate = intent.getStringArrayExtra(CSVMapUtils.EXTRA_CANDIDATE);
        CompositeListAdapter adapter = new CompositeListAdapter();
        // These calls add groups in the same order that getSelected concatenates them, Email
        // before POBox included; keep both sequences in step.
        setupNameSelector(adapter);
        setupBusinessAddressSelector(adapter);
        setupHomeAddressSelector(adapter);
        setupOtherAddressSelector(adapter);
        setupPhoneSelector(adapter);
        setupEmailSelector(adapter);
        setupPOBoxSelector(adapter);
        setupOtherSelector(adapter);
        getListView().setAdapter(adapter);
    }
    
    /**
     * Element 0 of the name resource becomes the group header. Unlike the other groups, this one
     * uses the three-argument constructor, so every row here, header included, is marked useful
     * and shows a spinner.
     */
    private void setupNameSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_name_list);
        mNameModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            mNameModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mNameModels);
        parent.addAdapter(adapter);
    }
    
    /**
     * Same pattern as the home, other address, phone, e-mail, PO box and other groups. Element 0
     * is a header with useful false, so it shows only its label while later elements get a
     * spinner. The header model still runs the automatic match, and its selection still lands in
     * the result array.
     */
    private void setupBusinessAddressSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_business_address);
        mBusinessAddressModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mBusinessAddressModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mBusinessAddressModels);
        parent.addAdapter(adapter);
    }
    
    private void setupHomeAddressSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_home_address);
        mHomeAddressModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mHomeAddressModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mHomeAddressModels);
        parent.addAdapter(adapter);
    }
    
    private void setupOtherAddressSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_other_address);
        mOtherAddressModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mOtherAddressModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mOtherAddressModels);
        parent.addAdapter(adapter);
    }
    
    private void setupPhoneSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_phones);
        mPhoneModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mPhoneModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mPhoneModels);
        parent.addAdapter(adapter);
    }
    
    private void setupPOBoxSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_pobox);
        mPOBoxModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mPOBoxModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mPOBoxModels);
        parent.addAdapter(adapter);
    }
    
    private void setupEmailSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_emails);
        mEmailModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mEmailModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mEmailModels);
        parent.addAdapter(adapter);
    }
    
    private void setupOtherSelector(CompositeListAdapter parent) {
        String[] nameLables = getResources().getStringArray(R.array.csv_supported_other);
        mOtherModels = new MapItemModel[nameLables.length];
        for (int i = 0; i < nameLables.length; i++) {
            boolean isHead = (i == 0);
            boolean useful = (i != 0);
            mOtherModels[i] = new MapItemModel(nameLables[i], mCandidate, isHead, useful);
        }
        MapGroupListAdapter adapter = new MapGroupListAdapter(mOtherModels);
        parent.addAdapter(adapter);
    }
    
    @Override
    public void onBackPressed() {
        // Set before calling super, because the default back handling finishes the activity and
        // the result must already be in place.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ok:
                // Its length is the total of all resource array lengths. CSVMapUtils.mapSelected
                // only accepts a length of 64.
                int[] result = getSelected();
                Log.i(TAG, "result selected:" + Arrays.toString(result) + ", length=" + result.length);
                Intent data = new Intent();
                data.putExtra(CSVMapUtils.EXTRA_SELECTED, result);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the flat result by appending each group's selections in turn. Example: with a 6-row
     * name group followed by an 11-row business address group, positions 0 to 5 hold the name
     * selections and 6 to 16 the business address ones, each a candidate index or -1.
     */
    private int[] getSelected() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.addAll(Arrays.asList(getNameSelected()));
        list.addAll(Arrays.asList(getBusinessAddressSelected()));
        list.addAll(Arrays.asList(getHomeAddressSelected()));
        list.addAll(Arrays.asList(getOtherAddressSelected()));
        list.addAll(Arrays.asList(getPhoneSelected()));
        list.addAll(Arrays.asList(getEmailSelected()));
        list.addAll(Arrays.asList(getPOBoxSelected()));
        list.addAll(Arrays.asList(getOtherSelected()));
        // Unboxed into a primitive array because the result extra is an int[].
        int[] selected = new int[list.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = list.get(i);
        }
        return selected;
    }

    /**
     * Each get...Selected method reads the current selection of every model in one group, header
     * rows included, keeping the model order.
     */
    private Integer[] getNameSelected() {
        Integer[] selected = new Integer[mNameModels.length];
        for (int i = 0; i < mNameModels.length; i++) {
            selected[i] = mNameModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getBusinessAddressSelected() {
        Integer[] selected = new Integer[mBusinessAddressModels.length];
        for (int i = 0; i < mBusinessAddressModels.length; i++) {
            selected[i] = mBusinessAddressModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getHomeAddressSelected() {
        Integer[] selected = new Integer[mHomeAddressModels.length];
        for (int i = 0; i < mHomeAddressModels.length; i++) {
            selected[i] = mHomeAddressModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getOtherAddressSelected() {
        Integer[] selected = new Integer[mOtherAddressModels.length];
        for (int i = 0; i < mOtherAddressModels.length; i++) {
            selected[i] = mOtherAddressModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getPOBoxSelected() {
        Integer[] selected = new Integer[mPOBoxModels.length];
        for (int i = 0; i < mPOBoxModels.length; i++) {
            selected[i] = mPOBoxModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getPhoneSelected() {
        Integer[] selected = new Integer[mPhoneModels.length];
        for (int i = 0; i < mPhoneModels.length; i++) {
            selected[i] = mPhoneModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getEmailSelected() {
        Integer[] selected = new Integer[mEmailModels.length];
        for (int i = 0; i < mEmailModels.length; i++) {
            selected[i] = mEmailModels[i].getSelected();
        }
        return selected;
    }
    
    private Integer[] getOtherSelected() {
        Integer[] selected = new Integer[mOtherModels.length];
        for (int i = 0; i < mOtherModels.length; i++) {
            selected[i] = mOtherModels[i].getSelected();
        }
        return selected;
    }

    /**
     * Shows one group as a collapsible block. Collapsed, it reports a single row, the header;
     * expanded, it reports every model. Clicking the header flips mSpread and refreshes the list.
     */
    private class MapGroupListAdapter extends BaseAdapter implements View.OnClickListener {
        
        private MapItemModel[] mItems;
        /**
         * False at start, so every group opens collapsed.
         */
        private boolean mSpread;
        
        MapGroupListAdapter(MapItemModel[] item) {
            mItems = item;
        }

        @Override
        public int getCount() {
            // Only element 0 is reachable while collapsed, which is why the header must be first
            // in each models array.
            return mSpread ? mItems.length : 1;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The list reuses rows, so a fresh MapItemView is made only when none is offered.
                convertView = new MapItemView(CSVMapActivity.this);
            }
            // Reset on every bind because a recycled view may have been a header before; only the
            // header row toggles the group.
            convertView.setOnClickListener(position == 0 ? this : null);
            MapItemView itemView = (MapItemView)convertView;
            itemView.setModel(mItems[position]);
            Log.i(TAG, "**** getView:" + mItems[position].getLabel());
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // notifyDataSetChanged makes the list ask getCount again and redraw the group with
            // either 1 row or all of them.
            mSpread = !mSpread;
            notifyDataSetChanged();
        }
        
    }
}
