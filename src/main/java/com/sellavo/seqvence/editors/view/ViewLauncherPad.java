/*
 * A launcher pad whose layout resource comes from styled attribute index 0. That layout is
 * inflated into the frame, and its padBtn text view is wired for click and long click. Both events
 * pass the stored hint and index unchanged to a single PadListener, so callers can tell pads
 * apart.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class ViewLauncherPad extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    private int hint;
    private int index;
    private PadListener listener;
    private TextView padButton;

    public void setHint (int hint) {
        this.hint = hint;
    }

    public void setIndex (int index) {
        this.index = index;
    }

    public void setInnerColor(int color) {
        padButton.setBackgroundColor(color);
    }

    public void setListener(PadListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        padButton.setText(text);
    }

    public interface PadListener {
        void onPadClick (int hint, int btnIndex);

        void onPadLongClick (int hint, int btnIndex);
    }

    public ViewLauncherPad(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ViewLauncherPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ViewLauncherPad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.ViewLauncherPad,
                defStyleAttr,
                0
        );

        // The attribute must name a layout containing a TextView with id padBtn. -1 is returned
        // when the attribute is absent and is not a valid layout.
        int layoutResId = a.getResourceId(0, -1);
        // The id is copied out before recycle, so inflation does not touch the recycled array.
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layoutResId, this);

        padButton = (TextView) findViewById(R.id.padBtn);
        padButton.setOnClickListener(this);
        padButton.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != this.listener) {
            // padButton is the only view wired to this listener. The check ignores any other view.
            if (v == padButton) {
                listener.onPadClick(this.hint, this.index);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (null != this.listener) {
            if (v == padButton) {
                listener.onPadLongClick(this.hint, this.index);
            }
        }
        // Always returns true, even without a listener, so a long press is consumed and no click
        // follows it.
        return true;
    }
}
