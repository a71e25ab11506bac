/*
 * Combines a SeekBar and a TextView, inflated from a layout, into one widget. Only drags by the
 * user reach the single ProgressListener. Every constructor calls initView, which must finish
 * before getMax, setProgress or setText, since those use the inflated children. The bar maximum is
 * read once from styled attributes while the view is built.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class SeekBarEx extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    public interface ProgressListener {
        void onProgress(SeekBarEx bar, int progress);
    }

    private SeekBar seekBar;
    private TextView textView;
    private SeekBarEx.ProgressListener listener;

    public int getMax(){
        return seekBar.getMax();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress also triggers this callback, with fromUser false, so this check stops values
        // set from code from being sent back to the listener.
        if (fromUser && listener != null) {
            listener.onProgress(this, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Holds one listener; a later call replaces it, and null turns forwarding off.
     */
    public void setListener(SeekBarEx.ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public SeekBarEx(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SeekBarEx(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SeekBarEx(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_ex, this);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The inner bar does not save or restore its own progress, so restored progress comes only
        // from setProgress. Several SeekBarEx views in one hierarchy share the child id
        // R.id.seekBar, and their saved states would otherwise overwrite each other.
        seekBar.setSaveEnabled(false);

        // listen for progress changes
        seekBar.setOnSeekBarChangeListener(this);

        textView = (TextView) findViewById(R.id.textView);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SeekBarEx, defStyleAttr, 0);
        // Index 0 of R.styleable.SeekBarEx sets the bar maximum, which is 100 when the
        // attribute is absent.
        int max = styledAttributes.getInt(0, 100);
        // The maximum is copied into max before recycle, because the TypedArray must not be read
        // after it is recycled.
        styledAttributes.recycle();
        seekBar.setMax(max);
    }
}
