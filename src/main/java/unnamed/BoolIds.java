/*
 * Exposes R.bool.large_layout as a plain constant.
 */
package unnamed;

/**
 * Bool resource ids, as R names them.
 */
public final class BoolIds {
    public static final int large_layout = R.bool.large_layout;
}
