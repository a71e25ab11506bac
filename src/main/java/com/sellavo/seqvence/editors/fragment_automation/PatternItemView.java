/*
 * Inflates a list row with two labels, a pattern name and a parameter name, both filled by the
 * caller. Delete taps call PatternDeleteListener.onDelete with the index last passed to setIndex.
 * Nothing here resets that index, so callers that reuse rows must set it again on each bind.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class PatternItemView extends FrameLayout implements View.OnClickListener
{
    private TextView patternNameView;
    private TextView paramNameView;
    private PatternDeleteListener listener;
    /**
     * Position reported on delete. It is 0 until setIndex is called.
     */
    private int index;

    public PatternItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_item_automation_pattern, this);
        patternNameView = (TextView)findViewById(R.id.patternName);
        paramNameView = (TextView)findViewById(R.id.paramName);

        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
    }

    public void setPatternName(String text)
    {
        patternNameView.setText(text);
    }

    public void setParamName(String text)
    {
        paramNameView.setText(text);
    }

    @Override
    public void onClick(View v) {
        int currentId = v.getId();

        if (currentId == R.id.btnDelete) {
            // With no listener registered, the tap does nothing.
            if (listener != null) {
                listener.onDelete(index);
            }
        }
    }

    /**
     * 클릭 리스너 설정
     * @param listener 클릭 이벤트 처리 콜백
     */
    public void setListener(PatternDeleteListener listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public interface PatternDeleteListener
    {
        void onDelete(int index);
    }
}
