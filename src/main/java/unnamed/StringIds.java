/*
 * Lists string resource ids as static final int constants, one per resource name. The 78 entries
 * are sorted by name, and their values rise in the same order.
 */
package unnamed;

public final class StringIds {
    /**
     * A static final int initialised with a literal is a compile-time constant. Other classes copy
     * the value into their own code when compiled, so editing a value here does not reach classes
     * that were already compiled.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0001;
    public static final int abc_action_bar_up_description = 0x7f0f0002;
    public static final int abc_action_menu_overflow_description = 0x7f0f0003;
    /**
     * Every value in the class is distinct, so each id maps back to exactly one name here.
     */
    public static final int abc_action_mode_done = 0x7f0f0004;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f0005;
    public static final int abc_activitychooserview_choose_application = 0x7f0f0006;
    public static final int abc_capital_off = 0x7f0f0007;
    public static final int abc_capital_on = 0x7f0f0008;
    public static final int abc_menu_alt_shortcut_label = 0x7f0f0009;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f000a;
    public static final int abc_menu_delete_shortcut_label = 0x7f0f000b;
    public static final int abc_menu_enter_shortcut_label = 0x7f0f000c;
    public static final int abc_menu_function_shortcut_label = 0x7f0f000d;
    public static final int abc_menu_meta_shortcut_label = 0x7f0f000e;
    public static final int abc_menu_shift_shortcut_label = 0x7f0f000f;
    public static final int abc_menu_space_shortcut_label = 0x7f0f0010;
    public static final int abc_menu_sym_shortcut_label = 0x7f0f0011;
    public static final int abc_prepend_shortcut_label = 0x7f0f0012;
    public static final int abc_search_hint = 0x7f0f0013;
    public static final int abc_searchview_description_clear = 0x7f0f0014;
    public static final int abc_searchview_description_query = 0x7f0f0015;
    public static final int abc_searchview_description_search = 0x7f0f0016;
    public static final int abc_searchview_description_submit = 0x7f0f0017;
    public static final int abc_searchview_description_voice = 0x7f0f0018;
    public static final int abc_shareactionprovider_share_with = 0x7f0f0019;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001a;
    /**
     * The abc_ group uses consecutive values 0x7f0f0001 to 0x7f0f001b. The next entry jumps to
     * 0x7f0f003e, so ids are not contiguous and cannot be computed as a base plus a position.
     */
    public static final int abc_toolbar_collapse_description = 0x7f0f001b;
    public static final int appbar_scrolling_view_behavior = 0x7f0f003e;
    public static final int bottom_sheet_behavior = 0x7f0f0058;
    public static final int cancel = 0x7f0f005d;
    public static final int change_password = 0x7f0f0063;
    /**
     * The two character_counter entries sit on adjacent values 0x7f0f0064 and 0x7f0f0065. A name
     * sorting between them would have no free value that keeps the rising order.
     */
    public static final int character_counter_content_description = 0x7f0f0064;
    public static final int character_counter_pattern = 0x7f0f0065;
    public static final int confirm = 0x7f0f006b;
    public static final int confirm_file_overwrite = 0x7f0f0072;
    public static final int confirm_password = 0x7f0f0074;
    public static final int current_password = 0x7f0f008a;
    public static final int donate = 0x7f0f00ac;
    public static final int donate_thanks = 0x7f0f00ad;
    public static final int error = 0x7f0f00c9;
    public static final int error_access_denied = 0x7f0f00ca;
    public static final int error_cant_create_folder = 0x7f0f00d2;
    public static final int error_mandatory_field = 0x7f0f00e4;
    public static final int error_password_mismatch = 0x7f0f00ef;
    public static final int error_readonly_directory = 0x7f0f00f0;
    public static final int error_readonly_file = 0x7f0f00f1;
    public static final int fab_transformation_scrim_behavior = 0x7f0f0103;
    public static final int fab_transformation_sheet_behavior = 0x7f0f0104;
    public static final int file_name = 0x7f0f0105;
    /**
     * The fingerprint entries run 0x7f0f0106 to 0x7f0f010a without gaps, sandwiched by file_name
     * and folder_name on the neighbouring values.
     */
    public static final int fingerprint_hint = 0x7f0f0106;
    public static final int fingerprint_icon_description = 0x7f0f0107;
    public static final int fingerprint_not_available = 0x7f0f0108;
    public static final int fingerprint_not_recognized = 0x7f0f0109;
    public static final int fingerprint_success = 0x7f0f010a;
    public static final int folder_name = 0x7f0f010b;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f0f011f;
    public static final int home = 0x7f0f0121;
    public static final int item_deleted = 0x7f0f0142;
    public static final int mtrl_chip_close_icon_content_description = 0x7f0f015f;
    public static final int new_folder = 0x7f0f0161;
    public static final int new_item = 0x7f0f0162;
    public static final int new_password = 0x7f0f0165;
    public static final int ok = 0x7f0f0175;
    public static final int open = 0x7f0f0180;
    /**
     * Four path_password entries follow password_toggle_content_description on consecutive values
     * 0x7f0f0190 to 0x7f0f0193.
     */
    public static final int password_toggle_content_description = 0x7f0f018f;
    public static final int path_password_eye = 0x7f0f0190;
    public static final int path_password_eye_mask_strike_through = 0x7f0f0191;
    public static final int path_password_eye_mask_visible = 0x7f0f0192;
    public static final int path_password_strike_through = 0x7f0f0193;
    /**
     * The save entries are not all adjacent: save and save_as are consecutive, while
     * save_to_device_storage skips ahead to 0x7f0f01ca.
     */
    public static final int save = 0x7f0f01c4;
    public static final int save_as = 0x7f0f01c5;
    public static final int save_to_device_storage = 0x7f0f01ca;
    public static final int sdcard = 0x7f0f01d1;
    public static final int search_menu_title = 0x7f0f01d2;
    public static final int select_all = 0x7f0f01d5;
    public static final int status_bar_notification_info_overflow = 0x7f0f021e;
    public static final int undo = 0x7f0f0238;
    /**
     * warning has the highest value in the list, 0x7f0f0256, because it sorts last by name.
     */
    public static final int warning = 0x7f0f0256;
}
