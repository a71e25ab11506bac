/*
 * A timed item of type 3 that carries an EffectState payload created with each instance.
 */
package app.config;

import com.sellavo.seqvence.audioprocess.EffectState;

public class ValueEvent extends TimedItem {
    public EffectState payload = new EffectState();

    public ValueEvent(int id, long time) {
        super(id, time);
    }

    @Override
    public int getType() {
        return 3;
    }
}
