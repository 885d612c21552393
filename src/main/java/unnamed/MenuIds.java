/*
 * Re-exports the file picker menu id from R as a constant of the same name.
 */
package unnamed;

/**
 * Menu ids, as R names them.
 */
public final class MenuIds {
    public static final int file_picker = R.menu.file_picker;
}
