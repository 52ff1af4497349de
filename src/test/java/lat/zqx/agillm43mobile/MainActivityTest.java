package lat.zqx.agillm43mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("The capital of France is", activity.promptInput.getText().toString());
        assertEquals("32", activity.maxTokensInput.getText().toString());
        assertEquals(3, activity.inferenceModeSpinner.getCount());
        assertEquals(3, activity.acceleratorSpinner.getCount());
        assertEquals(60, activity.pruningSeekBar.getMax());
        activity.executor.shutdown();
        assertTrue(activity.executor.awaitTermination(60, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        System.out.println(activity.statusView.getText());
        assertTrue(activity.statusView.getText().toString().startsWith("Update check failed: "));
    }
}
