/*
 * Shows a finished result: it hides the progress bar, puts the main text in the output view and
 * the secondary line in the status view. It touches views, so callers post it through
 * runOnUiThread.
 */
package app.model;

import android.view.View;

import lat.zqx.agillm43mobile.MainActivity;

public final class ResultUpdater implements Runnable {
    public final MainActivity activity;
    public final String primaryText;
    public final String secondaryText;
    public ResultUpdater(MainActivity activity, String primaryText, String secondaryText) { this.activity = activity; this.primaryText = primaryText; this.secondaryText = secondaryText; }
    @Override public void run() { activity.progressBar.setVisibility(View.GONE); activity.outputView.setText(primaryText); activity.statusView.setText(secondaryText); }
}
