package pagecode.admin.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.CustomReviewProcess;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.problems.admin.ProblemsAdminServiceImpl;
import com.ibm.ram.problems.cq.CQAdminTeamConfig;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.policy.EchoGovernorTemplate;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.CustomReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserGroupReviewGroup;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSearchUtilities;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.model.SelectItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesBeans;
import pagecode.FacesRequest;
import pagecode.includes.UserSearchDialog;
import stubservers.ClearQuestServer;

/**
 * The pages of a community's review processes: a new review process started on the processes page,
 * given its name, a condition, reviewers (found with the user search dialog) and a review board on
 * the editing page over several requests, and stored; a second process of the same name is refused.
 * A ClearQuest review maps the review's comments to the Comments field of its record type. A policy
 * added to a process leaves the menu of the policies to add. ClearQuest and custom review processes
 * are started on the processes page.
 */
public class CreateReviewTest {

	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static ClearQuestServer clearQuest;

	private final Map<String, Object> session = new HashMap<String, Object>();

	private FacesRequest request;

	private ResourceGroup community;

	@BeforeClass
	public static void server() throws Exception {
		File folder = Files.createTempDirectory("clearquest").toFile(); //$NON-NLS-1$
		new File(folder, "SAMPL").mkdirs(); //$NON-NLS-1$
		FileWriter entity = new FileWriter(new File(folder, "SAMPL/Defect.entity")); //$NON-NLS-1$
		entity.write("states=Submitted,Approved,Rejected\nfields=id,Headline,Comments,Note_Entry\nreadonly=id\n"); //$NON-NLS-1$
		entity.close();
		clearQuest = new ClearQuestServer(0, folder, null);
		clearQuest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		clearQuest.close();
	}

	@Before
	public void community() throws Exception {
		community = SecurityManager.getManager().createGroup(admin, "Review pages " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[0]);
	}

	@After
	public void end() {
		if (request != null) {
			request.end();
		}
	}

	/**
	 * Starts the next request of the administrator's session, with the community and the parameters;
	 * its managed beans are the request's attributes.
	 */
	private void next(String... parameters) {
		if (request != null) {
			request.end();
		}
		request = new FacesRequest(session, admin.getUid()) {
			private final Application beans = new FacesBeans();

			public Application getApplication() {
				return beans;
			}
		};
		request.parameters.put("gid", String.valueOf(community.getId())); //$NON-NLS-1$
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
	}

	private CreateReview page() {
		return new CreateReview() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	/**
	 * Starts a new built-in review on the processes page and stores it with the editing page.
	 */
	private String createReview(String name) {
		next("type", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(new Review() {
			public IUser getRAMUser() {
				return admin;
			}
		}.doCreateReviewProcess());
		assertEquals("/ram/admin/group/createReview.faces?gid=" + community.getId(), request.redirect); //$NON-NLS-1$

		next();
		CreateReview page = page();
		assertTrue(page.getReviewDefinitionInfo().isDefaultReview());
		assertEquals(1, page.getNoConditionsSelectedMessages().size());
		page.getReviewDefinitionInfo().getReviewConfiguration().setName(name);
		page.setSelectedAssetType(null); // any asset
		page.doAddAssetTypeCondition();

		next();
		UserSearchDialog dialog = new UserSearchDialog();
		dialog.setSearchMode("reviewers"); //$NON-NLS-1$
		request.attributes.put("pc_UserSearchDialog", dialog); //$NON-NLS-1$
		page().getUserSearchDialogHandler().handleSearchResults(UserSearchUtilities.createResultsForUser("bob"), false); //$NON-NLS-1$
		dialog.setSearchMode("reviewBoard"); //$NON-NLS-1$
		page().getUserSearchDialogHandler().handleSearchResults(UserSearchUtilities.createResultsForUser("alice"), false); //$NON-NLS-1$

		next();
		page = page();
		assertEquals(0, page.getNoConditionsSelectedMessages().size());
		assertEquals(1, page.getReviewDefinitionInfo().getReviewerGroups()[0].getActualUsersCount());
		return page.doCreateReview();
	}

	@Test
	public void reviewProcessCreatedAndRefusedTwice() throws Exception {
		assertEquals("success", createReview("Design review")); //$NON-NLS-1$ //$NON-NLS-2$
		List<ReviewProcess> stored = IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(community).getReviewProcesses();
		assertEquals(1, stored.size());
		assertNull(session.get(CreateReview.REVIEW_PROCESS_KEY + "-1")); //$NON-NLS-1$

		next("rpid", String.valueOf(stored.get(0).getId())); //$NON-NLS-1$
		CreateReview page = page();
		UserAndUserGroupConfiguration config = page.getReviewDefinitionInfo().getReviewConfiguration();
		assertEquals("Design review", config.getName()); //$NON-NLS-1$
		assertEquals(Arrays.asList("bob"), Arrays.asList(config.getUsersReviewerGroup().getUids())); //$NON-NLS-1$
		assertEquals(Arrays.asList("alice"), config.getReviewBoardUids()); //$NON-NLS-1$
		assertEquals(1, config.getConditionSets().length);

		assertEquals("", createReview("Design review")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList(WebMessages.getString("errorMessage_duplicate_review_name")), //$NON-NLS-1$
				request.summaries("createForm:processName")); //$NON-NLS-1$
		assertEquals(1, IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(community).getReviewProcesses().size());
	}

	/**
	 * The record type's Comments field takes the review's comments, once: Note_Entry, the fallback,
	 * is not mapped too.
	 */
	@Test
	public void clearQuestCommentsMappedOnce() throws Exception {
		CQAdminTeamConfig connection = new CQAdminTeamConfig();
		connection.setName("Defects"); //$NON-NLS-1$
		connection.setTeamId(community.getId());
		connection.setURL("http://localhost:" + clearQuest.getPort()); //$NON-NLS-1$
		connection.setDatabase("SAMPL"); //$NON-NLS-1$
		connection = (CQAdminTeamConfig) ProblemsAdminServiceImpl.storeDefectRepoConfig(connection, false);
		ReviewDefinitionInfo info = new ReviewDefinitionInfo(new ClearQuestReviewConfiguration(), community);
		info.setProblemTrackingRepoConfig(connection);
		session.put(CreateReview.REVIEW_PROCESS_KEY + "-1", info); //$NON-NLS-1$

		next("entityCombo", "Defect"); //$NON-NLS-1$ //$NON-NLS-2$
		request.attributes.put("pc_AdditionalFields", new AdditionalFields()); //$NON-NLS-1$
		CreateReview page = page();
		assertEquals(ReviewConstants.PROCESS_TYPE_CLEARQUEST, page.getReviewDefinitionInfo().getReviewType());
		List names = page.getAllPossibleFieldMapNames();
		assertEquals(3, names.size()); // id is read only
		assertEquals("Headline", ((SelectItem) names.get(0)).getValue()); //$NON-NLS-1$
		ClearQuestReviewConfiguration config = (ClearQuestReviewConfiguration) info.getReviewConfiguration();
		assertEquals("Defect", config.getEntityName()); //$NON-NLS-1$
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Comments", "Comments"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(expected, page.getFieldMap());
		assertEquals(Arrays.asList("Submitted", "Approved", "Rejected"), Arrays.asList(page.getAllStateNames())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNotNull(config.getBackendId());
	}

	/**
	 * A custom review process the test registers as an extension.
	 */
	public static class SignOff extends CustomReviewProcess {
		public String[] getNonFinalStateNames() {
			return new String[] { "Proposed" }; //$NON-NLS-1$
		}

		public ConfigurationDetails[] getConfigurationDetails() {
			return new ConfigurationDetails[] { new ConfigurationDetails("board", "Board", "Who signs off", false, false) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @return the page that edits the process started on the processes page, of the kind given
	 */
	private CreateReview start(String type) {
		next("type", type); //$NON-NLS-1$
		new Review() {
			public IUser getRAMUser() {
				return admin;
			}
		}.doCreateReviewProcess();
		next();
		return page();
	}

	@Test
	public void clearQuestAndCustomProcessesStarted() throws Exception {
		ExtensionPoint extension = ExtensionManager.getInstance().createExtensionPoint(admin, Locale.ENGLISH, null,
				SignOff.class.getName(), ExtensionPointKind.CUSTOM_REVIEW_LITERAL, null, null);
		assertTrue(start("1").getReviewDefinitionInfo().isClearQuestReview()); //$NON-NLS-1$
		CreateReview page = start("3:" + extension.getId()); //$NON-NLS-1$
		assertTrue(page.getReviewDefinitionInfo().isCustomReview());
		assertEquals("board", page.getCustomReviewDetails()[0].getKey()); //$NON-NLS-1$
	}

	/**
	 * The menu of the policies to add, made before Add, is made again without the policy added (the
	 * next post would be refused with a value the menu no longer has, and the policy's settings
	 * lost), and again with it once it is removed. The settings are stored with the process.
	 */
	@Test
	public void addedPolicyLeavesTheMenu() throws Exception {
		ExtensionManager.getInstance().createExtensionPoint(admin, Locale.ENGLISH, null, EchoGovernorTemplate.class.getName(),
				ExtensionPointKind.POLICY_GOVERNOR_LITERAL, null, null);
		CreateReview page = start("0"); //$NON-NLS-1$
		page.setSelectedPolicy((Policy) ((SelectItem) page.getNewPolicyList().get(0)).getValue());
		page.doAddPolicy();
		assertTrue(page.getNewPolicyList().isEmpty());

		next();
		page = page();
		page.setSelectedPolicyForConfigId("ECHO"); //$NON-NLS-1$
		page.getConfigPolicyTableEntries()[0].setValue("2"); //$NON-NLS-1$
		page.doConfigPolicy();
		page.getReviewDefinitionInfo().getReviewConfiguration().setName("Echoed"); //$NON-NLS-1$
		assertEquals("success", page.doCreateReview()); //$NON-NLS-1$
		ReviewProcess stored = IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(community).getReviewProcesses().get(0);
		assertEquals("2", ((Map) new ReviewDefinitionInfo(stored).getReviewConfiguration().getPolicyConfigs().get("ECHO")).get("code")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		next("rpid", String.valueOf(stored.getId()), "policyID", "ECHO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		page = page();
		assertTrue(page.getNewPolicyList().isEmpty());
		page.doRemovePolicy();
		assertEquals(1, page.getNewPolicyList().size());
	}

	/**
	 * A policy process without a name is refused, also when stored again after the warning that no
	 * policy trigger is chosen.
	 */
	@Test
	public void unnamedPolicyProcessRefusedTwice() throws Exception {
		assertEquals("", start("4").doCreateReview()); //$NON-NLS-1$ //$NON-NLS-2$
		next();
		assertEquals("", page().doCreateReview()); //$NON-NLS-1$
		assertTrue(IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(community).getReviewProcesses().isEmpty());
	}

	/**
	 * Adding a user group as reviewer when the community has none changes nothing.
	 */
	@Test
	public void noUserGroupToAdd() throws Exception {
		CreateReview page = start("0"); //$NON-NLS-1$
		page.doAddReviewUserGroup();
		assertNull(page.getReviewDefinitionInfo().getUserGroupReviewGroups());
	}

	/**
	 * The user groups reviewing in a state of a custom review process are written to its configuration.
	 */
	@Test
	public void customStateUserGroupsKept() {
		CustomReviewConfiguration config = new CustomReviewConfiguration(1, SignOff.class.getName());
		UserGroupReviewGroup group = new UserGroupReviewGroup(7, 1);
		new UserAndUserGroupReviewProcessInfo.StateSpecificReviewerGroupEntry("Review", config).setUserGroupReviewGroups( //$NON-NLS-1$
				new UserAndUserGroupReviewProcessInfo.UserGroupReviewGroupEntry[] { new UserAndUserGroupReviewProcessInfo.UserGroupReviewGroupEntry(group) });
		assertEquals(Arrays.asList(group), Arrays.asList(config.getUserGroupReviewerGroups()));
	}
}
