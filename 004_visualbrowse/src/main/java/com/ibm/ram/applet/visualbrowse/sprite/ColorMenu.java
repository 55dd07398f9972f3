package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.applet.visualbrowse.model.TypeLegend;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The legend of the type colours: one entry per asset type shown so far, with its colour.
 */
public class ColorMenu {

	/** The id of the legend's entries. */
	private static final int LEGEND_ITEM = 23;

	private ColorMenu() {
	}

	/**
	 * An entry of the legend: an asset type and its colour.
	 */
	public static class ColorItem extends MenuItem {
		private final String label;
		private final Color color;

		public ColorItem(String label, Color color) {
			// Every legend entry shares this id, the same number as the "menu_colors" entry of the
			// canvas menu.
			super(LEGEND_ITEM, null);
			this.label = label;
			this.color = color;
		}

		/**
		 * @return the type name
		 */
		public String getLabel() {
			return label;
		}

		public Color getColor() {
			return color;
		}
	}

	public static MenuItem[] getMenuItems() {
		List<MenuItem> items = new ArrayList<MenuItem>();
		// A snapshot, in the order types got their colours. Before any type is shown the legend is
		// empty.
		for (Map.Entry<String, Integer> entry : TypeLegend.getSerializableTypeColorMap().entrySet()) {
			// An asset with no type name is stored under a null key, which shows as "null" here.
			items.add(new ColorItem(String.valueOf(entry.getKey()), new Color(entry.getValue().intValue())));
		}
		return items.toArray(new MenuItem[items.size()]);
	}
}
