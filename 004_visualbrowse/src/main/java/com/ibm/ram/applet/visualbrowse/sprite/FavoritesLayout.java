package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.container.PanZoomCanvas;

/**
 * Places the favorites in rows from the top left of the favorites canvas, as many in a row as the
 * view is wide.
 */
public class FavoritesLayout {

	private static final int GAP = 20;

	private FavoritesLayout() {
	}

	public static void calculateFavoriteElementPoints(FavoriteElement[] favorites) {
		if (favorites.length == 0)
			return;
		// Every favorite is placed by the size of the first.
		int width = (int) favorites[0].getWidth() + GAP;
		int height = (int) favorites[0].getHeight() + GAP;
		int viewWidth = (PanZoomCanvas.viewport != null) ? PanZoomCanvas.viewport.getWidth() : 0;
		// At least one column, so a view narrower than one favorite or no viewport stacks them;
		// e.g. view 500, favorite 100: (500 - 20) / 120 = 4 columns.
		int columns = Math.max(1, (viewWidth - GAP) / width);
		for (int i = 0; i < favorites.length; i++) {
			int x = GAP + (i % columns) * width;
			int y = GAP + (i / columns) * height;
			favorites[i].setX(x);
			favorites[i].setY(y);
			favorites[i].setTargetX(x);
			favorites[i].setTargetY(y);
		}
	}
}
