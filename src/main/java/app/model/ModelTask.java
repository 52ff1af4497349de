/*
 * Runs one of four model-management jobs off the UI thread, picked by route. Route 0 loads the
 * local engine. Route 1 refreshes the manifest and reports network health. Route 2 downloads the
 * tokenizer and the model for the profile nearest the pruning slider. Any other route closes the
 * engine and deletes local model files. The jobs share the activity's engine, activeProfile and
 * manifest fields; downloading or deleting clears the engine and the profile, so the next
 * generation or load reopens the files from disk. Routes 0 to 2 report a failure as status text.
 */
package app.model;

import java.io.File;
import java.util.Locale;

import lat.zqx.agillm43mobile.MainActivity;

import org.json.JSONObject;

public final class ModelTask implements Runnable {
    public final MainActivity activity;
    public final int routeId;
    public ModelTask(MainActivity activity, int routeId) { this.routeId = routeId; this.activity = activity; }
    @Override public void run() {
        switch (routeId) {
            case 0:
                try {
                    Manifest manifest = activity.loadManifest();
                    MobileExport profile = manifest.nearestProfile(activity.pruningSeekBar.getProgress());
                    if (profile == null) throw new IllegalStateException("No mobile model profile is published for this checkpoint");
                    File modelPath = ModelHub.modelFile(activity, profile.model);
                    File tokenizerPath = ModelHub.modelFile(activity, manifest.tokenizer);
                    // Both files must pass their checksums before the current engine is touched,
                    // so a failed check leaves it running.
                    if (!ModelHub.verifyChecksum(modelPath, profile.model) || !ModelHub.verifyChecksum(tokenizerPath, manifest.tokenizer)) throw new IllegalStateException("Local model files are missing or failed integrity checks. Use Download / update local first.");
                    // The old engine is detached from the activity before it is closed, and a
                    // close error is ignored so the new load still goes ahead.
                    OnnxGenerator old = activity.engine; activity.engine = null; if (old != null) try { old.close(); } catch (Throwable ignored) {}
                    int position = activity.acceleratorSpinner.getSelectedItemPosition(); int mode = position == 1 ? 2 : position == 2 ? 3 : 1;
                    activity.engine = new OnnxGenerator(modelPath, tokenizerPath, mode, profile.nnapiPreferred); activity.activeProfile = profile;
                    activity.showStatus("Local model loaded · " + profile.label + " · " + activity.engine.executionProvider + "\nCheckpoint step " + String.format(Locale.US, "%,d", profile.checkpointStep));
                } catch (Throwable t) { activity.showStatus("Local load failed: " + MainActivity.errorMessage(t)); }
                break;
            case 1:
                try {
                    // The timestamp query makes each request URL distinct, so caches do not serve
                    // an older manifest.
                    String json = ModelHub.fetchText(MainActivity.MANIFEST_URL + "?t=" + System.currentTimeMillis());
                    // The fresh manifest is stored on the activity before the health check, so it
                    // is kept even if that check throws.
                    Manifest manifest = new Manifest(new JSONObject(json)); activity.manifest = manifest;
                    FlaggedText health = ModelHub.checkHealth(manifest.baseUrl);
                    MobileExport profile = manifest.nearestProfile(activity.pruningSeekBar.getProgress());
                    String mobile = profile == null ? "No mobile export published yet" : profile.label + " · " + ModelHub.formatSize(profile.model.sizeBytes);
                    activity.showStatus("Latest: step " + String.format(Locale.US, "%,d", manifest.step) + "\n" + manifest.name + "\nNetwork: " + (health.enabled ? "ready" : "not ready") + " · " + health.text + "\nLocal profile: " + mobile + "\nStorage free: " + ModelHub.formatSize(ModelHub.availableBytes(ModelHub.modelDirectory(activity))));
                } catch (Throwable t) { activity.showStatus("Update check failed: " + MainActivity.errorMessage(t)); }
                break;
            case 2:
                try {
                    // The manifest from the last update check is reused; it is fetched and stored
                    // only when none is present.
                    Manifest manifest = activity.manifest; if (manifest == null) { manifest = new Manifest(new JSONObject(ModelHub.fetchText(MainActivity.MANIFEST_URL + "?t=" + System.currentTimeMillis()))); activity.manifest = manifest; }
                    MobileExport profile = manifest.nearestProfile(activity.pruningSeekBar.getProgress());
                    // A missing profile is not treated as an error: the job reports a status and
                    // leaves without downloading.
                    if (profile == null) { activity.showStatus("The APK is ready for local inference, but the current checkpoint has no published mobile export yet. Network-latest mode is live now; local mode will appear automatically when the manifest gains an export."); break; }
                    // Negative sizes count as zero. At least 256 MiB must stay free beyond the two
                    // files; for example, 1 GiB of files needs 1.25 GiB available. When both sizes
                    // are unknown, the check is skipped.
                    long required = Math.max(0, profile.model.sizeBytes) + Math.max(0, manifest.tokenizer.sizeBytes); long available = ModelHub.availableBytes(ModelHub.modelDirectory(activity));
                    if (required > 0 && available < required + 256L * 1024 * 1024) throw new IllegalStateException("Need about " + ModelHub.formatSize(required) + " but only " + ModelHub.formatSize(available) + " is free");
                    DownloadReporter reporter = new DownloadReporter(activity);
                    // The tokenizer is fetched before the model, and both downloads report through
                    // the same reporter.
                    File tokenizerPath = ModelHub.modelFile(activity, manifest.tokenizer); ModelHub.downloadModel(manifest.tokenizer, tokenizerPath, reporter);
                    File modelPath = ModelHub.modelFile(activity, profile.model); ModelHub.downloadModel(profile.model, modelPath, reporter);
                    // The loaded engine was opened from the files just replaced, so it is closed
                    // and the profile is cleared; the next load or generation opens the new files.
                    OnnxGenerator old = activity.engine; activity.engine = null; if (old != null) try { old.close(); } catch (Throwable ignored) {} activity.activeProfile = null;
                    activity.showStatus("Local model updated: " + profile.label + "\nCheckpoint step " + String.format(Locale.US, "%,d", profile.checkpointStep) + "\n" + modelPath.getName() + "\nTokenizer: " + tokenizerPath.getName());
                } catch (Throwable t) { activity.showStatus("Local update failed: " + MainActivity.errorMessage(t)); }
                break;
            default:
                OnnxGenerator old = activity.engine; activity.engine = null; if (old != null) try { old.close(); } catch (Throwable ignored) {}
                // Only plain files directly inside the model directory are counted and deleted.
                // Subdirectories stay, and a null listing deletes nothing.
                int deleted = 0; File[] files = ModelHub.modelDirectory(activity).listFiles(); if (files != null) for (File file : files) if (file.isFile() && file.delete()) deleted++;
                activity.activeProfile = null; activity.showStatus("Deleted " + deleted + " local model file(s). Network mode is unchanged.");
                break;
        }
    }
}
