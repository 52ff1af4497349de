/*
 * Turns a button press into work according to its route number. Routes 0 to 2 first post a busy
 * status on the UI thread and then queue a ModelTask on the activity's executor. The route numbers
 * do not match the task numbers: route 0 runs task 1 (update check), route 1 runs task 2
 * (download) and route 2 runs task 0 (local load). Route 3 queues the delete task without any
 * status change. Any other route reads the prompt and token limit and starts a GenerateTask.
 */
package app.model;

import android.view.View;
import android.widget.Toast;

import lat.zqx.agillm43mobile.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int routeId;
    public ButtonClickListener(MainActivity activity, int routeId) { this.routeId = routeId; this.activity = activity; }
    @Override public void onClick(View view) {
        switch (routeId) {
            case 0: activity.runOnUiThread(new StatusUpdater(activity, "Checking latest checkpoint…", 1)); activity.executor.execute(new ModelTask(activity, 1)); break;
            case 1: activity.runOnUiThread(new StatusUpdater(activity, "Resolving mobile checkpoint…", 1)); activity.executor.execute(new ModelTask(activity, 2)); break;
            case 2: activity.runOnUiThread(new StatusUpdater(activity, "Loading local model…", 1)); activity.executor.execute(new ModelTask(activity, 0)); break;
            case 3: activity.executor.execute(new ModelTask(activity, 3)); break;
            default:
                String prompt = activity.promptInput.getText().toString();
                int maxTokens = 32;
                // The token limit falls back to 32 when the field does not parse, and otherwise is
                // clamped to 1..256. For example "0" gives 1 and "999" gives 256.
                try { maxTokens = Math.max(1, Math.min(256, Integer.parseInt(activity.maxTokensInput.getText().toString().trim()))); } catch (Exception ignored) {}
                // Generation starts only if the prompt is not blank; otherwise a toast asks for one.
                if (!prompt.isBlank()) { activity.runOnUiThread(new StatusUpdater(activity, "Generating…", 1)); activity.outputView.setText(""); activity.executor.execute(new GenerateTask(activity, prompt, maxTokens)); return; }
                Toast.makeText(activity, "Enter a prompt", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
