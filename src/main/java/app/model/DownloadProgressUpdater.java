/*
 * Posts one download progress snapshot to the UI thread. It shows the bar in determinate mode and
 * writes the file name with the bytes done and, when known, the total.
 */
package app.model;

import android.view.View;

import lat.zqx.agillm43mobile.MainActivity;

public final class DownloadProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final long total;
    public final long downloaded;
    public final String name;
    public DownloadProgressUpdater(MainActivity activity, long total, long downloaded, String name) { this.activity = activity; this.total = total; this.downloaded = downloaded; this.name = name; }
    @Override public void run() {
        activity.progressBar.setVisibility(View.VISIBLE);
        // The busy state left the bar indeterminate, which ignores setProgress.
        activity.progressBar.setIndeterminate(false);
        // Progress is in tenths of a percent, capped at 1000; for example 300 of 1200 bytes gives
        // 250. When the total is 0 or less, the bar keeps its previous value.
        if (total > 0) activity.progressBar.setProgress((int) Math.min(1000, downloaded * 1000 / total));
        String size = ModelHub.formatSize(downloaded) + (total > 0 ? " / " + ModelHub.formatSize(total) : "");
        activity.statusView.setText("Downloading " + name + "\n" + size);
    }
}
