/*
 * Shows one mixer channel strip and turns user gestures into ChannelItemListener callbacks. The
 * five-argument constructor inflates one of two layouts and wires the volume seek bar, active
 * switch, solo button and pan knob back to this object. This object acts as every listener and
 * tells the sources apart by view id. The owner pushes values in through setVolume, setPan,
 * setState, setTitle and setIndex. Volume and switch changes made by those setters are not
 * reported back to the listener. Nothing is reported until setListener has been called.
 */
package com.sellavo.seqvence.editors.fragment_mixer_drums;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.channels.ChannelItem;
import com.sellavo.seqvence.editors.view.KnobView;
import com.sellavo.seqvence.editors.view.TextViewDiode;

public class ViewChannelMixer1 extends FrameLayout implements ChannelItem, View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, KnobView.KnobListener {

    /**
     * Solo text colours, read once from resources in initView and picked between by
     * updateStateViews.
     */
    private int activeColor;
    private Switch activeSwitch;
    private TextViewDiode diode;
    private int chanIndex;
    private int chanType;
    private int groupIndex;
    private int index;
    private int inactiveColor;
    private KnobView panKnob;
    private ChannelItemListener listener;
    private int moduleId;

    private Button soloButton;
    /**
     * Bit mask read by updateStateViews; bits 1, 2 and 4 decide the switch state and the solo
     * colour.
     */
    private int state;
    private TextView titleView;
    private SeekBar volumeSeekBar;
    private TextView indexView;

    public ViewChannelMixer1(Context context, int chanType, int moduleId, int groupIndex, int chanIndex) {
        super(context);
        initView(context, chanType, moduleId, groupIndex, chanIndex);
    }

    /**
     * Only the five-argument constructor runs initView; these inflation constructors pass false to
     * Preconditions.check and set up no child views.
     */
    public ViewChannelMixer1(Context context, AttributeSet attrs) {
        super(context, attrs);
        Preconditions.check(false);
    }

    public ViewChannelMixer1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Preconditions.check(false);
    }

    private void initView(Context context, int chanType, int moduleId, int groupIndex, int chanIndex) {
        this.chanType = chanType;
        this.moduleId = moduleId;
        this.groupIndex = groupIndex;
        this.chanIndex = chanIndex;
        
        int layoutResId;
        // chanType 1 selects the channel_mixer1 layout; every other value falls back to the light
        // variant.
        if (this.chanType == 1) {
            layoutResId = R.layout.channel_mixer1;
        } else {
            layoutResId = R.layout.channel_mixer1_light;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as the root attaches the layout's children directly to this
        // FrameLayout, so the findViewById calls below search them.
        inflater.inflate(layoutResId, this);

        titleView = (TextView) findViewById(R.id.textTitle);

        volumeSeekBar = (SeekBar) findViewById(R.id.seekVolume);
        volumeSeekBar.setOnSeekBarChangeListener(this);

        diode = (TextViewDiode) findViewById(R.id.textDiode);

        activeSwitch = (Switch) findViewById(R.id.switchActive);
        // The switch gets both listeners. setChecked from updateStateViews fires only
        // onCheckedChanged, which does nothing. A real tap also fires onClick, and that is where
        // the toggle is reported.
        activeSwitch.setOnCheckedChangeListener(this);
        activeSwitch.setOnClickListener(this);

        soloButton = (Button) findViewById(R.id.btnSolo);
        soloButton.setOnClickListener(this);

        panKnob = (KnobView) findViewById(R.id.knobPan);
        panKnob.setKnobListener(this);

        activeColor = context.getResources().getColor(R.color.color1_500);
        inactiveColor = context.getResources().getColor(R.color.colorPrimaryDark);
    }

    private void updateIndexText() {
        TextView indexView = this.indexView;
        if (indexView != null) {
            // Shown one-based: index 0 displays as 1.
            indexView.setText(Integer.toString(this.index + 1));
        }
    }

    // state is a bit mask; bit 1 checks the switch without highlighting solo
    private void updateStateViews() {
        boolean checked = false;
        int color = inactiveColor;
        // Examples: state 5 checks the switch and leaves solo in the inactive colour; state 4
        // checks it and colours solo active; state 6 or 0 leaves it unchecked and inactive.
        if ((state & 1) != 0) {
            checked = true;
        } else if ((state & 2) == 0 && (state & 4) != 0) {
            color = activeColor;
            checked = true;
        }
        if (this.soloButton != null) {
            this.soloButton.setTextColor(color);
        }
        if (this.activeSwitch != null) {
            activeSwitch.setChecked(checked);
        }

    }

    @Override // KnobView.KnobListener
    public boolean onValueChanged(KnobView knob, double value) {
        // Pan is forwarded narrowed to float; the method returns true whichever knob called it.
        if (knob.getId() == this.panKnob.getId() && listener != null) {
            this.listener.onPanChanged(this, (float) value);
        }
        return true;
    }

    public int getChanIndex() {
        return chanIndex;
    }

    public int getChanType() {
        return chanType;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    @Override // ChannelItem
    public int getIndex() {
        return index;
    }

    @Override // ChannelItem
    public boolean isChannelActivated() {
        return false;
    }

    @Override // ChannelItem
    public boolean isChannelSelected() {
        return false;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getState() {
        return state;
    }

    @Override // View.OnClickListener
    public void onClick(View view) {
        // The solo id is tested first, and with no listener set the click is dropped. By the time
        // onClick runs, the tap has already toggled the switch, so isChecked gives the new state.
        if (view.getId() == this.soloButton.getId() && listener != null) {
            listener.onSoloClick(this);
        } else if (view.getId() == this.activeSwitch.getId() && listener != null) {
            listener.onChannelToggled(this, activeSwitch.isChecked());
        }
    }

    @Override // CompoundButton.OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton btn, boolean checked) {

    }

    @Override // KnobView.KnobListener
    public void onPressed(KnobView knob) {

    }

    @Override // KnobView.KnobListener
    public void onReleased(KnobView knob) {

    }

    @Override // SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar bar, int progress, boolean isUser) {
        // isUser filters out setProgress calls made by setVolume, so only drags reach
        // onVolumeChanged.
        if (bar.getId() == this.volumeSeekBar.getId() && isUser && listener != null) {
            listener.onVolumeChanged(this, progress);
        }
    }

    @Override // SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar bar) {

    }

    @Override // SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar bar) {

    }

    @Override // ChannelItem
    public void setChannelActivated(boolean activated) {

    }

    @Override // ChannelItem
    public void setChannelSelected(boolean selected) {

    }

    public void setIndex(int index) {
        this.index = index;
        updateIndexText();
    }

    public void setListener(ChannelItem.ChannelItemListener listener) {
        this.listener = listener;
    }

    public void setPan(float pan) {
        if (this.panKnob != null) {
            this.panKnob.setValue(pan);
        }
    }

    /**
     * Stores the mask and immediately restyles the switch and solo button from it.
     */
    public void setState(int state) {
        this.state = state;
        this.updateStateViews();
    }

    public void setTitle(String title) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    public void setVolume(int progress) {
        if (this.volumeSeekBar != null) {
            this.volumeSeekBar.setProgress(progress);
        }
    }

}
