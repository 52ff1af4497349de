/*
 * Wraps an ONNX Runtime session and a byte-level BPE tokenizer to generate text greedily. The
 * constructor picks an execution provider, opens the session and records the model's first input
 * name. generate encodes the prompt, repeatedly runs the session on the trailing window and
 * appends the highest-scoring token, then decodes the whole sequence back to text, prompt
 * included. The text is returned together with the throughput and the provider name. close
 * releases only the session.
 */
package app.model;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public final class OnnxGenerator implements AutoCloseable {
    public final OrtEnvironment environment;
    public final OrtSession session;
    public final BpeTokenizer tokenizer;
    public final String inputName;
    public final String executionProvider;
    /**
     * The intra-op thread count is the CPU count clamped to 2..6; for example 8 cores gives 6.
     * Mode 2 demands NNAPI and fails if it cannot be added, and mode 3 never adds it. Other modes
     * add NNAPI only when the profile prefers it, and silently stay on CPU if adding fails. The
     * options are closed in finally, whether session creation succeeds or throws.
     */
    public OnnxGenerator(File model, File tokenizerFile, int modeId, boolean preferNnapi) throws IOException, JSONException, OrtException { environment = OrtEnvironment.getEnvironment("agillm43-mobile"); OrtSession.SessionOptions options = new OrtSession.SessionOptions(); String ep = "CPU"; try { options.setIntraOpNumThreads(Math.min(6, Math.max(2, Runtime.getRuntime().availableProcessors()))); options.setInterOpNumThreads(1); if (modeId == 2 || (modeId != 3 && preferNnapi)) { try { options.addNnapi(); ep = "NNAPI"; } catch (Throwable t) { if (modeId == 2) throw new IllegalStateException("NNAPI is not available for this model/device"); } } session = environment.createSession(model.getAbsolutePath(), options); } finally { options.close(); } tokenizer = new BpeTokenizer(tokenizerFile); inputName = session.getInputNames().iterator().next(); executionProvider = ep; }
    public Candidate generate(String prompt, int maxNew) throws OrtException {
        // Byte-level BPE encoding of the prompt; merged pieces per word are cached on the tokenizer.
        List<Integer> ids = new ArrayList<>();
        ArrayList<String> chunks = new ArrayList<>(); chunks.add(prompt);
        // Pre-tokenization splits by the number pattern, then the CJK/kana pattern, then the
        // general pattern, each pass working on the pieces left by the one before.
        chunks = BpeTokenizer.splitByPattern(BpeTokenizer.splitByPattern(BpeTokenizer.splitByPattern(chunks, BpeTokenizer.NUMBER_PIECE), BpeTokenizer.CJK_KANA_PIECE), BpeTokenizer.TOKENIZER_PIECE);
        for (String chunk : chunks) {
            if (chunk.isEmpty()) continue;
            // Each UTF-8 byte is mapped through byteToChar, so every chunk becomes a printable
            // string the merge table can match.
            byte[] raw = chunk.getBytes(StandardCharsets.UTF_8); StringBuilder mapped = new StringBuilder(raw.length); for (byte b : raw) mapped.append(tokenizer.byteToChar.get(b & 0xff));
            String word = mapped.toString();
            HashMap<String, int[]> cache = tokenizer.cache;
            int[] pieceIds = cache.get(word);
            if (pieceIds == null) {
                // Merging starts from the single code points of the mapped word.
                List<String> parts = new ArrayList<>(); for (int cursor = 0; cursor < word.length(); ) { int codePoint = word.codePointAt(cursor); parts.add(new String(Character.toChars(codePoint))); cursor += Character.charCount(codePoint); }
                while (parts.size() > 1) {
                    int bestRank = Integer.MAX_VALUE; String left = null; String right = null;
                    // Merge-table keys join the two parts with a NUL char. The lowest rank wins,
                    // and among equal ranks the earliest pair is kept.
                    for (int i = 0; i < parts.size() - 1; i++) { Integer rank = tokenizer.mergeRanks.get(parts.get(i) + '\0' + parts.get(i + 1)); if (rank != null && rank < bestRank) { bestRank = rank; left = parts.get(i); right = parts.get(i + 1); } }
                    // Merging ends when no adjacent pair has a rank.
                    if (left == null) break;
                    List<String> merged = new ArrayList<>(parts.size());
                    // Every non-overlapping occurrence of the chosen pair is merged, scanning left
                    // to right; for example parts a,a,a with pair a+a become aa,a.
                    for (int i = 0; i < parts.size(); ) { if (i < parts.size() - 1 && parts.get(i).equals(left) && parts.get(i + 1).equals(right)) { merged.add(left + right); i += 2; } else { merged.add(parts.get(i)); i++; } }
                    parts = merged;
                }
                // Pieces missing from the vocab get id 1.
                pieceIds = new int[parts.size()]; for (int i = 0; i < parts.size(); i++) { Integer id = tokenizer.vocab.get(parts.get(i)); pieceIds[i] = id == null ? 1 : id; }
                // The cache is emptied once it holds more than 50000 words, which bounds its
                // memory.
                if (cache.size() > 50000) cache.clear();
                cache.put(word, pieceIds);
            }
            for (int id : pieceIds) ids.add(id);
        }
        // Greedy decoding over the last 512 tokens; token id 1 ends generation.
        if (ids.isEmpty()) ids = Collections.singletonList(0); List<Integer> sequence = new ArrayList<>(ids.size() + maxNew); for (int id : ids) sequence.add(id); long start = System.nanoTime(); int generated = 0; for (; generated < maxNew; generated++) { int window = Math.min(512, sequence.size()); int offset = sequence.size() - window; long[] input = new long[window]; for (int i = 0; i < window; i++) input[i] = sequence.get(offset + i); long[] shape = new long[] {1, window}; try (OnnxTensor tensor = OnnxTensor.createTensor(environment, LongBuffer.wrap(input), shape); OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor))) { if (result.size() == 0) throw new IllegalStateException("Local model returned no outputs"); Object value = result.get(0).getValue(); float[] logits; if (value instanceof float[]) logits = (float[]) value; else if (value instanceof float[][]) { float[][] matrix = (float[][]) value; if (matrix.length == 0) throw new IllegalStateException("Empty logits"); logits = matrix[matrix.length - 1]; } else if (value instanceof float[][][]) { float[][][] tensor3 = (float[][][]) value; if (tensor3.length == 0 || tensor3[0].length == 0) throw new IllegalStateException("Empty logits"); logits = tensor3[0][tensor3[0].length - 1]; } else throw new IllegalStateException("Unsupported logits tensor: " + value.getClass().getName()); int best = logits.length == 0 ? 1 : 0; float bestScore = logits.length == 0 ? Float.NEGATIVE_INFINITY : logits[0]; for (int i = 1; i < logits.length; i++) if (logits[i] > bestScore) { best = i; bestScore = logits[i]; } sequence.add(best); if (best == 1) { generated++; break; } } }
        // Elapsed time is floored at 1 ns so the rate never divides by zero. Special tokens shaped
        // like <｜…｜> are dropped. Each remaining char maps back to its byte through charToByte,
        // and a char with no mapping is written as its own UTF-8 bytes. The collected bytes are
        // then decoded as UTF-8.
        double seconds = Math.max(1e-9, (System.nanoTime() - start) / 1_000_000_000.0); StringBuilder piecesText = new StringBuilder(); for (int id : sequence) { String piece = tokenizer.idToToken.get(id); if (piece != null && !(piece.startsWith("<｜") && piece.endsWith("｜>"))) piecesText.append(piece); } ByteArrayOutputStream bytes = new ByteArrayOutputStream(); for (int cursor = 0; cursor < piecesText.length(); ) { int codePoint = piecesText.codePointAt(cursor); cursor += Character.charCount(codePoint); Integer mapped = codePoint <= 0xffff ? tokenizer.charToByte.get((char) codePoint) : null; if (mapped != null) bytes.write(mapped); else { byte[] utf = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8); bytes.write(utf, 0, utf.length); } }
        // For example, 20 tokens in 0.5 s gives a score of 40.
        return new Candidate(new String(bytes.toByteArray(), StandardCharsets.UTF_8), generated / seconds, executionProvider);
    }
    @Override public void close() throws OrtException { session.close(); }
}
