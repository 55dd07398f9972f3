package pagecode.admin.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defects.cq.CQQueryConfig;
import com.ibm.ram.problems.admin.ProblemTrackingAdminService;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemsConfig;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.core.StaleCacheManager;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.problems.nodes.ProblemsNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;
import stubservers.ClearQuestServer;
import stubservers.WSRRServer;

/**
 * A community's connections through their pages, against the stand-ins of a ClearQuest server and a
 * service registry: connections made, tested and deleted (those selected only), and a problem query
 * chosen by browsing the ClearQuest workspace and saved.
 */
public class ConnectionsTest {

	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static WSRRServer wsrr;

	private static ClearQuestServer clearQuest;

	private final Map<String, Object> session = new HashMap<String, Object>();

	private FacesRequest request;

	private ResourceGroup community;

	@BeforeClass
	public static void servers() throws Exception {
		// the thread serves a request of a session, as RAMServletFilter sets it up
		RepositorySessionHandler.getRepositorySessionHandler("ram").startSessionRequest("connections"); //$NON-NLS-1$ //$NON-NLS-2$
		// Port 0 lets the system pick a free port, read back with getPort(). The login "registrar"
		// with "secret" passes the connection test; "wrong" fails it.
		wsrr = new WSRRServer(0, "registrar:secret"); //$NON-NLS-1$
		wsrr.start();
		File folder = Files.createTempDirectory("clearquest").toFile(); //$NON-NLS-1$
		// The workspace tree: database SAMPL, with two empty queries in "Public Queries/Defects"
		// and a chart in "Public Queries". The browsing assertions below depend on these names.
		File queries = new File(folder, "SAMPL/Public Queries/Defects"); //$NON-NLS-1$
		queries.mkdirs();
		new File(queries, "All Defects.qry").createNewFile(); //$NON-NLS-1$
		new File(queries, "Open Defects.qry").createNewFile(); //$NON-NLS-1$
		new File(folder, "SAMPL/Public Queries/Defects by State.chart").createNewFile(); //$NON-NLS-1$
		clearQuest = new ClearQuestServer(0, folder, null);
		clearQuest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		wsrr.close();
		clearQuest.close();
	}

	@Before
	public void community() throws Exception {
		// Each test has a new community of its own, so connections made by one test are not listed
		// in another.
		community = SecurityManager.getManager().createGroup(admin, "Connections " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[0]);
	}

	@After
	public void end() {
		request.end();
	}

	/**
	 * Starts the next request of the administrator's session, with the community and the parameters.
	 */
	private void next(String... parameters) {
		if (request != null) {
			request.end();
		}
		request = new FacesRequest(session, admin.getUid());
		// Every request carries the community as "gid". The pairs that follow are put afterwards,
		// so they may replace it; an odd count throws on the last name.
		request.parameters.put("gid", String.valueOf(community.getId())); //$NON-NLS-1$
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
	}

	private Connections connections() {
		return new Connections() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	private EditWSRRRepo wsrrEditor() {
		return new EditWSRRRepo() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	/**
	 * Makes a registry connection with the page, as a new connection (dtid=newRepo) over three
	 * requests: entered, tested, saved.
	 */
	private void makeWSRRConnection(String name, String password, boolean testWorks) throws Exception {
		// The values are entered only in the first request. The second and third requests make a
		// new editor that tests and saves them, so the page must keep them in the session between
		// requests.
		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		EditWSRRRepo editor = wsrrEditor();
		assertEquals(null, editor.checkRender());
		editor.setName(name);
		editor.setUrl("http://localhost:" + wsrr.getPort()); //$NON-NLS-1$
		editor.setLogin("registrar"); //$NON-NLS-1$
		editor.setPassword(password);
		editor.setPublishType(true);

		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		editor = wsrrEditor();
		assertEquals(null, editor.doTestConnection());
		String summary = request.summaries(null).get(0);
		// The summary is the assertion's message, so a failure shows it. With testWorks false, any
		// summary but the success message passes.
		assertEquals(summary, testWorks, summary.equals(WebMessages.getString("connection_test_success"))); //$NON-NLS-1$

		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		// A connection whose test failed is still saved: the list below holds both.
		assertEquals(EditRepoBase.BACK_TO_REPOS, wsrrEditor().doSave());
	}

	private static List<String> names(Connections.WSRRRepoTableEntry[] entries) {
		List<String> names = new ArrayList<String>();
		for (Connections.WSRRRepoTableEntry entry : entries) {
			names.add(entry.getConfig().getName());
		}
		return names;
	}

	/**
	 * Two registry connections are made and tested (the wrong password fails the test); the one
	 * selected is deleted and the other kept; synchronizing tests the connection and queues it; the
	 * last one is deleted by its id.
	 */
	@Test
	public void wsrrConnectionsMadeTestedAndDeleted() throws Exception {
		makeWSRRConnection("Registry", "secret", true); //$NON-NLS-1$ //$NON-NLS-2$
		makeWSRRConnection("Other registry", "wrong", false); //$NON-NLS-1$ //$NON-NLS-2$

		next();
		Connections page = connections();
		assertEquals(null, page.checkRender());
		assertEquals(2, page.getWSRRReposCount());
		// The connections are listed in the order they were made.
		assertEquals("[Registry, Other registry]", names(page.getWSRRRepoConfigs()).toString()); //$NON-NLS-1$

		// the synchronization of the working one is queued
		long queued = StaleCacheManager.getManager().getCurrentStaleData("com.ibm.wsrr.synchronize").getVersion(); //$NON-NLS-1$
		// Index 0 is "Registry", the connection with the right password.
		assertEquals(null, page.getWSRRRepoConfigs()[0].doSynchronizeWSSRTORAM());
		assertEquals(WebMessages.getString("admin_repository_tools_wsrr_success"), request.summaries(null).get(0)); //$NON-NLS-1$
		assertEquals(queued + 1, StaleCacheManager.getManager().getCurrentStaleData("com.ibm.wsrr.synchronize").getVersion()); //$NON-NLS-1$
		assertEquals(String.valueOf(page.getWSRRRepoConfigs()[0].getConfig().getId()), StaleCacheManager.getManager()
				.getCurrentStaleData("com.ibm.wsrr.synchronize").getShortData()); //$NON-NLS-1$

		// the one selected is deleted
		next();
		page = connections();
		// Only the second connection, the one selected, is deleted.
		page.getWSRRRepoConfigs()[1].setSelected(true);
		page.doDeleteWSRRConnections();
		// A new request reads the list afresh after the deletion.
		next();
		assertEquals("[Registry]", names(connections().getWSRRRepoConfigs()).toString()); //$NON-NLS-1$

		// the last one, by its id
		next("dtid", String.valueOf(connections().getWSRRRepoConfigs()[0].getConfig().getId())); //$NON-NLS-1$
		connections().doDeleteWSRRConnection();
		next();
		assertEquals(0, connections().getWSRRReposCount());
	}

	/**
	 * A ClearQuest connection is made and tested; a problem query saved with none chosen gives the
	 * page's message; a problem query is chosen in the workspace's folders and saved with the id ClearQuest knows it by; of the two ClearQuest connections, the
	 * one selected is deleted.
	 */
	@Test
	public void clearQuestConnectionAndProblemQuery() throws Exception {
		next();
		Connections page = connections();
		page.setNewRepoDestination(Connections.CQ_CONNECTION_NAV_RULE);
		// Only the navigation rule is answered; no connection is made yet.
		assertEquals(Connections.CQ_CONNECTION_NAV_RULE, page.doCreateNewRepo());

		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		EditCQRepo editor = cqEditor();
		editor.setName("Defects"); //$NON-NLS-1$
		editor.setUrl("http://localhost:" + clearQuest.getPort() + '/'); //$NON-NLS-1$
		editor.setDatabase("NONE"); //$NON-NLS-1$
		editor.doTestConnection();
		assertTrue(request.summaries(null).get(0), request.summaries(null).get(0).startsWith(WebMessages.getString("connection_test_failed"))); //$NON-NLS-1$
		// Only the database is changed; the name and url entered in the request before are kept.
		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		editor = cqEditor();
		editor.setDatabase("SAMPL"); //$NON-NLS-1$
		editor.doTestConnection();
		assertEquals(WebMessages.getString("connection_test_success"), request.summaries(null).get(0)); //$NON-NLS-1$
		assertEquals(EditRepoBase.BACK_TO_REPOS, editor.doSave());

		next();
		Connections.DefectRepoTableEntry[] repos = connections().getDefectRepoConfigs();
		assertEquals(1, repos.length);
		assertEquals("ClearQuest", repos[0].getConfig().getType()); //$NON-NLS-1$
		String pcid = String.valueOf(repos[0].getConfig().getId());

		// saved with no query chosen: the page stays, with the message
		next("pcid", pcid); //$NON-NLS-1$
		// With no query chosen, the page stays (null) and adds exactly one message.
		assertEquals(null, queryPage().setQueryAction());
		assertEquals(1, request.summaries(null).size());

		// the workspace's root, then the folder "Public Queries/Defects", where a query is chosen
		next("pcid", pcid, "loadQueryNames", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EditProblemsQuery query = queryPage();
		assertEquals(null, query.checkRender());
		ProblemsNode[] nodes = query.getCurrentNodes();
		// At the root, only "Public Queries" is listed, not the database folder SAMPL itself.
		assertEquals(1, nodes.length);
		assertEquals("Public Queries", nodes[0].getName()); //$NON-NLS-1$
		next("pcid", pcid, "loadQueryNames", "true", "currentPath", "Public Queries/Defects"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		query = queryPage();
		nodes = query.getCurrentNodes();
		// In a folder, ".." comes first, and its path is the current path with "/.." added.
		assertEquals("..", nodes[0].getName()); //$NON-NLS-1$
		assertEquals("Public Queries/Defects/..", nodes[0].getPath()); //$NON-NLS-1$
		// Index 2 relies on ".." and "All Defects" coming before it. Query names are shown without
		// ".qry".
		assertEquals("Open Defects", nodes[2].getName()); //$NON-NLS-1$
		// The choice is made in this request but saved in the next one, so it has to last across
		// requests of the session.
		query.setSelectedQueryName(nodes[2].getPath());
		query.setSelectedQueryType(nodes[2].getType());
		query.setSelectedName("Open"); //$NON-NLS-1$
		query.setSelectedDescription("The defects still open"); //$NON-NLS-1$
		next("pcid", pcid, "loadQueryNames", "true", "currentPath", "Public Queries/Defects/.."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		query = queryPage();
		assertEquals("Public Queries", query.getCurrentPath()); //$NON-NLS-1$
		// The chart is listed beside the folder, also without its extension.
		assertEquals("[.., Defects, Defects by State]", names(query.getCurrentNodes())); //$NON-NLS-1$
		assertEquals(EditRepoBase.BACK_TO_REPOS, query.setQueryAction());

		ProblemTrackingAdminService service = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService();
		ProblemsConfig problems = service.fetchProblemsConfigById(Integer.parseInt(pcid));
		assertEquals(1, problems.getQueryConfigs().length);
		CQQueryConfig saved = (CQQueryConfig) problems.getQueryConfigs()[0];
		assertEquals("Open", saved.getName()); //$NON-NLS-1$
		// The query is saved by its path in the workspace, without the ".qry".
		assertEquals("Public Queries/Defects/Open Defects", saved.getCQQueryName()); //$NON-NLS-1$
		assertEquals(CQQueryConfig.QUERY, saved.getType());
		assertNotNull(saved.getCQQueryId());
		// "qid" reopens the saved query, showing what was saved.
		next("pcid", pcid, "qid", String.valueOf(saved.getId())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("The defects still open", queryPage().getSelectedDescription()); //$NON-NLS-1$

		// a second ClearQuest connection; the first is selected and deleted, with its query
		next("dtid", EditRepoBase.NEW_REPO_PARAM); //$NON-NLS-1$
		editor = cqEditor();
		editor.setName("More defects"); //$NON-NLS-1$
		// This url has no trailing slash, unlike the first connection's, and it is saved as well.
		editor.setUrl("http://localhost:" + clearQuest.getPort()); //$NON-NLS-1$
		editor.setDatabase("SAMPL"); //$NON-NLS-1$
		assertEquals(EditRepoBase.BACK_TO_REPOS, editor.doSave());
		next();
		page = connections();
		assertEquals(2, page.getDefectReposCount());
		// Index 0 is the first connection. Deleting it also removes its problem query, so the
		// config fetched below is null.
		page.getDefectRepoConfigs()[0].setSelected(true);
		page.doDeleteProblemTrackingConnections();
		next();
		repos = connections().getDefectRepoConfigs();
		assertEquals(1, repos.length);
		assertEquals("More defects", repos[0].getConfig().getName()); //$NON-NLS-1$
		assertEquals(null, service.fetchProblemsConfigById(Integer.parseInt(pcid)));
	}

	private EditCQRepo cqEditor() {
		return new EditCQRepo() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	private EditProblemsQuery queryPage() {
		return new EditProblemsQuery() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	private static String names(ProblemsNode[] nodes) {
		List<String> names = new ArrayList<String>();
		for (ProblemsNode node : nodes) {
			names.add(node.getName());
		}
		return names.toString();
	}
}
