/*
 * Sets the status text in one of two styles chosen by route. Route 0 ends a busy state: it turns
 * off indeterminate mode, hides the bar and refreshes the profile label from the slider. Any other
 * route shows the bar spinning indeterminately.
 */
package app.model;

import android.view.View;

import lat.zqx.agillm43mobile.MainActivity;

public final class StatusUpdater implements Runnable {
    public final MainActivity activity;
    public final int routeId;
    public final String text;
    public StatusUpdater(MainActivity activity, String text, int routeId) { this.routeId = routeId; this.activity = activity; this.text = text; }
    @Override public void run() {
        switch (routeId) {
            case 0:
                activity.progressBar.setIndeterminate(false);
                activity.progressBar.setVisibility(View.GONE);
                activity.statusView.setText(text);
                activity.updateProfileLabel(activity.pruningSeekBar.getProgress());
                break;
            default:
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.progressBar.setIndeterminate(true);
                activity.statusView.setText(text);
                break;
        }
    }
}
