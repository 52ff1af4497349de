/*
 * Gives a profile's prune percent as an int key, wherever a ToIntFunction over profiles is
 * expected.
 */
package app.model;

import java.util.function.ToIntFunction;

public final class PrunePercentExtractor implements ToIntFunction<MobileExport> {
    @Override public int applyAsInt(MobileExport value) { return value.prunePercent; }
}
