package app.instrument;

import android.content.Context;

import app.event.AudioEvent;
import app.sequence.io.SequenceJson;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.EffectState;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a synth preset, the EffectState JSON that the synth screen saves, into one engine slot.
 */
public final class PresetLoader {

    private PresetLoader() {
    }

    /**
     * An unreadable or unparsable file loads nothing. preview travels in the duration field: 1 for
     * a preview, 0 for a real load.
     */
    public static void load(int slot, AudioEngine engine, Context context, String path, boolean preview) {
        byte[] buffer = FileUtils.readBytes(path, context.getAssets());
        if (buffer == null) {
            return;
        }
        try {
            EffectState state = SequenceJson.fromJson(new JSONObject(new String(buffer, "UTF-8")));
            if (state != null) {
                AudioEvent event = new AudioEvent();
                event.slot = slot;
                event.flags = 1;
                event.duration = preview ? 1 : 0;
                event.hasRawData = false;
                event.params = state;
                engine.scheduleEvent(event);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
