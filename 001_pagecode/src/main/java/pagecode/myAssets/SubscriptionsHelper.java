package pagecode.myAssets;

import com.ibm.ram.repository.sdo.Subscription;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shows a user's subscriptions in a table.
 */
public class SubscriptionsHelper {

	/**
	 * A subscription as a table row.
	 */
	public static class TableEntry {
		private final Subscription subscription;

		TableEntry(Subscription subscription) {
			this.subscription = subscription;
		}

		public String getName() {
			return subscription.getName();
		}

		/**
		 * @return how often the user is told, as shown
		 */
		public String getFrequency() {
			// Each frequency needs a message key made of "subscription_frequency_" plus its name;
			// a name N uses the key subscription_frequency_N.
			return WebMessages.getString("subscription_frequency_" + subscription.getFrequency().getName()); //$NON-NLS-1$
		}

		public Date getCreated() {
			return subscription.getCreated();
		}

		/**
		 * @return the search page running the subscription's search (from the server's path)
		 */
		public String getSearchLink() {
			try {
				// The search is encoded so that it stays one query value. The link is relative,
				// with no leading '/'.
				return "search/index.faces?n=" + URLEncoder.encode(subscription.getSearchNode(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e); // UTF-8 is always there
			}
		}
	}

	public TableEntry createEntry(Subscription subscription) {
		return new TableEntry(subscription);
	}

	/**
	 * Sorts the entries by name, in the locale's order.
	 * 
	 * @param descending true for the reverse order
	 */
	public void sortSubscriptions(List<TableEntry> entries, final boolean descending) {
		// The collator uses the JVM's default locale, so case and accents are ordered as that
		// locale orders them, not by character code.
		final Collator collator = Collator.getInstance();
		Collections.sort(entries, new Comparator<TableEntry>() {
			public int compare(TableEntry e1, TableEntry e2) {
				int compared = collator.compare(e1.getName(), e2.getName());
				// Collections.sort is stable, so entries with equal names keep their order either
				// way.
				return descending ? -compared : compared;
			}
		});
	}
}
