package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.sprite.CanvasSprite;

import java.util.List;

/**
 * Places sprites that are added around a sprite on the canvas. The sprites start where they are and
 * move to their places when animated; otherwise they are put there at once.
 */
public class ExplorerLayout {

	private static final int GAP = 20;

	/** Distance of the row of owners below their asset. */
	private static final int USER_ROW_DISTANCE = 110;

	/** Smallest distance of related assets from their asset's centre. */
	private static final int MIN_RADIUS = 220;

	private ExplorerLayout() {
	}

	/**
	 * Place users in a row centred below the point the first of them stands at (their asset).
	 */
	public static void calculateUserElementPoints(UserElement[] users, boolean animate) {
		if (users.length == 0)
			return;
		// users[0] must already stand at its asset. With 3 users of scaled width 100, each slot is
		// 120, the row spans 3 * 120 - 20 = 340, and it starts at centerX - 170.
		int centerX = users[0].getX() + users[0].getScalledWidth() / 2;
		int y = users[0].getY() + USER_ROW_DISTANCE;
		int width = users[0].getScalledWidth() + GAP;
		int left = centerX - (users.length * width - GAP) / 2;
		for (int i = 0; i < users.length; i++) {
			moveTo(users[i], left + i * width, y, animate);
		}
	}

	/**
	 * Place assets on a circle around an asset.
	 */
	public static void calculateRelatedAssetPoints(List<ExplorerAssetElement> assets, ExplorerAssetElement center, boolean animate) {
		int count = assets.size();
		// The radius grows with the count beyond 5 assets: 5 * 40 = 200 keeps the minimum of 220,
		// while 6 assets give 240.
		int radius = Math.max(MIN_RADIUS, count * 40);
		int centerX = center.getX() + center.getScalledWidth() / 2;
		int centerY = center.getY() + center.getScalledHeight() / 2;
		// With no assets the loop does not run, so count is never used as a divisor.
		for (int i = 0; i < count; i++) {
			ExplorerAssetElement asset = assets.get(i);
			// The first asset sits straight above the centre, and the rest follow clockwise on
			// screen. The 0.6 factor below flattens the circle into an ellipse.
			double angle = 2 * Math.PI * i / count - Math.PI / 2;
			int x = centerX + (int) (radius * Math.cos(angle)) - asset.getScalledWidth() / 2;
			int y = centerY + (int) (radius * 0.6 * Math.sin(angle)) - asset.getScalledHeight() / 2;
			if (animate) {
				// When animated, the assets start at the centre asset and move out to their
				// places.
				asset.setX(center.getX());
				asset.setY(center.getY());
			}
			moveTo(asset, x, y, animate);
		}
	}

	private static void moveTo(CanvasSprite sprite, int x, int y, boolean animate) {
		// Places are clamped to 0, so sprites near the top or left edge can stack on it.
		x = Math.max(0, x);
		y = Math.max(0, y);
		sprite.setTargetX(x);
		sprite.setTargetY(y);
		if (!animate) {
			sprite.setX(x);
			sprite.setY(y);
		}
	}
}
