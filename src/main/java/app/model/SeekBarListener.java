/*
 * Refreshes the activity's profile label on every slider change, whether it comes from the user or
 * from code. Touch start and stop do nothing.
 */
package app.model;

import android.widget.SeekBar;

import lat.zqx.agillm43mobile.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public SeekBarListener(MainActivity activity) { this.activity = activity; }
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { activity.updateProfileLabel(progress); }
    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
