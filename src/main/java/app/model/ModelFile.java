/*
 * Parses a manifest file entry's url, hash, size and name, with defaults for absent keys.
 */
package app.model;

import org.json.JSONObject;

/** Downloadable file entry described in the manifest. */
public final class ModelFile {
    public final String url;
    public final String sha256;
    public final long sizeBytes;
    public final String fileName;
    public ModelFile(JSONObject object) {
        url = object.optString("url", "");
        sha256 = object.optString("sha256", "");
        sizeBytes = object.optLong("size_bytes", 0);
        // Without a file_name key, the name is the url's last path segment; for example
        // "a/b/model.onnx" gives "model.onnx", and an empty url gives an empty name.
        fileName = object.optString("file_name", url.substring(url.lastIndexOf('/') + 1));
    }
}
