/*
 * Exercises asset search, search subscriptions and download metrics against a repository whose
 * storage lives in a new temporary folder. The class setup creates two communities and three
 * assets submitted by alice, kept in static fields shared by all tests. The search helper builds
 * every query as alice, sorted by name, with an optional facet selection; the names helper reduces
 * results to their asset names so order can be compared as one string. The subscription and
 * download tests compare counts before and after their own calls, because they read
 * repository-wide totals.
 */
package com.ibm.ram.repository.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.metrics.MetricResults;
import com.ibm.ram.repository.metrics.MetricsQueryBuilder;
import com.ibm.ram.repository.metrics.RepositoryMetricsManager;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.Subscription;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.subscription.SubscriptionManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assets found by their text and narrowed by a facet, a search subscribed to, and the downloads of
 * assets counted by the repository's metrics.
 */
public class AssetSearchTest {

	private static final AssetManager manager = AssetManager.getInstance();

	private static final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$

	/**
	 * Set once in the class setup and shared by all tests, which must therefore not change these
	 * assets.
	 */
	private static ResourceGroup tools;
	private static ResourceGroup finance;
	private static IAsset parser;
	private static IAsset gateway;

	/**
	 * All three names start with Zebra, and exactly two of the assets mention payments: the parser
	 * in tools and the gateway in finance, while the invoice printer in finance mentions neither.
	 */
	@BeforeClass
	public static void assets() throws Exception {
		File temp = Files.createTempDirectory("search").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		tools = SecurityManager.getManager().createGroup(admin, "Search tools", null, new String[0]); //$NON-NLS-1$
		finance = SecurityManager.getManager().createGroup(admin, "Search finance", null, new String[0]); //$NON-NLS-1$
		parser = submit("Zebra payment parser", "Reads the payments of a bank", tools); //$NON-NLS-1$ //$NON-NLS-2$
		gateway = submit("Zebra payment gateway", "Sends payments", finance); //$NON-NLS-1$ //$NON-NLS-2$
		submit("Zebra invoice printer", "Prints invoices", finance); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Alice submits an asset of the community.
	 */
	private static IAsset submit(String name, String description, ResourceGroup group) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		builder.getManifest().setShortDescription(description);
		CommunityInformation community = new CommunityInformation();
		community.setId(group.getId());
		community.setName(group.getName());
		builder.setCommunity(community);
		return manager.submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null, null);
	}

	/**
	 * Runs as alice, sorted by name; an empty selection list is passed when no facet is given, not
	 * null.
	 */
	private static SearchResults search(String text, FacetSelection selection) throws InvalidQueryException {
		QueryBuilder query = new QueryBuilder(alice);
		query.addQuery(new BasicQuery(text));
		query.setFacetSelections(selection == null ? Collections.EMPTY_LIST : Collections.singletonList(selection));
		query.setSort(AssetManager.SORT_NAME);
		query.setRecordSearch(true);
		return manager.searchAssets(query);
	}

	private static List<String> names(SearchResults results) {
		List<String> names = new ArrayList<String>();
		for (AbstractSearchAsset asset : results.getAssets()) {
			names.add(asset.getName());
		}
		return names;
	}

	@Test
	public void byTextThenByFacet() throws Exception {
		// Only the two payment assets match; sorting by name puts the gateway before the parser.
		SearchResults found = search("zebra payments", null); //$NON-NLS-1$
		assertEquals(2, found.getTotalMatches());
		assertEquals("[Zebra payment gateway, Zebra payment parser]", names(found).toString()); //$NON-NLS-1$

		Facet communities = found.getFacet(FacetConverter.COMMUNITY_FACET_NAME);
		assertNotNull(communities);
		FacetItem financeItem = null;
		// Facet items carry internal names; the repository's facet mappings translate them into
		// the community's display name, which is how the finance item is found.
		for (FacetItem item : communities.getItems()) {
			if ("Search finance".equals(manager.getFacetMappingsSet().getMappings().getMapping(item.getFacetName(), //$NON-NLS-1$
					item.getItemName()))) {
				financeItem = item;
			}
		}
		assertNotNull(financeItem);
		// Among the two matches only the gateway is in finance, so its count is 1 even though the
		// community holds two assets.
		assertEquals(1, financeItem.getCount());

		// Selecting the finance item keeps the text query, so the invoice printer, which does not
		// match it, stays out and only the gateway remains.
		SearchResults narrowed = search("zebra payments", new FacetSelection(FacetConverter.COMMUNITY_FACET_NAME, //$NON-NLS-1$
				financeItem.getItemName()));
		assertEquals("[Zebra payment gateway]", names(narrowed).toString()); //$NON-NLS-1$

		// Only the invoice printer is named zebra without payments in its description, so the
		// total is 1; adding the two payment assets gives the three zebra assets.
		assertEquals(3, search("name:(zebra) -description:(payments)", null).getTotalMatches() + 2); //$NON-NLS-1$
	}

	@Test
	public void invalidFacetSelection() {
		// A facet name that no asset has makes the search throw, and the exception carries the
		// very selection object that was passed.
		FacetSelection bogus = new FacetSelection("fBogus", "x"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			search("zebra", bogus); //$NON-NLS-1$
			fail("a selection of a facet no asset has was searched"); //$NON-NLS-1$
		} catch (InvalidQueryException e) {
			assertSame(bogus, e.getInvalidFacetSelection());
		}
		try {
			// A syntax error throws the same exception type, but with no facet selection attached.
			search("zebra AND (", null); //$NON-NLS-1$
			fail("a query out of the syntax was searched"); //$NON-NLS-1$
		} catch (InvalidQueryException e) {
			assertEquals(null, e.getInvalidFacetSelection());
		}
	}

	@Test
	public void subscriptionRecorded() {
		// Counts are taken before and after, because the weekly total includes subscriptions made
		// outside this test.
		long before = RepositoryMetricsManager.getInstance().getSubscriptionCount("week"); //$NON-NLS-1$
		SubscriptionManager.getInstance().addSearchSubscription(alice, "Payments", Collections.singletonList("payment"), //$NON-NLS-1$ //$NON-NLS-2$
				Collections.EMPTY_LIST, Collections.EMPTY_LIST, false, false, false, SubscriptionFrequency.WEEKLY_LITERAL);
		List<Subscription> subscriptions = SubscriptionManager.getInstance().getSubscriptions(alice, alice);
		// The newest subscription is expected to be the last in the list.
		Subscription subscription = subscriptions.get(subscriptions.size() - 1);
		assertEquals("Payments", subscription.getName()); //$NON-NLS-1$
		// The stored search node encodes the one search term given.
		assertEquals("ramSearch:(1txt,payment)", subscription.getSearchNode()); //$NON-NLS-1$
		assertEquals(SubscriptionFrequency.WEEKLY_LITERAL, subscription.getFrequency());
		assertEquals(before + 1, RepositoryMetricsManager.getInstance().getSubscriptionCount("week")); //$NON-NLS-1$
	}

	@Test
	public void downloadsCounted() throws IOException, Exception {
		long before = RepositoryMetricsManager.getInstance().getDownloadCount("week"); //$NON-NLS-1$
		// Only calls with the last argument true are counted: two for the gateway and one for the
		// parser, so three in all, while the fourth call is not.
		manager.downloadAsset(alice, gateway, RequestStatus.ALWAYS_RETURN_STATUS, true).closeIs();
		manager.downloadAsset(alice, gateway, RequestStatus.ALWAYS_RETURN_STATUS, true).closeIs();
		manager.downloadAsset(alice, parser, RequestStatus.ALWAYS_RETURN_STATUS, true).closeIs();
		manager.downloadAsset(alice, parser, RequestStatus.ALWAYS_RETURN_STATUS, false).closeIs(); // not counted
		assertEquals(before + 3, RepositoryMetricsManager.getInstance().getDownloadCount("week")); //$NON-NLS-1$

		MetricsQueryBuilder query = new MetricsQueryBuilder();
		query.setSortCategory(RepositoryMetricsManager.SortCategory.DOWNLOADS);
		List<String> names = new ArrayList<String>();
		for (MetricResults.AssetInformation asset : RepositoryMetricsManager.getInstance().getMetrics(query).getAssets()) {
			// The metric's name includes the version, so each entry reads, for example, "Zebra
			// payment gateway 1.0 2".
			names.add(asset.getName() + ' ' + asset.getDownloadCount());
		}
		// the most downloaded first
		assertTrue(names.toString(), names.indexOf("Zebra payment gateway 1.0 2") >= 0); //$NON-NLS-1$
		// Sorted by downloads, the gateway with 2 must come before the parser with 1.
		assertTrue(names.toString(), names.indexOf("Zebra payment gateway 1.0 2") < names.indexOf("Zebra payment parser 1.0 1")); //$NON-NLS-1$ //$NON-NLS-2$
		// Asks for at most 5 of alice's recent downloads; the parser was downloaded last, so it
		// comes first, and the gateway appears only once despite two downloads.
		AssetManager.RecentDownload[] recent = manager.getUserRecentDownloads(alice, null, 5);
		// the last downloaded first, each asset once
		assertEquals("Zebra payment parser", recent[0].getAsset().getName()); //$NON-NLS-1$
		assertEquals("Zebra payment gateway", recent[1].getAsset().getName()); //$NON-NLS-1$
	}
}
