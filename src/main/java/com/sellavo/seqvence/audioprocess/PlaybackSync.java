/*
 * Relays packets from the playback thread to listeners. On each dispatcher tick it drains the
 * engine's queued packets into a reused list and notifies listeners once per packet, keyed by
 * packet type. attach must run before the first tick, since onTick reads the engine it sets.
 */
package com.sellavo.seqvence.audioprocess;

import app.base.Listener;
import app.base.Notifier;
import app.packet.Packet;
import app.scheduler.TickDispatcher;

import java.util.ArrayList;
import java.util.List;

public class PlaybackSync extends Notifier implements TickDispatcher.Callback {

    List<Packet> messages = new ArrayList<>(32);
    AudioEngine engine;

    private void syncMessages() {
        messages.clear();
        engine.drainMessages(messages);
        for (Packet m : messages) {
            notifyListeners(m.type, m, null);
        }
    }

    public void attach(AudioEngine engine) {
        super.setIndex(335282);
        this.engine = engine;
    }

    @Override
    public void removeListener(Listener listener) {
        super.removeListener(listener);
    }

    @Override
    public void addListener(Listener listener) {
        super.addListener(listener);
    }

    @Override
    public void onTick() {
        syncMessages();
    }
}
