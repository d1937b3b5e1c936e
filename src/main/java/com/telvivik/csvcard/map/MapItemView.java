/*
 * Draws one mapping row: a label, plus a spinner listing "none" followed by the candidate headers,
 * and keeps the bound MapItemModel in step with the spinner. setModel has to come before the
 * spinner reports a selection, because the listener writes to mModel. Spinner positions are offset
 * by one from model indices because of the leading "none" entry.
 */
package com.telvivik.csvcard.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvivik.exportmanager.R;

public class MapItemView extends FrameLayout implements AdapterView.OnItemSelectedListener {
    
    private final static String TAG = MapItemView.class.getSimpleName();

    private MapItemModel mModel;
    private TextView mLabelView;
    private Spinner mCandidateView;
    
    public MapItemView(Context context) {
        this(context, null);
    }
    
    public MapItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added with addView, so the inflated layout becomes this
        // frame's child.
        View child = inflater.inflate(R.layout.csv_map_item_layout, this, false);
        mLabelView = (TextView) child.findViewById(R.id.label);
        mCandidateView = (Spinner) child.findViewById(R.id.candidate);
        mCandidateView.setOnItemSelectedListener(this);
        addView(child);
    }
    
    public void setModel(MapItemModel model) {
        mModel = model;
        updateViews();
        setLabel(mModel.getLabel());
        // Rows that are not useful get no new adapter; their spinner is only hidden by
        // updateViews.
        if (mModel.isUseful()) {  // 考虑无用的仅仅有个标题
            setCandidate(mModel.getCandidate());
        }
    }
    
    private void updateViews() {
        // INVISIBLE rather than GONE keeps the spinner's space, so header labels line up with
        // normal rows.
        mCandidateView.setVisibility(mModel.isUseful() ? VISIBLE : INVISIBLE);
        if (mModel.isHead()) {
            setBackgroundResource(R.drawable.bg_list_item_header);
            int paddingSide = getResources().getDimensionPixelSize(R.dimen.list_item_header_padding_horizontal);
            setPadding(paddingSide, 0, paddingSide, 0);
        } else {
            setBackgroundResource(R.drawable.bg_list_item_normal);
            int paddingSide = getResources().getDimensionPixelSize(R.dimen.list_item_normal_padding_horizontal);
            setPadding(paddingSide, 0, paddingSide, 0);
        }
    }

    private void setLabel(String label) {
        Log.i(TAG, "setLabel:" + label);
        mLabelView.setText(label);
    }
    
    private void setCandidate(String[] candidate) {
        // 在最前面加一个“无”
        String[] candidateDisplayed = new String[candidate.length + 1];
        candidateDisplayed[0] = getContext().getString(R.string.candidate_none);
        System.arraycopy(candidate, 0, candidateDisplayed, 1, candidate.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), 
                android.R.layout.simple_spinner_item, candidateDisplayed);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCandidateView.setAdapter(adapter);
        // A -1 model skips setSelection, so the spinner stays on its default entry. Example: model
        // index 2 becomes spinner position 3.
        if (mModel.getSelected() > -1) {
            Log.i(TAG, "setCandidate " + mLabelView.getText() + ", select: " + mModel.getSelected());
            mCandidateView.setSelection(mModel.getSelected() + 1); // +1 因为第一个是“无”
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // -1 因为第一个是“无”
        int selected = position - 1;
        Log.i(TAG, "** select candidate: " + selected);
        mModel.select(selected);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Losing the selection is treated as choosing none.
        mModel.select(-1);
    }

}
