/*
 * A stepper made of minus and plus buttons around a value label. Each click moves the value by
 * one, keeps it between minValue and maxValue, refreshes the label and notifies the listener. The
 * value, bounds and zero label come from styled attributes while the view is built. Code can also
 * set them later without triggering the listener.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class ViewIncrementText extends FrameLayout implements View.OnClickListener {

    public interface ValueChangeListener {
        void onValueChange(ViewIncrementText view, int currentValue);
    }

    protected TextView valueText;

    protected int minValue;
    protected int maxValue;
    protected int currentValue;

    protected ValueChangeListener listener;
    protected String zeroAlias = "0";

    public int getCurrVal () {
        return currentValue;
    }

    protected void updateText(){
        // Zero is shown as zeroAlias. When attribute 3 is absent, initView keeps the default "0".
        if(currentValue == 0){
            valueText.setText(zeroAlias);
        }
        else {
            String newText = String.valueOf(currentValue);
            valueText.setText(newText);
        }
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.btnMinus){
            // Example: with min 0 and current 0, the value becomes -1 and is pulled back to 0. The
            // listener still fires even though the value did not change.
            currentValue--;
            if(currentValue < minValue){
                currentValue = minValue;
            }
            updateText();
            if(listener != null){
                listener.onValueChange(this, currentValue);
            }
        }
        else if(v.getId() == R.id.btnPlus){
            currentValue++;
            // Example: with max 2 and current 2, the value returns to 2 and the listener still
            // fires.
            if(currentValue > maxValue){
                currentValue = maxValue;
            }
            updateText();
            if(listener != null){
                listener.onValueChange(this, currentValue);
            }
        }
    }

    public void setCurrVal(int currentValue) {
        // Neither clamped to min/max nor reported to the listener, so it also suits setup code.
        this.currentValue = currentValue;
        updateText();
    }

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int maxValue) {
        // Changing a bound does not adjust currentValue or the label. The new bound applies on the
        // next click.
        this.maxValue = maxValue;
    }

    public void setMin(int minValue) {
        this.minValue = minValue;
    }

    public void setZeroAlias(String zeroAlias) {
        // The label is not refreshed here, so a current zero shows the new alias only after the
        // next updateText.
        this.zeroAlias = zeroAlias;
    }

    public ViewIncrementText(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ViewIncrementText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ViewIncrementText(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_increment_text, this);

        valueText = (TextView) findViewById(R.id.textValue);

        ImageButton minusBtn = (ImageButton) findViewById(R.id.btnMinus);
        minusBtn.setOnClickListener(this);

        ImageButton plusBtn = (ImageButton) findViewById(R.id.btnPlus);
        plusBtn.setOnClickListener(this);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ViewIncrementText, defStyleAttr, 0);

        // Attribute defaults are current 1, min 0 and max 2. initView never calls updateText, so
        // the label keeps its layout text until setCurrVal or a click.
        this.currentValue = attributes.getInt(2, 1);
        this.minValue = attributes.getInt(1, 0);
        this.maxValue = attributes.getInt(0, 2);

        String alias = attributes.getString(3);
        if(alias != null){
            this.zeroAlias = alias;
        }
        attributes.recycle();
    }
}
