package lat.zqx.agillm43mobile;

import app.model.ModelHub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as its host does, against the stand-in from stubs/ started once per JVM before
 * MainActivity reads manifest.url. All test classes share this one Robolectric configuration, so
 * they share one sandbox, where ONNX Runtime's native library loads once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final long GIB = 1024L * 1024 * 1024;
    /** Lines the stand-in printed: its start and one line a request. */
    static final List<String> serverLog = new ArrayList<>();
    static Process server;
    static int port;

    static {
        startServer(0);
        System.setProperty("manifest.url", "https://localhost:" + port + "/manifest.json");
        Runtime.getRuntime().addShutdownHook(new Thread(AppTest::stopServer));
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    static synchronized void startServer(int wanted) {
        try {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/ModelServer.java", String.valueOf(wanted), "stubs/hub").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            if (first == null || !first.contains("listening")) throw new IllegalStateException("stand-in did not start: " + first);
            port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
            Thread reader = new Thread(() -> out.lines().forEach(line -> { synchronized (serverLog) { serverLog.add(line); } }));
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void stopServer() {
        try {
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls job with the stand-in stopped, then starts it again on the same port. */
    static void withServerGone(ThrowingRunnable job) throws Throwable {
        stopServer();
        try {
            job.run();
        } finally {
            startServer(port);
        }
    }

    static File modelDirectory() {
        return ModelHub.modelDirectory(RuntimeEnvironment.getApplication());
    }

    /** The model directory reports freeBytes available, as StatFs would on a device. */
    static void registerFreeSpace(long freeBytes) {
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(modelDirectory(), blocks * 2, blocks, blocks);
    }

    /** Starts the app as a user does and lets the start-up Check latest finish. */
    void launch() throws Exception {
        registerFreeSpace(8 * GIB);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Waits for the executor's queued work, then lets the screen take its updates. */
    void settle() throws Exception {
        activity.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    void press(String label) throws Exception {
        button(activity.getWindow().getDecorView(), label).performClick();
        settle();
    }

    static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    String status() {
        return activity.statusView.getText().toString();
    }

    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) controller.destroy();
    }
}
