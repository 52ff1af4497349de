package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lat.zqx.agillm43mobile.AppTest;
import lat.zqx.agillm43mobile.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class ModelRulesTest extends AppTest {
    static String profile(int percent, String url, String fileName) {
        return "{\"label\":\"p" + percent + "\",\"prune_percent\":" + percent
                + ",\"model\":{\"url\":\"" + url + "\",\"file_name\":\"" + fileName + "\"}}";
    }

    @Test
    public void nearestProfileSkipsUnusableAndKeepsLowerOnTie() throws Exception {
        Manifest manifest = new Manifest(new JSONObject("{\"profiles\":[" + profile(20, "https://h/b", "b")
                + "," + profile(10, "https://h/a", "a") + "," + profile(15, "https://h/c", " ")
                + "," + profile(30, " ", "d") + "]}"));
        assertEquals(10, manifest.nearestProfile(12).prunePercent);
        assertEquals(10, manifest.nearestProfile(15).prunePercent);
        assertEquals(20, manifest.nearestProfile(29).prunePercent);
        assertNull(new Manifest(new JSONObject("{\"profiles\":[" + profile(30, "", "d") + "]}")).nearestProfile(30));
    }

    @Test
    public void partialManifestFallsBackToDefaults() throws Exception {
        Manifest manifest = new Manifest(new JSONObject("{\"profiles\":[{\"id\":\"p\",\"model\":{\"url\":\"https://h/x/m.onnx\"}},{}]}"));
        assertEquals("unknown", manifest.name);
        assertEquals("https://models.example/agillm43-mobile-api", manifest.baseUrl);
        assertEquals("", manifest.tokenizer.fileName);
        MobileExport withId = manifest.profiles.get(0);
        assertEquals("p", withId.label);
        assertEquals(1, withId.dblockPair);
        assertTrue(withId.nnapiPreferred);
        assertEquals("m.onnx", withId.model.fileName);
        MobileExport empty = manifest.profiles.get(1);
        assertEquals("unknown", empty.label);
        assertEquals("", empty.model.url);
    }

    @Test
    public void verifyChecksumChecksSizeThenHash() throws Exception {
        File file = File.createTempFile("model", ".bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertFalse(ModelHub.verifyChecksum(file, new ModelFile(new JSONObject("{\"size_bytes\":4,\"sha256\":\"" + sha + "\"}"))));
        assertTrue(ModelHub.verifyChecksum(file, new ModelFile(new JSONObject("{\"size_bytes\":3}"))));
        assertTrue(ModelHub.verifyChecksum(file, new ModelFile(new JSONObject("{\"sha256\":\"" + sha.toUpperCase() + "\"}"))));
        assertFalse(ModelHub.verifyChecksum(file, new ModelFile(new JSONObject("{\"sha256\":\"" + sha.replace('a', 'b') + "\"}"))));
    }

    @Test
    public void hubRefusesPlainHttpAndCarriesServerErrors() throws Exception {
        ModelFile plain = new ModelFile(new JSONObject("{\"url\":\"http://localhost/m.onnx\"}"));
        assertThrows(IllegalArgumentException.class, () -> ModelHub.downloadModel(plain, File.createTempFile("m", ".onnx"), null));
        String api = new Manifest(new JSONObject(ModelHub.fetchText(MainActivity.MANIFEST_URL))).baseUrl;
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> ModelHub.runRemoteInference(api, "", 4, 1));
        assertEquals("prompt is required", error.getMessage());
    }

    @Test
    public void messagesAndSizesAreFormatted() {
        assertEquals("IOException", MainActivity.errorMessage(new IOException(" \n")));
        assertEquals("IOException", MainActivity.errorMessage(new IOException()));
        assertEquals(500, MainActivity.errorMessage(new IOException("x".repeat(600))).length());
        assertEquals("1023 B", ModelHub.formatSize(1023));
        assertEquals("1.50 KiB", ModelHub.formatSize(1536));
        assertEquals("2048.00 TiB", ModelHub.formatSize(2048L << 40));
    }

    @Test
    public void tokenizerSplitsTextAndLoadsMerges() throws Exception {
        ArrayList<String> text = new ArrayList<>(List.of("Year 12345: 東京 is"));
        text = BpeTokenizer.splitByPattern(BpeTokenizer.splitByPattern(BpeTokenizer.splitByPattern(text,
                BpeTokenizer.NUMBER_PIECE), BpeTokenizer.CJK_KANA_PIECE), BpeTokenizer.TOKENIZER_PIECE);
        assertEquals(List.of("Year", " ", "123", "45", ":", " ", "東京", " is"), text);
        BpeTokenizer tokenizer = new BpeTokenizer(new File("stubs/hub/tokenizer.json"));
        char space = tokenizer.byteToChar.get((int) ' ');
        assertEquals(Integer.valueOf(' '), tokenizer.charToByte.get(space));
        assertEquals(Integer.valueOf(0), tokenizer.mergeRanks.get(space + "\0i"));
        assertEquals(Integer.valueOf(1), tokenizer.mergeRanks.get(space + "i\0s"));
        assertEquals(space + "is", tokenizer.idToToken.get(tokenizer.vocab.get(space + "is")));
        assertEquals(Integer.valueOf(1), tokenizer.vocab.get("<｜end▁of▁sentence｜>"));
    }
}
