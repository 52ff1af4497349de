package app.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Byte-level BPE tokenizer loaded from a tokenizer.json file. */
public final class BpeTokenizer {
    public static final Pattern NUMBER_PIECE = Pattern.compile("\\p{N}{1,3}");
    public static final Pattern CJK_KANA_PIECE = Pattern.compile("[\u4e00-\u9fa5\\u3040-\u309f\u30a0-\u30ff]+");
    public static final Pattern TOKENIZER_PIECE = Pattern.compile(
            "[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E][A-Za-z]+" +
            "|[^\\r\\n\\p{L}\\p{P}\\p{S}]?[\\p{L}\\p{M}]+" +
            "| ?[\\p{P}\\p{S}]+[\\r\\n]*" +
            "|\\s*[\\r\\n]+" +
            "|\\s+(?!\\S)" +
            "|\\s+");
    public final HashMap<String, Integer> vocab = new HashMap<>();
    public final HashMap<Integer, String> idToToken = new HashMap<>();
    public final HashMap<String, Integer> mergeRanks = new HashMap<>();
    public final HashMap<Integer, Character> byteToChar = new HashMap<>();
    public final HashMap<Character, Integer> charToByte = new HashMap<>();
    public final HashMap<String, int[]> cache = new HashMap<>();

    public BpeTokenizer(File tokenizerFile) throws IOException, JSONException {
        ArrayList<Integer> bs = new ArrayList<>();
        for (int i = 33; i <= 126; i++) bs.add(i);
        for (int i = 161; i <= 172; i++) bs.add(i);
        for (int i = 174; i <= 255; i++) bs.add(i);
        HashSet<Integer> seen = new HashSet<>(bs);
        ArrayList<Integer> cs = new ArrayList<>(bs);
        int n = 0;
        for (int b = 0; b < 256; b++) if (!seen.contains(b)) { bs.add(b); cs.add(256 + n++); }
        for (int i = 0; i < bs.size(); i++) {
            char c = (char) cs.get(i).intValue();
            byteToChar.put(bs.get(i), c);
            charToByte.put(c, bs.get(i));
        }
        JSONObject root = new JSONObject(new String(Files.readAllBytes(tokenizerFile.toPath()), StandardCharsets.UTF_8));
        JSONObject model = root.getJSONObject("model");
        JSONObject jvocab = model.getJSONObject("vocab");
        Iterator<String> keys = jvocab.keys();
        while (keys.hasNext()) { String k = keys.next(); int id = jvocab.getInt(k); vocab.put(k, id); idToToken.put(id, k); }
        JSONArray added = root.optJSONArray("added_tokens");
        if (added != null) for (int i = 0; i < added.length(); i++) {
            JSONObject entry = added.optJSONObject(i);
            if (entry == null) continue;
            int id = entry.optInt("id", -1);
            String token = entry.optString("content", "");
            if (id >= 0 && !token.isEmpty()) {
                vocab.put(token, id);
                idToToken.put(id, token);
            }
        }
        JSONArray merges = model.getJSONArray("merges");
        for (int i = 0; i < merges.length(); i++) {
            String m = merges.getString(i);
            int sp = m.indexOf(' ');
            if (sp > 0 && sp < m.length() - 1) {
                mergeRanks.put(m.substring(0, sp) + '\u0000' + m.substring(sp + 1), i);
            }
        }
    }

    /** Splits every segment into the pattern's matches and the text between them, in order. */
    public static ArrayList<String> splitByPattern(ArrayList<String> input, Pattern pattern) {
        ArrayList<String> out = new ArrayList<>();
        for (String segment : input) {
            Matcher m = pattern.matcher(segment);
            int last = 0;
            while (m.find()) {
                if (m.start() > last) out.add(segment.substring(last, m.start()));
                if (m.end() > m.start()) out.add(segment.substring(m.start(), m.end()));
                last = m.end();
            }
            if (last < segment.length()) out.add(segment.substring(last));
        }
        return out;
    }
}
