/*
 * Subclasses supply getProfile, the one profile object the editor pages share.
 */
package unnamed;

/**
 * Base of the profile editor: the activity that holds the profile its pages load from and write
 * back to.
 */
public abstract class SettingsHost extends BaseActivity {
    public abstract VpnProfile getProfile();
}
