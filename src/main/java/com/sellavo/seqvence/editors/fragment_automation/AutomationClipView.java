/*
 * Inflates a list row with a text label and a delete button, and passes delete taps to a
 * ClipDeleteListener together with the row index stored by setIndex. The index is whatever the
 * caller last assigned, so an adapter that reuses rows must call setIndex on every bind, or the
 * callback reports the position the row had before.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class AutomationClipView extends FrameLayout implements View.OnClickListener
{
    private TextView label;
    private ClipDeleteListener listener;
    private int index;

    public AutomationClipView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_item_automation_clip, this);
        label = (TextView)findViewById(R.id.text1);

        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
    }

    public void setText(String text)
    {
        label.setText(text);
    }

    @Override
    public void onClick(View v) {
        int currentId = v.getId();

        // Only the delete button has this view as its click listener. A tap with no listener set
        // does nothing.
        if (currentId == R.id.btnDelete) {
            if (listener != null) {
                listener.onDelete(index);
            }
        }
    }

    /**
     * 클릭 리스너 설정
     * @param listener 클릭 이벤트 처리 콜백
     */
    public void setListener(ClipDeleteListener listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public interface ClipDeleteListener
    {
        void onDelete(int index);
    }
}
