package lat.zqx.agillm43mobile;

import app.model.ModelHub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app in its host, Robolectric, for stubs/run-app.sh: surefire's default run skips this
 * class, which runs with -Dtest=AppLauncher -Dmanifest.url=... and prints the start-up status.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // The model directory reports this machine's disk, as StatFs would on a device.
        File models = ModelHub.modelDirectory(RuntimeEnvironment.getApplication());
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(models, (int) (models.getTotalSpace() / block),
                (int) (models.getFreeSpace() / block), (int) (models.getUsableSpace() / block));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up Check latest is the executor's first task: wait for it, then let the
        // screen update.
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        System.out.println(activity.statusView.getText());
        System.out.println(activity.profileLabel.getText());
    }
}
