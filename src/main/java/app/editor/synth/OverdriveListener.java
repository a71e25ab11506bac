/*
 * Turns the overdrive switch into an engine request for parameter 32 on the owning fragment's
 * track, and stamps the owner's last touch time.
 */
package app.editor.synth;

import android.widget.CompoundButton;

import app.event.FloatEvent;

class OverdriveListener implements CompoundButton.OnCheckedChangeListener {
    final OversampleFragment owner;
        
    OverdriveListener(OversampleFragment owner) {
        this.owner = owner;
    }

    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // On sends 0.8 and off sends 0, and OversampleFragment reads any value of 0.5 or more back
        // as on.
        float value = (isChecked) ? 0.8f : 0f;
        FloatEvent request = new FloatEvent();
        request.flags = 1;
        request.slot = owner.trackIndex;
        request.intValue = 32;
        request.floatValue = value;
        owner.engine.scheduleEvent(request);
        owner.setLastTouchTime(System.currentTimeMillis());
    }
}
