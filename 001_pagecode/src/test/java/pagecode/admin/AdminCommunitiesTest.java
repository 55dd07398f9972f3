/*
 * Drives the communities admin page through simulated faces requests against a repository stored
 * in a temporary folder. Each page() call ends the previous FacesRequest, starts a new one on the
 * same session map and returns a page whose user is fixed to the repository administrator. The
 * static create helper uses its own test instance, and so its own session, to save a community and
 * find it by name. Tests check entitlements, renaming, deletion with asset moving and blank-name
 * refusal through repository queries and the request's recorded messages and redirect.
 */
package pagecode.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSearchUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;

/**
 * The communities page: the repository administrator creates a community with its administrators, edits
 * it and deletes it, moving its assets to another community; a community without a name is refused.
 */
public class AdminCommunitiesTest {

	/**
	 * Resolved once per class from the configured administrator property; pages built by page()
	 * run as this user.
	 */
	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	/**
	 * Shared by every request this instance starts, so session-scope values survive into the next
	 * page() call.
	 */
	private final Map<String, Object> session = new HashMap<String, Object>();

	private FacesRequest request;

	@BeforeClass
	public static void storage() throws Exception {
		File temp = Files.createTempDirectory("communities").toFile(); //$NON-NLS-1$
		// Set before any test touches the repository, so storage lands under a fresh temporary
		// folder.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void end() {
		// Assumes each test started at least one request; with none, request is null and this
		// throws.
		request.end();
	}

	/**
	 * @return the page of a new request of the session, for the administrator
	 */
	private AdminCommunities page() {
		if (request != null) {
			request.end();
		}
		request = new FacesRequest(session, admin.getUid());
		// Overriding getRAMUser hands the page its user directly instead of resolving one from the
		// request.
		return new AdminCommunities() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	private static ResourceGroup find(String name) {
		for (ResourceGroup group : IRepositoryAccess.FACTORY.getInstance().getResourceGroups()) {
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}

	private static ResourceGroup create(String name, String adminUid) {
		// A separate instance has a separate session, so the result entry put below stays out of
		// the calling test's session.
		AdminCommunitiesTest test = new AdminCommunitiesTest();
		AdminCommunities page = test.page();
		try {
			// Search results for the uid go under the page's result key; the entitlement
			// assertions later show that user becomes a community administrator.
			test.session.put(AdminCommunities.RESULT_KEY, UserSearchUtilities.createResultsForUser(adminUid));
			page.setGroupName(name);
			page.setGroupDescription("Made by a test"); //$NON-NLS-1$
			assertNull(page.doEditGroup());
			// A successful save returns null and records a redirect built on the "/ram" context
			// path that FacesRequest reports.
			assertEquals("/ram/admin/communities.faces", test.request.redirect); //$NON-NLS-1$
			return find(name);
		} finally {
			// Ended here because the temporary instance gets no @After call.
			test.request.end();
		}
	}

	@Test
	public void createEditAndDelete() throws Exception {
		String name = "Tools " + UniqueIDGenerator.getUniqueID(); //$NON-NLS-1$
		ResourceGroup tools = create(name, "alice"); //$NON-NLS-1$
		assertNotNull(tools);
		assertTrue(SecurityManager.getManager().getUser("alice").isEntitled(tools, Entitlement.ADMIN_LITERAL)); //$NON-NLS-1$
		assertFalse(SecurityManager.getManager().getUser("bob").isEntitled(tools, Entitlement.ADMIN_LITERAL)); //$NON-NLS-1$

		// the administrator edits it
		AdminCommunities page = page();
		page.setSelectedGroupId(String.valueOf(tools.getId()));
		assertEquals(name, page.getGroupName());
		page.setGroupName(name + " renamed"); //$NON-NLS-1$
		page.doEditGroup();
		assertEquals(name + " renamed", IRepositoryAccess.FACTORY.getInstance().getResourceGroup(tools.getId()) //$NON-NLS-1$
				.getResourceGroups().get(0).getName());

		// an asset of the community is moved to another community when the community is deleted
		ResourceGroup other = create("Other " + UniqueIDGenerator.getUniqueID(), "bob"); //$NON-NLS-1$ //$NON-NLS-2$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Kept"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation community = new CommunityInformation();
		community.setId(tools.getId());
		community.setName(name);
		builder.setCommunity(community);
		// Submitted as a draft into the community about to be deleted, so its later community id
		// shows where deletion moved it.
		IAsset asset = AssetManager.getInstance().submitAssetAsDraft(admin, builder, ManagementStyle.STANDARD_LITERAL, null, null);

		page = page();
		page.setSelectedGroupId(String.valueOf(tools.getId()));
		page.setSelectedTargetAssetGroup(other);
		// Deleting with a target group moves the asset there and removes alice's admin
		// entitlement, as checked below.
		assertNull(page.deleteRepositoryGroups());
		assertNull(find(name + " renamed")); //$NON-NLS-1$
		assertEquals(other.getId(), AssetManager.getInstance().getAsset(admin, asset.getId(), "1.0", false).getCommunityId()); //$NON-NLS-1$
		assertFalse(SecurityManager.getManager().getUser("alice").isEntitled(tools, Entitlement.ADMIN_LITERAL)); //$NON-NLS-1$
	}

	@Test
	public void communityWithoutNameIsRefused() {
		int before = IRepositoryAccess.FACTORY.getInstance().getResourceGroups().size();
		AdminCommunities page = page();
		page.setGroupName("   "); //$NON-NLS-1$
		assertNull(page.doEditGroup());
		// A whitespace-only name is refused with the message filed under the dialog's client id;
		// the dialog stays open, nothing redirects and the group count is unchanged.
		assertEquals("The community needs a name.", request.summaries("editForm:editDialog").get(0)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(page.isEditDialogVisible());
		assertNull(request.redirect);
		assertEquals(before, IRepositoryAccess.FACTORY.getInstance().getResourceGroups().size());
	}
	/**
	 * A community administrator whose search matches none of her communities may still see the page.
	 */
	@Test
	public void searchMatchingNoneOfHerCommunities() {
		create("Searched " + UniqueIDGenerator.getUniqueID(), "alice"); //$NON-NLS-1$ //$NON-NLS-2$
		final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		// Built without page() so the page runs as alice, who administers only the community just
		// made.
		request = new FacesRequest(session, alice.getUid());
		AdminCommunities page = new AdminCommunities() {
			public IUser getRAMUser() {
				return alice;
			}
		};
		page.setSearchTerm("no such community"); //$NON-NLS-1$
		assertEquals(0, page.getRepositoryGroups().size());
		// Null from checkRender means the page renders, even with no communities matching.
		assertNull(page.checkRender());
	}
}
