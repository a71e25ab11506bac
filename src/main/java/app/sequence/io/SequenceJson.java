/*
 * Converts an effect state to and from a JSON object with version, id, type, hint, enabled and
 * params keys. fromJson reads each field from the key toJson wrote it to, so a round trip restores
 * the same fields. Both methods print the stack trace and return null when the JSON library
 * throws.
 */
package app.sequence.io;

import com.sellavo.seqvence.audioprocess.EffectState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SequenceJson {

    // creates json object
    public static JSONObject toJson(EffectState effectState) {
        JSONObject rv = new JSONObject();

        try {
            // version
            rv.put("version", 1);
            rv.put("id", effectState.type);
            rv.put("type", effectState.id);
            rv.put("hint", effectState.channel);
            // enabled flag
            rv.put("enabled", effectState.position);
            // params
            JSONArray ja = new JSONArray();
            // Each float param is widened to double for the array, and fromJson narrows it back to
            // float.
            for (Float v : effectState.floatValues) {
                ja.put((double)v);
            }
            rv.put("params", ja);

        } catch (JSONException e) {
            e.printStackTrace();
            rv = null;
        }

        return rv;
    }

    // creates effect state from json
    public static EffectState fromJson(JSONObject jsonObject) {
        EffectState effectState = new EffectState();

        try {
            // version must be present
            jsonObject.getInt("version");
            // Reading version only for its check means a missing or non-integer value makes the
            // result null.
            effectState.type = jsonObject.getInt("id");
            effectState.id = jsonObject.getInt("type");
            effectState.channel = jsonObject.getInt("hint");
            effectState.position = jsonObject.getInt("enabled");
            JSONArray ja = jsonObject.getJSONArray("params");
            // Params are appended in array order to the new state's float list.
            for (int i = 0; i < ja.length(); i++) {
                effectState.floatValues.add((float)ja.getDouble(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            effectState = null;
        }

        return effectState;
    }
}
