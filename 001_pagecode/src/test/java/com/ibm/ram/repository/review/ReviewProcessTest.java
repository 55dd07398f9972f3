/*
 * Runs a community's built-in review process from start to end against a fresh repository. The
 * storage setup runs once per class; each test then gets its own community with the same process,
 * so no two tests share an asset or a review. The submit helper is how every test obtains its
 * asset: a draft owned by alice that the process applies to. Each test moves that draft into
 * review through processInitialState, and votes or a forced change then take it out. The tests
 * check the resulting state, the recorded state-change activity, the review instances and the
 * dashboard lists.
 */
package com.ibm.ram.repository.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.AssetStateChangeActivity;
import com.ibm.ram.repository.audit.Activity;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.PageRequest;
import pagecode.admin.group.CreateReview;
import pagecode.myAssets.Summary;

/**
 * A community's built-in review process at work: alice submits a draft for approval, it goes under
 * review, and the reviewers (bob and the administrator, both of whom must approve) vote on it; the
 * approved asset gets the expiration date of the process, a rejected one goes back to draft. An
 * administrator's forced state change ends the review.
 */
public class ReviewProcessTest {

	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$

	private static final IUser bob = SecurityManager.getManager().getUser("bob"); //$NON-NLS-1$

	private ResourceGroup community;

	@BeforeClass
	public static void storage() throws Exception {
		// Sets the storage folder property to a path inside a newly created temporary directory,
		// so each run gets a folder that no earlier run used.
		File temp = Files.createTempDirectory("reviews").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A community with a review process for any asset: bob and the administrator review, all must
	 * approve, alice is its review board, and an approved asset expires after a year.
	 */
	@Before
	public void community() throws Exception {
		// The unique ID in the name gives each test its own community, so reviews and activities
		// left by one test do not count in another.
		community = SecurityManager.getManager().createGroup(admin, "Reviews " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[0]);
		UserAndUserGroupConfiguration config = new UserAndUserGroupConfiguration(ReviewConstants.PROCESS_TYPE_BUILTIN);
		config.setName("Architecture review"); //$NON-NLS-1$
		// A single condition with no criteria; configurationKeptAsXML expects exactly one
		// condition set once the process is stored.
		config.addCondition(null, null);
		config.getUsersReviewerGroup().setUids(new String[] { bob.getUid(), admin.getUid() });
		// With a threshold of -1, one approval is not enough: approvedAfterItsReviewersVote sees
		// the asset stay in review after bob alone approves, and
		// backToDraftOnceTheReviewCannotApprove sees one rejection end the review.
		config.getUsersReviewerGroup().setThreshold(-1);
		config.getReviewBoardUids().add(alice.getUid());
		config.setHasExpirationDate(true);
		config.setExpirationCalendarField(Calendar.YEAR);
		config.setExpirationCalendarAmount(1);
		// The configuration is passed serialized and encoded as a string, the form
		// configurationKeptAsXML later reads back from the stored process.
		CreateReview.createReviewProcess(admin, IRepositoryAccess.FACTORY.getInstance(), community, -1,
				Utilities.encodeToString(config.serialize()), -1);
	}

	/**
	 * Builds a version 1.0 manifest with a fresh ID in the test's community and submits it as
	 * alice's draft; the asset returned is what the tests then move into review.
	 */
	private IAsset submit(String name) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation information = new CommunityInformation();
		information.setId(community.getId());
		information.setName(community.getName());
		builder.setCommunity(information);
		// Checks, before storing anything, that the community's process applies to this manifest,
		// so later state checks never fail merely because the process was skipped.
		assertTrue(Utilities.isAssetSubjectToLegacyReviewProcess(builder, community, null));
		return AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null, null);
	}

	/**
	 * Reads the recorded activities of the state-change type with no further filters; the tests
	 * expect the first entry returned to be the change their own asset just made.
	 */
	private static List<Activity> stateChanges() {
		return ActivityManager.getInstance().getActivities(new int[] { ActivityTypes.METRIC_TYPE_STATE_CHANGE }, null, null);
	}

	@Test
	public void approvedAfterItsReviewersVote() throws Exception {
		IAsset asset = submit("Parser"); //$NON-NLS-1$
		assertEquals(State.DRAFT.getId(), asset.getStateId());
		// Only the owner can submit for approval: bob gets false, alice true.
		assertFalse(ReviewManager.reviewSubmitForApproval(bob, asset)); // not his asset
		assertTrue(ReviewManager.reviewSubmitForApproval(alice, asset));

		// Entering the initial state puts the draft under review and opens a review instance,
		// which the next lines check.
		asset = ReviewManager.getInstance().processInitialState(asset, alice);
		assertEquals(State.REVIEW.getId(), asset.getStateId());
		assertEquals("Review", asset.getStateStr()); //$NON-NLS-1$
		// bob, a reviewer, gets the asset in his review table; alice, only on the review board,
		// does not.
		assertTrue(com.ibm.ram.repository.review.Utilities.shouldAddToReviewTable(asset, bob));
		assertFalse(com.ibm.ram.repository.review.Utilities.shouldAddToReviewTable(asset, alice));
		assertEquals(1, AssetManager.getInstance().getAssetReviews(admin, asset).getReviewInstances().size());
		// A positive current review instance ID marks a review in progress; it becomes -1 once the
		// review closes.
		assertTrue(AssetManager.getInstance().getAssetReviews(admin, asset).getCurrentReviewInstanceID() > 0);

		// A user outside the reviewer list is refused with an entitlement exception, not ignored.
		try {
			ReviewManager.getInstance().castVote(alice, asset, true, null);
			fail();
		} catch (RAMEntitlementException e) {
			// alice does not review
		}
		asset = ReviewManager.getInstance().castVote(bob, asset, true, "Looks good"); //$NON-NLS-1$
		assertEquals(State.REVIEW.getId(), asset.getStateId()); // the administrator has not voted
		// Having voted, bob no longer gets the asset in his review table, although the review is
		// still open.
		assertFalse(com.ibm.ram.repository.review.Utilities.shouldAddToReviewTable(asset, bob));

		asset = ReviewManager.getInstance().castVote(admin, asset, true, null);
		assertEquals(State.APPROVED.getId(), asset.getStateId());
		// Re-reads the asset as bob, so the check covers the stored state and not only the object
		// castVote returned.
		assertEquals(State.APPROVED.getId(), AssetManager.getInstance().getAsset(bob, asset.getId(), "1.0", false).getStateId()); //$NON-NLS-1$
		assertEquals(-1, AssetManager.getInstance().getAssetReviews(admin, asset).getCurrentReviewInstanceID());

		AssetStateChangeActivity approval = (AssetStateChangeActivity) stateChanges().get(0);
		assertEquals("Approved", approval.getToState()); //$NON-NLS-1$
		assertEquals("/Approved", approval.getToStateId()); //$NON-NLS-1$
		assertEquals(asset.getId(), approval.getAssetId());

		// Looks up the expiration metric recorded for the asset's stored ID; the process was set
		// to expire approved assets after one year.
		ClosableIterator<IRepositoryAccess.MetricsQueryResult> expiration = IRepositoryAccess.FACTORY.getInstance()
				.getMetricsQueryIterator(null, null, ((com.ibm.ram.repository.assets.IInternalAsset) asset).getAssetSDO().getId(),
						false, new int[] { ActivityTypes.METRIC_TYPE_ASSET_EXPIRATION });
		try {
			assertTrue(expiration.hasNext());
			Calendar expected = Calendar.getInstance();
			expected.add(Calendar.YEAR, 1);
			// Compares with one year from now and allows a difference of up to 60000 ms (one
			// minute) for the time that passed between the approval and this line.
			assertTrue(Math.abs(expiration.next().getTimestamp().getTime() - expected.getTimeInMillis()) < 60000);
		} finally {
			// The iterator is closed in finally, so it is closed even when an assertion above
			// fails.
			expiration.close();
		}

		// Voting on an asset that is no longer under review throws IllegalStateException.
		try {
			ReviewManager.getInstance().castVote(bob, asset, false, null);
			fail();
		} catch (IllegalStateException e) {
			// no longer under review
		}
	}

	/**
	 * @return the user's dashboard
	 */
	private static Summary dashboard(final IUser user) {
		// Overrides getRAMUser so the dashboard's lists are computed for the given user.
		return new Summary() {
			public IUser getRAMUser() {
				return user;
			}
		};
	}

	/**
	 * The dashboard lists the asset under review to each reviewer until he or she votes, and to the
	 * review board while the review lasts.
	 */
	@Test
	public void dashboardListsTheAssetUntilTheVote() throws Exception {
		// The page request is ended in finally, so it is ended even when an assertion fails.
		PageRequest request = new PageRequest(new HashMap<String, Object>(), "GET"); //$NON-NLS-1$
		try {
			IAsset asset = ReviewManager.getInstance().processInitialState(submit("Tokenizer"), alice); //$NON-NLS-1$
			assertEquals("Tokenizer", dashboard(bob).getAssetsToReview()[0].getName()); //$NON-NLS-1$
			assertEquals(1, dashboard(admin).getAssetsToReviewSize());
			assertEquals(0, dashboard(alice).getAssetsToReviewSize());
			// As the asset's owner and review board member, alice sees it among the assets to
			// manage until the review ends; bob does not.
			assertEquals(1, dashboard(alice).getAssetsToManageSize());
			assertEquals(0, dashboard(bob).getAssetsToManageSize());

			// After bob's vote his count falls from 1 to 0 while the administrator, who has not
			// voted yet, still has 1.
			ReviewManager.getInstance().castVote(bob, asset, true, null);
			assertEquals(0, dashboard(bob).getAssetsToReviewSize());
			assertEquals(1, dashboard(admin).getAssetsToReviewSize());
			ReviewManager.getInstance().castVote(admin, asset, true, null);
			assertEquals(0, dashboard(admin).getAssetsToReviewSize());
			assertEquals(0, dashboard(alice).getAssetsToManageSize());
		} finally {
			request.end();
		}
	}

	/**
	 * Because every reviewer must approve, one rejection is enough to end the review and return
	 * the asset to draft.
	 */
	@Test
	public void backToDraftOnceTheReviewCannotApprove() throws Exception {
		IAsset asset = ReviewManager.getInstance().processInitialState(submit("Scanner"), alice); //$NON-NLS-1$
		asset = ReviewManager.getInstance().castVote(bob, asset, false, "Needs tests"); //$NON-NLS-1$
		assertEquals(State.DRAFT.getId(), asset.getStateId());
		assertEquals("/Draft", ((AssetStateChangeActivity) stateChanges().get(0)).getToStateId()); //$NON-NLS-1$
	}

	/**
	 * A forced state change bypasses the votes, but only an administrator may make it; the review
	 * then closes and bob's pending vote is no longer requested.
	 */
	@Test
	public void forcedStateEndsTheReview() throws Exception {
		IAsset asset = ReviewManager.getInstance().processInitialState(submit("Lexer"), alice); //$NON-NLS-1$
		try {
			AssetManager.getInstance().forceStateChange(alice, asset, ReviewManager.getStateNamed("approved")); //$NON-NLS-1$
			fail();
		} catch (RAMEntitlementException e) {
			// only administrators force a state
		}
		AssetManager.getInstance().forceStateChange(admin, asset, ReviewManager.getStateNamed("approved")); //$NON-NLS-1$
		// Re-reads the stored asset, because forceStateChange is not used for a return value here.
		asset = AssetManager.getInstance().getAsset(alice, asset.getId(), "1.0", false); //$NON-NLS-1$
		assertEquals(State.APPROVED.getId(), asset.getStateId());
		assertEquals("Approved", ((AssetStateChangeActivity) stateChanges().get(0)).getToState()); //$NON-NLS-1$
		assertEquals(-1, AssetManager.getInstance().getAssetReviews(admin, asset).getCurrentReviewInstanceID());
		assertFalse(com.ibm.ram.repository.review.Utilities.shouldAddToReviewTable(asset, bob));
	}

	/**
	 * Reads the process back from the XML the repository stores for the community and checks that
	 * the fields set in community() survived serialization.
	 */
	@Test
	public void configurationKeptAsXML() throws Exception {
		ReviewConfiguration config = ReviewConfiguration.create(Utilities.decodeXML(IRepositoryAccess.FACTORY.getInstance()
				.getReviewProcesses(community).getReviewProcesses().get(0).getReviewInfoXML()));
		assertEquals("Architecture review", config.getName()); //$NON-NLS-1$
		assertEquals(ReviewConstants.PROCESS_TYPE_BUILTIN, config.getProcessType());
		assertEquals(2, ((UserAndUserGroupConfiguration) config).getUsersReviewerGroup().getUids().length);
		assertEquals(1, config.getConditionSets().length);
		assertTrue(config.getHasExpirationDate());
		// Looks up a state by its display name; the test expects this state to exist alongside the
		// process.
		assertNotNull(ReviewManager.getStateNamed("Evaluate review")); //$NON-NLS-1$
	}
}
