/*
 * Re-exports the file picker layout id from R as a constant of the same name.
 */
package unnamed;

/**
 * Layout ids, as R names them.
 */
public final class LayoutIds {
    public static final int file_picker = R.layout.file_picker;
}
