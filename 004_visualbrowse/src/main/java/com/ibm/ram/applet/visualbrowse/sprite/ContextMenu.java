package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.visualbrowse.model.MenuItem;

/**
 * The menu of the canvas itself.
 */
public class ContextMenu {

	private ContextMenu() {
	}

	/**
	 * @param showRel true if relationships are shown, so the menu offers to hide them
	 */
	public static MenuItem[] getMenuItems(boolean showRel) {
		// The ids tell the actions apart. They differ from the asset menu's 0 to 5, and 7 and 8
		// take turns in the same slot.
		return new MenuItem[] { new MenuItem(6, "menu_clear_canvas"), //$NON-NLS-1$
				showRel ? new MenuItem(7, "menu_hide_relationships") : new MenuItem(8, "menu_show_relationships"), //$NON-NLS-1$ //$NON-NLS-2$
				new MenuItem(9, "menu_group_vertically"), //$NON-NLS-1$
				new MenuItem(11, "menu_group_horizontally"), //$NON-NLS-1$
				new MenuItem(24, "menu_zoom_in"), //$NON-NLS-1$
				new MenuItem(25, "menu_zoom_out"), //$NON-NLS-1$
				new MenuItem(26, "menu_zoom_reset"), //$NON-NLS-1$
				new MenuItem(23, "menu_colors"), //$NON-NLS-1$
				new MenuItem(21, "menu_save_image"), //$NON-NLS-1$
				new MenuItem(22, "menu_copy_image") }; //$NON-NLS-1$
	}
}
