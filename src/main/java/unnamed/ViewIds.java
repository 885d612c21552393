/*
 * Copies the file picker's resource ids from R into plain constants, so code can refer to them by
 * these field names; each value equals its R.id counterpart.
 */
package unnamed;

/**
 * View and menu item ids of the file picker (layout file_picker, menu file_picker), as R names them.
 */
public final class ViewIds {
    public static final int current_path = R.id.current_path;
    public static final int file_name = R.id.file_name;
    public static final int save_mode_grp = R.id.save_mode_grp;
    public static final int recycler_view = R.id.recycler_view;
    public static final int confirm = R.id.confirm;
    public static final int new_folder = R.id.new_folder;
    public static final int home = R.id.home;
}
