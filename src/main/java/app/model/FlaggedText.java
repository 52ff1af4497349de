/*
 * Immutable holder pairing a text string with a boolean enabled flag.
 */
package app.model;

public final class FlaggedText {
    public final boolean enabled;
    public final String text;

    public FlaggedText(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }
}
