package com.ibm.ram.repository.subscription;

import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.fsearch.assets.SearchNode;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.Subscription;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The users' subscriptions to searches, held in memory while the server runs. A subscription is
 * recorded as an activity (subscription created), which the repository's metrics count.
 */
public class SubscriptionManager {

	/**
	 * Created when the class loads. The list is guarded by the synchronized methods.
	 */
	private static final SubscriptionManager instance = new SubscriptionManager();

	/**
	 * Kept only in memory, so every subscription is lost when the server stops.
	 */
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();

	private SubscriptionManager() {
	}

	public static SubscriptionManager getInstance() {
		return instance;
	}

	/**
	 * Subscribes the user to a search.
	 * 
	 * @param name the subscription's name; the search's text when blank
	 * @param textQueries the text queries of the search
	 * @param facetSelections the FacetSelections the search uses
	 * @param allSelections all its FacetSelections in the order made
	 * @return the subscription
	 * @throws RAMEntitlementException if the user is anonymous
	 */
	public synchronized Subscription addSearchSubscription(IUser user, String name, List textQueries,
			List facetSelections, List allSelections, boolean searchArtifacts, boolean searchForums,
			boolean searchShadowAssets, SubscriptionFrequency frequency) {
		if (user.isAnonymous()) {
			throw new RAMEntitlementException(user.getUid(), 0, "An anonymous user may not subscribe"); //$NON-NLS-1$
		}
		// The search's text is built before the name, so that a blank name can fall back to it.
		String node = new SearchNode(textQueries, facetSelections, allSelections, null, searchArtifacts, searchForums,
				searchShadowAssets).toString(true);
		if (name == null || name.trim().length() == 0) {
			// A blank name becomes the first text query, or the search's whole text when there are
			// no text queries.
			name = textQueries.isEmpty() ? node : String.valueOf(textQueries.get(0));
		}
		// Ids count from 1 in the order made: the third subscription gets 3.
		Subscription subscription = new Subscription(subscriptions.size() + 1, user.getUid(), name.trim(), node,
				frequency, new Timestamp(System.currentTimeMillis()));
		subscriptions.add(subscription);
		// The activity is recorded only after the subscription is in the list.
		ActivityManager.getInstance().recordActivity(ActivityTypes.METRIC_TYPE_ASSET_SUBSCRIPTION_CREATE, user,
				subscription.getName());
		return subscription;
	}

	/**
	 * @param user the user asking: the subscriber or the repository administrator
	 * @param subscriber the user whose subscriptions are asked for
	 * @return the subscriber's subscriptions, in the order made
	 * @throws RAMEntitlementException if the user may not see them
	 */
	public synchronized List<Subscription> getSubscriptions(IUser user, IUser subscriber) {
		// Users are compared by uid, so a different IUser object with the subscriber's uid needs
		// no admin right.
		if (!user.getUid().equals(subscriber.getUid())) {
			user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		}
		List<Subscription> found = new ArrayList<Subscription>();
		for (Subscription subscription : subscriptions) {
			if (subscription.getUserId().equals(subscriber.getUid())) {
				found.add(subscription);
			}
		}
		return found;
	}
}
