package app.model;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Decodes buffered bytes as UTF-8 text. */
public abstract class StreamUtils {
    public static String decodeUtf8(ByteArrayOutputStream output) {
        // Invalid byte sequences are replaced instead of throwing.
        return output.toString(StandardCharsets.UTF_8);
    }
}
