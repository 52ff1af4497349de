/*
 * Wraps the activity so it can be handed to ModelHub.downloadModel; it holds no other state.
 */
package app.model;

import lat.zqx.agillm43mobile.MainActivity;

public final class DownloadReporter {
    public final MainActivity activity;
    public DownloadReporter(MainActivity activity) { this.activity = activity; }
}
