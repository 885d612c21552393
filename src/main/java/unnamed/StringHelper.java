/*
 * Gives callers a StringBuilder seeded with a starting string; the private constructor blocks
 * instances.
 */
package unnamed;

/**
 * Start of a string built piece by piece.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * A builder that already holds start.
     */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
