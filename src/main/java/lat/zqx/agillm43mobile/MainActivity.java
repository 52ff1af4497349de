/*
 * Builds a single scrolling Android screen in code and wires its buttons and seek bar to listener
 * objects that call back into this activity. Model work runs on one background executor thread.
 * The cached manifest, the active profile and the loaded engine are volatile fields shared between
 * that thread and the UI thread. onCreate finishes the layout, sets the content view, posts a
 * first status and then queues ModelTask with code 1. showStatus lets any thread push text back to
 * the UI, and onDestroy stops the executor and closes the engine.
 */
package lat.zqx.agillm43mobile;

import app.model.ButtonClickListener;
import app.model.Manifest;
import app.model.MobileExport;
import app.model.ModelHub;
import app.model.ModelTask;
import app.model.OnnxGenerator;
import app.model.SeekBarListener;
import app.model.StatusUpdater;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /** The hub's manifest; the system property manifest.url points it at another server. */
    public static final String MANIFEST_URL = System.getProperty("manifest.url", "https://models.example/agillm43-mobile/manifest.json");

    /**
     * The view fields are assigned only in onCreate, so they are null until it has run.
     */
    public TextView statusView;
    public TextView profileLabel;
    public TextView outputView;
    public EditText promptInput;
    public EditText maxTokensInput;
    public SeekBar pruningSeekBar;
    public Spinner inferenceModeSpinner;
    public Spinner acceleratorSpinner;
    public ProgressBar progressBar;
    /**
     * A single thread runs submitted tasks one at a time in submission order, so model tasks never
     * run at the same time as each other.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a value written on the executor thread is visible on the UI thread without
     * locking.
     */
    public volatile OnnxGenerator engine;
    /**
     * Null until loadManifest succeeds; updateProfileLabel treats null as no profiles known.
     */
    public volatile Manifest manifest;
    public volatile MobileExport activeProfile;

    /**
     * Uses the exception's simple class name when the message is null or blank, and keeps at most
     * 500 characters. A message-less NullPointerException yields "NullPointerException", and a
     * 750-character message is cut to its first 500.
     */
    public static String errorMessage(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        if (message.length() > 500) {
            return message.substring(0, 500);
        }
        return message;
    }

    /**
     * Width 0 with weight 1 makes buttons in one horizontal row share the width equally, so two
     * buttons each get half. The height is 50dp.
     */
    public final Button makeButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, toPixels(50), 1.0f);
        params.setMargins(toPixels(2), toPixels(4), toPixels(2), toPixels(4));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Callable from any thread; runOnUiThread posts the StatusUpdater with code 0, or runs it at
     * once when already on the UI thread.
     */
    public final void showStatus(String text) {
        runOnUiThread(new StatusUpdater(this, text, 0));
    }

    /**
     * Converts dp to pixels by the display density and rounds: at density 2.75, 50dp gives 137.5,
     * which rounds to 138.
     */
    public final int toPixels(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final TextView makeSectionHeader(String text) {
        TextView view = makeText(text, 13, true);
        view.setPadding(0, toPixels(12), 0, toPixels(4));
        return view;
    }

    /**
     * The field is read once into a local, so the check and the return see the same object. The
     * millisecond query parameter makes each request URL distinct. A parse or fetch exception
     * propagates and leaves the field null, so a later call tries again.
     */
    public final Manifest loadManifest() throws IOException, JSONException {
        Manifest cached = manifest;
        if (cached == null) {
            String body = ModelHub.fetchText(MANIFEST_URL + "?t=" + System.currentTimeMillis());
            return manifest = new Manifest(new JSONObject(body));
        }
        return cached;
    }

    public final TextView makeText(String text, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * Sets view text, so it must run on the UI thread. If there is no manifest or no usable
     * profile, the label shows the requested percent instead of a matched one.
     */
    public final void updateProfileLabel(int percent) {
        Manifest manifest = this.manifest;
        MobileExport profile = manifest == null ? null : manifest.nearestProfile(percent);
        if (profile == null) {
            profileLabel.setText("Pruning profile requested: " + percent + "%");
            return;
        }
        profileLabel.setText("Pruning profile: " + profile.prunePercent + "% · " + profile.label);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int pad = toPixels(16);
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        // The vertical layout wraps its content inside the ScrollView, so the screen scrolls once
        // the output grows past the display.
        scroll.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(makeText("AGILLM 4.3 Mobile", 26, true));
        TextView descriptionView = makeText("Local DBlock inference + latest-checkpoint network mode", 14, false);
        descriptionView.setPadding(0, toPixels(4), 0, toPixels(14));
        layout.addView(descriptionView);
        statusView = makeText("Starting…", 14, false);
        statusView.setTextIsSelectable(true);
        layout.addView(statusView);
        // The horizontal bar has range 0 to 1000 and stays hidden (GONE) until something makes it
        // visible.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(8)));
        layout.addView(makeSectionHeader("Inference mode"));
        // The index in this array is the spinner's selected position: 0 auto, 1 local only, 2
        // network.
        String[] modes = {"Auto (local first)", "Local only", "Network latest"};
        inferenceModeSpinner = new Spinner(this);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modes);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inferenceModeSpinner.setAdapter(modeAdapter);
        layout.addView(inferenceModeSpinner);
        layout.addView(makeSectionHeader("Hardware accelerator"));
        String[] accelerators = {"Auto (NNAPI first)", "NNAPI", "CPU"};
        acceleratorSpinner = new Spinner(this);
        ArrayAdapter<String> acceleratorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, accelerators);
        acceleratorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        acceleratorSpinner.setAdapter(acceleratorAdapter);
        layout.addView(acceleratorSpinner);
        profileLabel = makeSectionHeader("Pruning profile: 0% (exact active DBlock pair)");
        layout.addView(profileLabel);
        pruningSeekBar = new SeekBar(this);
        // The seek bar runs from 0 to 60 and starts at 0; SeekBarListener receives each change.
        pruningSeekBar.setMax(60);
        pruningSeekBar.setProgress(0);
        pruningSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        layout.addView(pruningSeekBar);
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        // The integer given to each ButtonClickListener selects its action: 0 for Check latest, 1
        // for Download, 2 for Load, 3 for Delete and 4 for Generate.
        row1.addView(makeButton("Check latest", new ButtonClickListener(this, 0)));
        row1.addView(makeButton("Download / update local", new ButtonClickListener(this, 1)));
        layout.addView(row1);
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        row2.addView(makeButton("Load local model", new ButtonClickListener(this, 2)));
        row2.addView(makeButton("Delete local models", new ButtonClickListener(this, 3)));
        layout.addView(row2);
        layout.addView(makeSectionHeader("Prompt"));
        promptInput = new EditText(this);
        promptInput.setMinLines(4);
        promptInput.setGravity(Gravity.TOP | Gravity.START);
        promptInput.setText("The capital of France is");
        layout.addView(promptInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(makeSectionHeader("Max new tokens"));
        maxTokensInput = new EditText(this);
        // Numeric input type with a default of 32 new tokens.
        maxTokensInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxTokensInput.setText(String.valueOf(32));
        layout.addView(maxTokensInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button button = makeButton("Generate", new ButtonClickListener(this, 4));
        // Replaces the weighted row params from makeButton, because Generate sits directly in the
        // vertical layout and must span the full width at 54dp high.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(54));
        params.setMargins(0, toPixels(14), 0, toPixels(10));
        layout.addView(button, params);
        layout.addView(makeSectionHeader("Output"));
        outputView = makeText("", 16, false);
        outputView.setTextIsSelectable(true);
        outputView.setMinHeight(toPixels(160));
        outputView.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
        layout.addView(outputView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView storageView = makeText("Model storage: " + ModelHub.modelDirectory(this).getAbsolutePath(), 11, false);
        storageView.setTextIsSelectable(true);
        storageView.setPadding(0, toPixels(16), 0, toPixels(24));
        layout.addView(storageView);
        // The content view is set before the first status and the background task start, so their
        // updates reach views that are already attached.
        setContentView(scroll);
        // This runs on the UI thread, so the StatusUpdater with code 1 runs at once, before
        // ModelTask is queued.
        runOnUiThread(new StatusUpdater(this, "Checking latest checkpoint…", 1));
        executor.execute(new ModelTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts a running task and drops queued ones, so no further model work
        // starts after destruction.
        executor.shutdownNow();
        // The engine is read into a local and the field is cleared before close, so other readers
        // see null rather than an engine being closed. Any throwable from close is swallowed so
        // super.onDestroy still runs.
        OnnxGenerator engine = this.engine;
        this.engine = null;
        if (engine != null) {
            try {
                engine.close();
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }
}
