/*
 * Holds one answer as public final fields, set once by the constructor.
 */
package unnamed;

/**
 * An answer of the main process to a credentials request of the engine: a name (null when only a
 * single secret was asked), the secret, and how often it may be reused (-1: use once, then drop).
 */
public final class AuthResult {
    public final String name;
    public final String value;
    public final int limit;

    public AuthResult(String name, String value, Integer limit) {
        this.name = name;
        this.value = value;
        // limit is unboxed here, so a null Integer throws a NullPointerException.
        this.limit = limit;
    }
}
