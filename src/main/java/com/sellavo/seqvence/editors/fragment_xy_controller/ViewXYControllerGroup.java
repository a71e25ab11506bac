/*
 * Pairs one ViewXYController with an X and a Y button inflated from a layout and relays their
 * events, with the group itself attached, to a single GroupListener. Controller value changes are
 * forwarded as they are; the X button asks to choose the parameter for axis 0, the Y button for
 * axis 1. setValue and setLabel push engine values and names back into the views.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import co.seqvence.seqvence2.free.R;

public class ViewXYControllerGroup extends FrameLayout implements ViewXYController.ValueListener, View.OnClickListener {

    public interface GroupListener {
        void onValuesChanged(ViewXYControllerGroup group, float[] value);
        void onChooseParam(ViewXYControllerGroup ctrl, int ndx);
    }

    private ViewXYController controller;

    private Button buttonX;
    private Button buttonY;

    private GroupListener listener;

    public ViewXYControllerGroup(Context context) {
        super(context);
        init(context);

    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_xy_controller_group, this);

        controller = (ViewXYController) findViewById(R.id.viewController);
        controller.setListener(this);

        buttonX = (Button) findViewById(R.id.btnX);
        buttonX.setOnClickListener(this);

        buttonY = (Button) findViewById(R.id.btnY);
        buttonY.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            if (view.getId() == buttonX.getId()) {
                listener.onChooseParam(this, 0);
            } else if (view.getId() == buttonY.getId()) {
                listener.onChooseParam(this, 1);
            }
        }
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    public ViewXYControllerGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewXYControllerGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Axis 0 sets X and any other index sets Y; the controller does not notify its listener for
     * these calls, so they cause no feedback.
     */
    public void setValue(int ndx, float value) {
        if (ndx == 0) {
            controller.setValX(value);
        } else {
            controller.setValY(value);
        }

    }

    /**
     * Same axis rule as setValue; the label gets its axis prefix, as in "X: Freq".
     */
    public void setLabel(int ndx, String label) {
        if (ndx == 0) {
            buttonX.setText(String.format("X: %s", label));
        } else {
            buttonY.setText(String.format("Y: %s", label));
        }
    }

    @Override
    public void onValuesChanged(float[] values) {
        // The array is the controller's shared buffer, passed on unchanged.
        if (listener != null) {
            listener.onValuesChanged(this, values);
        }
    }
}
