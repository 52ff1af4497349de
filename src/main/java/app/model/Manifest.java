/*
 * Parses a JSON manifest into a checkpoint step and name, a network base URL, a tokenizer file
 * entry and a list of profiles. Missing objects become empty JSON objects or defaults, so
 * construction never needs those sections to be present. After parsing, profiles are sorted once;
 * nearestProfile then scans that sorted list to choose the usable profile closest to a requested
 * percentage.
 */
package app.model;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Manifest {
    public final long step;
    public final String name;
    public final String baseUrl;
    public final ModelFile tokenizer;
    public final ArrayList<MobileExport> profiles;

    public Manifest(JSONObject json) {
        json.optString("schema", "");
        json.optLong("generated_unix", 0L);
        JSONObject checkpoint = json.optJSONObject("checkpoint");
        if (checkpoint == null) {
            checkpoint = new JSONObject();
        }
        step = checkpoint.optLong("step", 0L);
        name = checkpoint.optString("name", "unknown");
        checkpoint.optLong("seen_tokens", 0L);
        JSONObject network = json.optJSONObject("network");
        // The same default URL is used when the network object is absent and when it lacks
        // base_url.
        baseUrl = network != null ? network.optString("base_url", "https://models.example/agillm43-mobile-api") : "https://models.example/agillm43-mobile-api";
        JSONObject tokenizerJson = json.optJSONObject("tokenizer");
        // An absent tokenizer object is replaced by an empty one, so tokenizer is never null.
        tokenizer = new ModelFile(tokenizerJson == null ? new JSONObject() : tokenizerJson);
        profiles = new ArrayList<>();
        JSONArray array = json.optJSONArray("profiles");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject profileJson = array.optJSONObject(i);
                if (profileJson != null) {
                    profiles.add(new MobileExport(profileJson));
                }
            }
        }
        // Sorts ascending by the int key that PrunePercentExtractor yields for each profile, which
        // fixes the scan order nearestProfile uses for ties.
        profiles.sort(Comparator.comparingInt(new PrunePercentExtractor()));
    }

    /**
     * Skips profiles whose model URL or file name is blank and returns null if none remain. With
     * usable profiles at 0, 20 and 40 and a target of 30, the differences are 30, 10 and 10; the
     * strict less-than keeps 20, the first one found.
     */
    public final MobileExport nearestProfile(int targetPercent) {
        MobileExport best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (MobileExport profile : profiles) {
            ModelFile model = profile.model;
            if (!model.url.isBlank() && !model.fileName.isBlank()) {
                int diff = Math.abs(profile.prunePercent - targetPercent);
                if (diff < bestDiff) {
                    best = profile;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }
}
