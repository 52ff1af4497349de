/*
 * Reads one mobile export profile from a manifest JSON object, using a default for each missing
 * key.
 */
package app.model;

import org.json.JSONObject;

public final class MobileExport {
    public final String label;
    public final int prunePercent;
    public final int dblockPair;
    public final long checkpointStep;
    public final boolean nnapiPreferred;
    public final ModelFile model;
    public MobileExport(JSONObject object) {
        // The label falls back to the id key, and then to "unknown".
        label = object.optString("label", object.optString("id", "unknown"));
        object.optString("format", "onnx");
        prunePercent = object.optInt("prune_percent", 0);
        dblockPair = object.optInt("dblock_pair", 1);
        checkpointStep = object.optLong("checkpoint_step", 0);
        // NNAPI counts as preferred unless the entry sets it false.
        nnapiPreferred = object.optBoolean("nnapi_preferred", true);
        // A missing model object is replaced by an empty one, so model is never null and its
        // fields take their defaults.
        model = new ModelFile(object.optJSONObject("model") == null ? new JSONObject() : object.optJSONObject("model"));
    }
}
