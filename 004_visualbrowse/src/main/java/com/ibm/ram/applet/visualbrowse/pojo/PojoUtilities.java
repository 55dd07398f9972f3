package com.ibm.ram.applet.visualbrowse.pojo;

import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.registry.ImageRegistry;
import com.ibm.ram.applet.visualbrowse.sprite.ExplorerAssetElement;
import com.ibm.ram.applet.visualbrowse.sprite.UserElement;
import com.ibm.ram.internal.common.data.VisualBrowseAbstractElement;
import com.ibm.ram.internal.common.data.VisualBrowseAssetElementSO;
import com.ibm.ram.internal.common.data.VisualBrowseUserElementSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;

/**
 * Copies the sprites of a favorite to the objects saved as JSON, and back.
 */
public class PojoUtilities {

	private PojoUtilities() {
	}

	/**
	 * @param ce an asset or user sprite
	 * @return the saved form of the sprite, or null for other sprites
	 */
	public static VisualBrowseAbstractElement copy(CanvasSprite ce) {
		VisualBrowseAbstractElement pojo = null;
		// Any sprite other than an asset or a user gives null, so the caller must skip nulls.
		if (ce instanceof ExplorerAssetElement) {
			VisualBrowseAssetElementSO asset = new VisualBrowseAssetElementSO();
			asset.setAssetInformation(((ExplorerAssetElement) ce).getInfo());
			pojo = asset;
		} else if (ce instanceof UserElement) {
			VisualBrowseUserElementSO user = new VisualBrowseUserElementSO();
			user.setUser(((UserElement) ce).getUser());
			pojo = user;
		}
		if (pojo != null) {
			// The target position is saved, not the current one, so a sprite caught mid-animation
			// is saved where it was heading.
			pojo.setX(ce.getTargetX());
			pojo.setY(ce.getTargetY());
		}
		return pojo;
	}

	/**
	 * @param pojo a saved asset or user
	 * @param rich true when working through a servlet accessor
	 * @param iconURL the URL of the state icons
	 * @param accessor the servlet accessor, or null
	 * @return the sprite, placed where it was saved; null for other saved elements
	 */
	public static CanvasSprite copy(VisualBrowseAbstractElement pojo, boolean rich, String iconURL, VisualBrowseServletAccessor accessor) {
		CanvasSprite ce = null;
		if (pojo instanceof VisualBrowseAssetElementSO) {
			ce = new ExplorerAssetElement(((VisualBrowseAssetElementSO) pojo).getAssetInformation(), iconURL);
		} else if (pojo instanceof VisualBrowseUserElementSO) {
			VisualBrowseUserElementSO user = (VisualBrowseUserElementSO) pojo;
			// When rich is true, accessor must not be null, or this throws NullPointerException.
			ce = rich ? new UserElement(ImageRegistry.DUMMY_IMAGE.getImage(), user.getUser(), accessor.getWebServerPath())
					: new UserElement(user.getUser());
		}
		if (ce != null) {
			// Current and target positions are both set, so the sprite appears in place with no
			// animation.
			ce.setX(pojo.getX());
			ce.setY(pojo.getY());
			ce.setTargetX(pojo.getX());
			ce.setTargetY(pojo.getY());
		}
		return ce;
	}
}
