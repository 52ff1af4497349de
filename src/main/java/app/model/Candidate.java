package app.model;

/** A text result with its score and label. */
public final class Candidate {
    /**
     * The text this candidate holds, scored by score and tagged by label.
     */
    public final String text;
    public final double score;
    public final String label;
    public Candidate(String text, double score, String label) {
        this.text = text;
        this.score = score;
        this.label = label;
    }
}
