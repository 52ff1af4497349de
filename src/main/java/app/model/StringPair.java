/*
 * Immutable pair of two strings, a label and a value.
 */
package app.model;

public final class StringPair {
    public final String label;
    public final String value;

    public StringPair(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
