/*
 * Background job that answers a prompt with either a local ONNX model or the remote service,
 * chosen by the inference mode spinner. Position 2 goes straight to the network. Other positions
 * try the local engine first, lazily building one from checksum-verified files and storing it with
 * its profile on the activity for later runs. Position 1 insists on local and turns a load failure
 * or missing files into an error, while remaining positions fall back to the network. Results
 * reach the UI through ResultUpdater, and any throwable ends as a status message.
 */
package app.model;

import java.io.File;
import java.util.Locale;

import lat.zqx.agillm43mobile.MainActivity;

public final class GenerateTask implements Runnable {
    public final MainActivity activity;
    public final String prompt;
    public final int maxTokens;
    public GenerateTask(MainActivity activity, String prompt, int maxTokens) { this.activity = activity; this.prompt = prompt; this.maxTokens = maxTokens; }
    @Override public void run() {
        try {
            int mode = activity.inferenceModeSpinner.getSelectedItemPosition();
            if (mode != 2) {
                OnnxGenerator generator = activity.engine; MobileExport profile = activity.activeProfile;
                // Accelerator spinner position 1 maps to generator mode 2, position 2 to mode 3,
                // and any other position to mode 1. A load error is swallowed unless local-only
                // mode is selected, so the code below can fall through to the network.
                if (generator == null) try { Manifest manifest = activity.loadManifest(); profile = manifest.nearestProfile(activity.pruningSeekBar.getProgress()); if (profile != null) { File modelPath = ModelHub.modelFile(activity, profile.model); File tokenizerPath = ModelHub.modelFile(activity, manifest.tokenizer); if (ModelHub.verifyChecksum(modelPath, profile.model) && ModelHub.verifyChecksum(tokenizerPath, manifest.tokenizer)) { int position = activity.acceleratorSpinner.getSelectedItemPosition(); generator = new OnnxGenerator(modelPath, tokenizerPath, position == 1 ? 2 : position == 2 ? 3 : 1, profile.nnapiPreferred); activity.engine = generator; activity.activeProfile = profile; } } } catch (Throwable t) { if (mode == 1) throw t; }
                if (generator != null) {
                    Candidate local = generator.generate(prompt, maxTokens);
                    String label = profile == null ? "local" : profile.label;
                    // The generator's score is reported as tokens per second.
                    activity.runOnUiThread(new ResultUpdater(activity, local.text, "Local · " + label + " · " + local.label + " · " + String.format(Locale.US, "%.2f tok/s", local.score)));
                    return;
                }
                if (mode == 1) throw new IllegalStateException("No downloaded local model is available");
            }
            // The remote call uses the dblock pair of the profile nearest the pruning slider, or 1
            // when no profile matches.
            Manifest manifest = activity.loadManifest(); MobileExport profile = manifest.nearestProfile(activity.pruningSeekBar.getProgress()); int pair = profile == null ? 1 : profile.dblockPair;
            StringPair remote = ModelHub.runRemoteInference(manifest.baseUrl, prompt, maxTokens, pair);
            activity.runOnUiThread(new ResultUpdater(activity, remote.label, "Network latest · " + remote.value));
        } catch (Throwable t) { activity.showStatus("Generation failed: " + MainActivity.errorMessage(t)); }
    }
}
