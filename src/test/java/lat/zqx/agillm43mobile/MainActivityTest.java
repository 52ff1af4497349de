package lat.zqx.agillm43mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.model.Manifest;
import app.model.ModelHub;
import app.model.OnnxGenerator;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test a job, driven through the screen as a user drives it. */
public class MainActivityTest extends AppTest {
    static final String MODEL = "agillm43-exact.onnx";

    @Test
    public void startRunsCheckLatest() throws Throwable {
        launch();
        assertEquals("The capital of France is", activity.promptInput.getText().toString());
        assertEquals("32", activity.maxTokensInput.getText().toString());
        assertEquals("Latest: step 120,000\nagillm43-step120000\nNetwork: ready · "
                + InetAddress.getLocalHost().getHostName()
                + "\nLocal profile: Exact DBlock pair · 282.81 KiB\nStorage free: 8.00 GiB", status());
        withServerGone(() -> {
            press("Check latest");
            assertTrue(status(), status().startsWith("Update check failed: "));
        });
    }

    @Test
    public void sliderShowsNearestProfile() throws Throwable {
        withServerGone(() -> {
            launch();
            activity.pruningSeekBar.setProgress(25);
            assertEquals("Pruning profile requested: 25%", activity.profileLabel.getText().toString());
        });
        press("Check latest");
        assertEquals("Pruning profile: 40% · Pruned 40%", activity.profileLabel.getText().toString());
        activity.pruningSeekBar.setProgress(10);
        assertEquals("Pruning profile: 0% · Exact DBlock pair", activity.profileLabel.getText().toString());
    }

    @Test
    public void downloadPublishesVerifiedFiles() throws Exception {
        launch();
        press("Download / update local");
        assertTrue(status(), status().startsWith("Local model updated: Exact DBlock pair\n"));
        assertEquals(1000, activity.progressBar.getProgress());
        assertTrue(new File(modelDirectory(), "tokenizer.json").isFile());
        assertHubCopy(MODEL);
    }

    @Test
    public void downloadResumesPartialFile() throws Exception {
        launch();
        byte[] model = Files.readAllBytes(Path.of("stubs/hub", MODEL));
        Files.write(new File(modelDirectory(), MODEL + ".part").toPath(), Arrays.copyOf(model, 100000));
        press("Download / update local");
        assertTrue(status(), status().startsWith("Local model updated: "));
        assertHubCopy(MODEL);
        synchronized (serverLog) {
            assertTrue(serverLog.toString(), serverLog.contains("GET /files/" + MODEL + " 206"));
        }
    }

    @Test
    public void downloadRejectsWrongChecksumAndLowSpace() throws Exception {
        launch();
        JSONObject json = new JSONObject(ModelHub.fetchText(MainActivity.MANIFEST_URL));
        json.getJSONArray("profiles").getJSONObject(0).getJSONObject("model").put("sha256", "0".repeat(64));
        activity.manifest = new Manifest(json);
        press("Download / update local");
        assertEquals("Local update failed: Integrity check failed for " + MODEL, status());
        assertFalse(new File(modelDirectory(), MODEL).exists());

        json = new JSONObject(ModelHub.fetchText(MainActivity.MANIFEST_URL));
        json.getJSONArray("profiles").getJSONObject(0).getJSONObject("model").put("file_name", "../" + MODEL);
        activity.manifest = new Manifest(json);
        press("Download / update local");
        assertEquals("Local update failed: Unsafe model file name: ../" + MODEL, status());
        assertFalse(new File(modelDirectory().getParentFile(), MODEL).exists());

        registerFreeSpace(100L * 1024 * 1024);
        press("Download / update local");
        assertTrue(status(), status().matches("Local update failed: Need about .* but only 100\\.00 MiB is free"));
    }

    @Test
    public void loadBuildsEngineWithChosenAccelerator() throws Exception {
        launch();
        activity.acceleratorSpinner.setSelection(2);
        press("Load local model");
        assertTrue(status(), status().startsWith("Local load failed: Local model files are missing"));
        press("Download / update local");
        press("Load local model");
        assertEquals("Local model loaded · Exact DBlock pair · CPU\nCheckpoint step 120,000", status());
        assertNotNull(activity.engine);
        activity.acceleratorSpinner.setSelection(1);
        press("Load local model");
        assertEquals("Local load failed: NNAPI is not available for this model/device", status());
    }

    @Test
    public void generateLocally() throws Exception {
        launch();
        activity.inferenceModeSpinner.setSelection(1);
        press("Generate");
        assertEquals("Generation failed: No downloaded local model is available", status());

        activity.promptInput.setText("  \n ");
        String before = status();
        press("Generate");
        assertEquals("Enter a prompt", ShadowToast.getTextOfLatestToast());
        assertEquals(before, status());

        press("Download / update local");
        activity.promptInput.setText("The capital of France is");
        press("Generate");
        assertEquals("The capital of France is Paris.", activity.outputView.getText().toString());
        assertTrue(status(), status().matches("Local · Exact DBlock pair · CPU · [0-9.]+ tok/s"));
    }

    @Test
    public void generateOverNetwork() throws Throwable {
        launch();
        press("Generate");
        assertEquals("The capital of France is The capital of France is", activity.outputView.getText().toString());
        assertEquals("Network latest · agillm43-step120000", status());

        activity.inferenceModeSpinner.setSelection(2);
        String prompt = "w ".repeat(300).trim();
        activity.promptInput.setText(prompt);
        for (String[] typed : new String[][] {{"0", "1"}, {"999", "256"}, {"many", "32"}}) {
            activity.maxTokensInput.setText(typed[0]);
            press("Generate");
            assertEquals(typed[0], 300 + Integer.parseInt(typed[1]),
                    activity.outputView.getText().toString().split(" ").length);
        }
        withServerGone(() -> {
            press("Generate");
            assertTrue(status(), status().startsWith("Generation failed: "));
        });
    }

    @Test
    public void deleteRemovesFilesAndEngine() throws Exception {
        launch();
        press("Download / update local");
        press("Load local model");
        assertNotNull(activity.engine);
        press("Delete local models");
        assertEquals("Deleted 2 local model file(s). Network mode is unchanged.", status());
        assertEquals(0, modelDirectory().listFiles().length);
        assertNull(activity.engine);
    }

    @Test
    public void destroyStopsExecutorAndReleasesEngine() throws Exception {
        launch();
        press("Download / update local");
        press("Load local model");
        OnnxGenerator engine = activity.engine;
        controller.destroy();
        assertTrue(activity.executor.isShutdown());
        assertNull(activity.engine);
        assertThrows(IllegalStateException.class, () -> engine.generate("The", 1));
    }

    static void assertHubCopy(String name) throws Exception {
        File local = new File(modelDirectory(), name);
        assertTrue(Arrays.equals(Files.readAllBytes(Path.of("stubs/hub", name)), Files.readAllBytes(local.toPath())));
        assertFalse(new File(local.getPath() + ".part").exists());
    }
}
