package com.ibm.ram.repository.lifecycle;

import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

/**
 * Finds the lifecycle an asset follows among the stored lifecycles.
 */
public class AssetLifecycleManager {

	/**
	 * @param asset the asset as the REST API shows it
	 * @param user the user who asks (not needed here)
	 * @return the lifecycle the asset names, else the first stored lifecycle of the asset's
	 *         community; null if there is none
	 */
	public Lifecycle getLifecycle(Asset asset, User user) {
		// A new manager per call is enough because the stored lifecycles are held in a static map
		// shared by all managers.
		LifecycleManager manager = new LifecycleManager();
		if (asset.getLifecycle() != null) {
			// A lifecycle the asset names but that is not stored falls through to the community
			// search.
			Lifecycle named = manager.getLifecycle(JAXBLinksUtil.getLifecycleIdentifier(asset.getLifecycle()));
			if (named != null) {
				return named;
			}
		}
		if (asset.getCommunity() != null && asset.getCommunity().getHref() != null) {
			// getLifecycles copies a HashMap, so when a community has several lifecycles, the one
			// returned is in no set order.
			for (Lifecycle lifecycle : manager.getLifecycles()) {
				// Communities are matched by href alone.
				if (lifecycle.getCommunity() != null && asset.getCommunity().getHref().equals(lifecycle.getCommunity().getHref())) {
					return lifecycle;
				}
			}
		}
		return null;
	}

	/**
	 * @return the lifecycle the asset would follow if it were submitted now: the one
	 *         {@link #getLifecycle(Asset, User)} finds
	 */
	public Lifecycle getLifecycleBestMatch(Asset asset, User user) {
		return getLifecycle(asset, user);
	}
}
