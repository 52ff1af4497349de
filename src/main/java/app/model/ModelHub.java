/*
 * Resolves, downloads and checks model files in app storage, and calls a remote inference server
 * over HTTP. modelFile builds a path inside the directory that modelDirectory picks, and
 * downloadModel fills a ".part" file beside that path, resuming when it can. It posts progress to
 * the UI thread, checks the result with verifyChecksum and only then renames it into place.
 * runRemoteInference and checkHealth strip trailing slashes from the base URL, read bodies through
 * readFully and parse JSON replies. All members are static and share no state.
 */
package app.model;

import android.content.Context;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lat.zqx.agillm43mobile.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelHub {
    public static File modelFile(Context c, ModelFile m) {
        // modelDirectory may create the directory as a side effect, so resolving a path can touch
        // storage.
        File dir = modelDirectory(c);
        // For example, "model.gguf" passes the check below, while "sub/model.gguf" or
        // "../model.gguf" gets a parent other than dir and throws.
        File file = new File(dir, m.fileName);
        // The manifest's file name must name a file directly inside the models directory.
        if (!dir.toPath().normalize().equals(file.toPath().normalize().getParent()))
            throw new IllegalArgumentException("Unsafe model file name: " + m.fileName);
        return file;
    }

    public static void downloadModel(ModelFile m, File target, DownloadReporter report)
            throws IOException, NoSuchAlgorithmException {
        if (!m.url.startsWith("https://")) throw new IllegalArgumentException("HTTPS model URLs only");
        // A target that already exists and passes the size and hash checks needs no network work.
        if (target.isFile() && verifyChecksum(target, m)) return;

        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IllegalStateException("Cannot create model directory");

        // Continue an interrupted download from the exact number of bytes already
        // written to this app-owned partial file. The final filename never
        // contains a corrupt partial file.
        File partial = new File(target.getAbsolutePath() + ".part");
        // The resume offset is the partial file's current length.
        long downloaded = partial.isFile() ? partial.length() : 0L;
        HttpURLConnection con = (HttpURLConnection) new URL(m.url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(120000);
        con.setRequestProperty("Accept-Encoding", "identity");
        // With 1000 bytes already saved, the header is "bytes=1000-", asking only for the rest.
        if (downloaded > 0) con.setRequestProperty("Range", "bytes=" + downloaded + "-");

        // The one finally releases the connection on every path, early errors included.
        try {
            int response = con.getResponseCode();
            // Only a 206 reply counts as a resume. A 200 reply to a range request carries the
            // whole file, so the saved bytes are discarded and the count restarts.
            boolean resumed = downloaded > 0 && response == HttpURLConnection.HTTP_PARTIAL;
            if (downloaded > 0 && !resumed) {
                // Server did not resume the range; discard the partial file and start over.
                if (partial.exists() && !partial.delete())
                    throw new IllegalStateException("Cannot reset partial download");
                downloaded = 0L;
            }
            // This status check comes after the reset, so a failed resume still deletes the stale
            // partial file before throwing.
            if (response < 200 || response >= 300) {
                throw new IllegalStateException("Download HTTP " + response);
            }
            long contentLength = con.getContentLengthLong();
            // The manifest size wins. Otherwise, on a resumed reply the content length covers only
            // the remainder: 1000 saved plus 500 sent gives 1500. A zero total means unknown.
            long total = m.sizeBytes > 0 ? m.sizeBytes : (contentLength >= 0 ? downloaded + contentLength : 0L);

            try (InputStream in = con.getInputStream();
                 FileOutputStream out = new FileOutputStream(partial, resumed)) {
                byte[] buf = new byte[1024 * 1024];
                int n;
                long lastReport = 0L;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    downloaded += n;
                    // Progress is posted at most once per 4 MiB (4194304 bytes), plus once when
                    // the known total is reached.
                    if (downloaded - lastReport >= 4 * 1024 * 1024 || (total > 0 && downloaded >= total)) {
                        lastReport = downloaded;
                        MainActivity a = report.activity;
                        a.runOnUiThread(new DownloadProgressUpdater(a, total, downloaded, m.fileName));
                    }
                }
                // Forcing the bytes to disk before hashing and renaming keeps a crash from
                // publishing a file whose data never reached storage.
                out.getFD().sync();
            }
        } finally {
            con.disconnect();
        }
        if (!verifyChecksum(partial, m))
            throw new IllegalStateException("Integrity check failed for " + m.fileName);
        // The old file is deleted before the rename, so the target is briefly absent.
        if (target.exists() && !target.delete())
            throw new IllegalStateException("Cannot replace old model file");
        if (!partial.renameTo(target))
            throw new IllegalStateException("Cannot publish downloaded model");
    }

    public static long availableBytes(File dir) {
        // Any error from StatFs, including a Throwable that is not an Exception, falls back to the
        // File API's figure.
        try { return new StatFs(dir.getAbsolutePath()).getAvailableBytes(); }
        catch (Throwable ignored) { return dir.getUsableSpace(); }
    }

    /** Sends a prompt to the inference server's /infer endpoint and returns the generated text. */
    public static StringPair runRemoteInference(String baseUrl, String prompt, int maxNew, int inferBlocks)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("prompt", prompt);
        body.put("mode", "ar");
        body.put("sampler", "dblock");
        // Negative block counts are clamped to 0, and the count is sent as a JSON string, not a
        // number.
        body.put("dblock_infer_blocks", String.valueOf(Math.max(0, inferBlocks)));
        body.put("max_new", maxNew);
        body.put("greedy", true);
        body.put("repetition_penalty", 1.05);
        body.put("presence_penalty", 0.0);
        body.put("frequency_penalty", 0.0);
        body.put("penalty_last_n", 128);
        while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String endpoint = baseUrl + "/infer";
        HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(20000);
        // The one-hour read timeout (3600000 ms) leaves room for long generations.
        con.setReadTimeout(3600000);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("Accept", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length lets the body stream without buffering and sends a Content-Length header.
        con.setFixedLengthStreamingMode(payload.length);
        JSONObject reply;
        try {
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload);
            }
            int response = con.getResponseCode();
            // Non-2xx replies put their body on the error stream, which may be null; readFully
            // turns null into "".
            String text = readFully(response >= 200 && response < 300 ? con.getInputStream()
                    : con.getErrorStream());
            // A blank body becomes an empty object, so the error message falls back to "HTTP "
            // plus the status code.
            if (text.isBlank()) text = "{}";
            reply = new JSONObject(text);
            if (response < 200 || response >= 300) {
                throw new IllegalStateException(reply.optString("error", "HTTP " + response));
            }
        } finally {
            con.disconnect();
        }
        // A 2xx reply still fails unless it carries "ok": true.
        if (!reply.optBoolean("ok", false)) {
            throw new IllegalStateException(reply.optString("error", "network inference failed"));
        }
        String text = reply.optString("text", "");
        String ckpt = reply.optString("ckpt", "unknown");
        // The pair holds the generated text first, then the checkpoint name, which defaults to
        // "unknown".
        return new StringPair(text, ckpt);
    }

    /** GETs a URL and returns the response body; non-2xx responses throw with the body attached. */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(120000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Cache-Control", "no-cache");
        String body;
        try {
            int response = con.getResponseCode();
            body = readFully(response >= 200 && response < 300 ? con.getInputStream() : con.getErrorStream());
            if (response < 200 || response >= 300) {
                // The server's error body is put into the exception message.
                throw new IllegalStateException("HTTP " + response + ": " + body);
            }
        } finally {
            con.disconnect();
        }
        return body;
    }

    /** Queries the server's /health endpoint. */
    public static FlaggedText checkHealth(String baseUrl) throws IOException, JSONException {
        while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String text = fetchText(baseUrl + "/health");
        JSONObject health = new JSONObject(text);
        // Readiness uses "ready" if present, else "ok", else false.
        boolean ready = health.optBoolean("ready", health.optBoolean("ok", false));
        // The checkpoint name is read but not part of the result.
        health.optString("ckpt", "unknown");
        String host = health.optString("host", "unknown");
        return new FlaggedText(ready, host);
    }

    /** Format a byte count using binary units.
     *  Example: 1536 -> "1.50 KiB". */
    public static String formatSize(long b) {
        if (b < 1024) return b + " B";
        double v = b;
        String[] units = new String[]{"KiB", "MiB", "GiB", "TiB"};
        int i = -1;
        // Dividing at least once is correct, because values below 1024 returned above. Example:
        // 1048576 gives 1024.0 after one pass and loops again, ending at 1.0 with "MiB". Past TiB,
        // values stay in TiB, such as "2048.00 TiB".
        do {
            v /= 1024.0;
            i++;
        } while (v >= 1024.0 && i < units.length - 1);
        return String.format(Locale.US, "%.2f %s", v, units[i]);
    }

    /** Picks the external models directory with the most free space, or the internal one. */
    public static File modelDirectory(Context c) {
        File[] roots = c.getExternalFilesDirs("models");
        File selected = null;
        long bestAvailable = -1;
        // Entries can be null for storage volumes that are not available.
        if (roots != null) for (File candidate : roots) {
            if (candidate == null) continue;
            if (!candidate.exists() && !candidate.mkdirs()) continue;
            long available = availableBytes(candidate);
            // The strict comparison keeps the earlier directory when two have equal free space.
            if (available > bestAvailable) {
                bestAvailable = available;
                selected = candidate;
            }
        }
        if (selected != null) return selected;

        File fallback = new File(c.getFilesDir(), "models");
        if (!fallback.exists()) fallback.mkdirs();
        return fallback;
    }

    /** Reads the whole stream as UTF-8 and closes it; a null stream gives an empty string. */
    public static String readFully(InputStream in) throws IOException {
        if (in == null) return "";
        // Declaring the given stream as a resource closes it on every path, errors included.
        try (InputStream source = in;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = source.read(buf)) >= 0) out.write(buf, 0, n);
            return StreamUtils.decodeUtf8(out);
        }
    }

    public static boolean verifyChecksum(File f, ModelFile m)
            throws IOException, NoSuchAlgorithmException {
        // The cheap size check runs before hashing the whole file.
        if (!f.isFile()) return false;
        if (m.sizeBytes > 0 && f.length() != m.sizeBytes) return false;
        // Without a hash, size alone decides; with sizeBytes 0 as well, any existing file passes.
        if (m.sha256 == null || m.sha256.isBlank()) return true;

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits; equalsIgnoreCase also accepts an uppercase
        // manifest hash.
        for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString().equalsIgnoreCase(m.sha256);
    }
}
