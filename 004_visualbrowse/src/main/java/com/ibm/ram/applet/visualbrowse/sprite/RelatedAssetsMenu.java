package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.visualbrowse.model.MenuItem;

/**
 * The sub menu of an asset that adds its related assets to the canvas, one to three levels deep.
 */
public class RelatedAssetsMenu {

	private RelatedAssetsMenu() {
	}

	public static MenuItem[] getMenuItems() {
		// Each entry pairs an id with the message key of its label, in the order shown.
		return new MenuItem[] { new MenuItem(201, "menu_related_one_level"), //$NON-NLS-1$
				new MenuItem(202, "menu_related_two_levels"), //$NON-NLS-1$
				new MenuItem(203, "menu_related_three_levels") }; //$NON-NLS-1$
	}
}
