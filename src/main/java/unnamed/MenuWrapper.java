/*
 * Wraps support menu items and submenus in platform wrappers and caches one wrapper per support
 * object, so repeated calls return the same instance. Any other item passes through unchanged.
 * Both caches are created on first use.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Map;

public abstract class MenuWrapper {
	public final Context context;

	public MenuWrapper(Context context) {
		this.context = context;
	}

	public Map<SupportMenuItem, MenuItem> menuItemMap;
	public Map<SupportSubMenu, SubMenu> subMenuMap;

	public final MenuItem wrapMenuItem(MenuItem item) {
		if (item instanceof SupportMenuItem) {
			SupportMenuItem sMenuItem = (SupportMenuItem) item;
			if (menuItemMap == null) menuItemMap = new ArrayMap<>();
			// item is reused to hold the cached wrapper; on a miss a new MenuItemWrapper is
			// created and stored for the next call.
			item = menuItemMap.get(item);
			if (item == null) {
				item = new MenuItemWrapper(context, sMenuItem);
				menuItemMap.put(sMenuItem, item);
			}
		}
		return item;
	}

	public final SubMenu wrapSubMenu(SubMenu subMenu) {
		if (subMenu instanceof SupportSubMenu) {
			SupportSubMenu sSubMenu = (SupportSubMenu) subMenu;
			if (subMenuMap == null) subMenuMap = new ArrayMap<>();
			SubMenu wrapper = subMenuMap.get(sSubMenu);
			if (wrapper == null) {
				wrapper = new SubMenuWrapper(context, sSubMenu);
				subMenuMap.put(sSubMenu, wrapper);
			}
			return wrapper;
		}
		return subMenu;
	}
}
