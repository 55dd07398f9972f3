package com.ibm.ram.repository.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AttributeType;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.RestServlet;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An asset read through the REST servlet as XML and JSON, updated with a PUT, not found, not
 * modified, and refused to the anonymous user, who is sent to sign in.
 */
public class RestServletTest {

	private static final RestServlet servlet = new RestServlet();

	private static IAsset asset;

	/**
	 * Alice submits the asset "Parser" 1.0.
	 */
	@BeforeClass
	public static void submit() throws Exception {
		File temp = Files.createTempDirectory("rest").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Parser"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		builder.addArtifactUrl(null, "home", "http://example.org/"); //$NON-NLS-1$ //$NON-NLS-2$
		asset = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), builder, //$NON-NLS-1$
				ManagementStyle.STANDARD_LITERAL, null, null);
	}

	/**
	 * A response that keeps its status (200 if none was set), its headers (by lower-case name),
	 * where it redirects to and what was sent.
	 */
	private static class Response implements InvocationHandler {
		int status = 200;
		String redirect;
		final Map<String, String> headers = new HashMap<String, String>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("addHeader") || name.equals("setHeader")) { //$NON-NLS-1$ //$NON-NLS-2$
				headers.put(((String) args[0]).toLowerCase(Locale.ENGLISH), (String) args[1]);
			} else if (name.equals("setContentType")) { //$NON-NLS-1$
				headers.put("content-type", (String) args[0]); //$NON-NLS-1$
			} else if (name.equals("setStatus") || name.equals("sendError")) { //$NON-NLS-1$ //$NON-NLS-2$
				status = ((Integer) args[0]).intValue();
			} else if (name.equals("sendRedirect")) { //$NON-NLS-1$
				status = HttpServletResponse.SC_FOUND;
				redirect = (String) args[0];
			} else if (name.equals("getOutputStream")) { //$NON-NLS-1$
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}

					public boolean isReady() {
						return true;
					}

					public void setWriteListener(WriteListener listener) {
					}
				};
			}
			return null;
		}

		String text() throws Exception {
			return body.toString("UTF-8"); //$NON-NLS-1$
		}
	}

	/**
	 * @param uid the signed-in user, or null for the anonymous user
	 * @param path the path after the context root, e.g. "/internal/assets/..."
	 * @param headers header name and value pairs
	 */
	private static Response call(String method, String uid, String path, String body, String... headers) throws Exception {
		HttpSession session = new ServletMocks().as(HttpSession.class);
		session.setAttribute("loginUser", new Login()); //$NON-NLS-1$
		Map<String, String> headerMap = new HashMap<String, String>();
		Object[] answers = new Object[20 + 4 * headers.length / 2];
		int n = 0;
		for (int i = 0; i < headers.length; i += 2) {
			headerMap.put(headers[i], headers[i + 1]);
			answers[n++] = "getHeader:" + headers[i]; //$NON-NLS-1$
			answers[n++] = headers[i + 1];
			answers[n++] = "getHeaders:" + headers[i]; //$NON-NLS-1$
			answers[n++] = Collections.enumeration(Collections.singletonList(headers[i + 1]));
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes("UTF-8")); //$NON-NLS-1$
		Object[] common = new Object[] { "getSession", session, "getRemoteUser", uid, "getMethod", method, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"getContextPath", "/ram", "getRequestURI", "/ram" + path, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"getRequestURL", new StringBuffer("http://localhost/ram" + path), //$NON-NLS-1$ //$NON-NLS-2$
				"getParameterMap", new HashMap<String, String[]>(), //$NON-NLS-1$
				"getHeaderNames", Collections.enumeration(headerMap.keySet()), //$NON-NLS-1$
				"getInputStream", new ServletInputStream() { //$NON-NLS-1$
					public int read() {
						return in.read();
					}

					public boolean isFinished() {
						return in.available() == 0;
					}

					public boolean isReady() {
						return true;
					}

					public void setReadListener(ReadListener listener) {
					}
				} };
		System.arraycopy(common, 0, answers, n, common.length);
		HttpServletRequest request = new ServletMocks(java.util.Arrays.copyOf(answers, n + common.length)).as(HttpServletRequest.class);
		Response response = new Response();
		HttpServletResponse httpResponse = (HttpServletResponse) Proxy.newProxyInstance(
				HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, response);
		// as the filter does for each request
		RepositorySessionHandler handler = RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		RepositorySessionHandler.SessionState state = handler.startSessionRequest("session"); //$NON-NLS-1$
		try {
			servlet.service(request, httpResponse);
		} finally {
			handler.endSessionRequest(state);
		}
		return response;
	}

	private static String assetPath() throws Exception {
		return "/internal/assets/" + URLEncoder.encode(asset.getId(), "UTF-8") + "/1.0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void assetReadAsXmlAndJson() throws Exception {
		Response xml = call("GET", "bob", assetPath(), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, xml.status);
		assertTrue(xml.headers.get("content-type").startsWith("text/xml")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(xml.text(), xml.text().contains("<dc:title>Parser</dc:title>")); //$NON-NLS-1$
		assertTrue(xml.text(), xml.text().contains("artifactDetails/home")); //$NON-NLS-1$
		assertNotNull(xml.headers.get("etag")); //$NON-NLS-1$

		Response json = call("GET", "bob", assetPath() + ".json", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, json.status);
		assertTrue(json.headers.get("content-type").startsWith("application/json")); //$NON-NLS-1$ //$NON-NLS-2$
		Asset read = JsonUtil.getGson().fromJson(json.text(), Asset.class);
		assertEquals("Parser", JAXButil.toString(read.getTitle())); //$NON-NLS-1$
		assertEquals(asset.getId(), read.getId().getGUID());
		assertEquals("1.0", read.getId().getVersion()); //$NON-NLS-1$
	}

	@Test
	public void artifactListReadAsJson() throws Exception {
		Response json = call("GET", "bob", assetPath() + "/artifactDetails.json", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, json.status);
		assertTrue(json.headers.get("content-type").startsWith("application/json")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json.text(), json.text().contains("home")); //$NON-NLS-1$
	}

	@Test
	public void assetUpdatedWithPut() throws Exception {
		Response json = call("GET", "alice", assetPath() + ".json", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Asset read = JsonUtil.getGson().fromJson(json.text(), Asset.class);
		read.setDescription(JAXButil.getSimpleLiteral("Parses the input")); //$NON-NLS-1$

		Response bobs = call("PUT", "bob", assetPath(), JsonUtil.getGson().toJson(read), //$NON-NLS-1$ //$NON-NLS-2$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(HttpServletResponse.SC_FORBIDDEN, bobs.status); // only the owner updates

		Response put = call("PUT", "alice", assetPath(), JsonUtil.getGson().toJson(read), //$NON-NLS-1$ //$NON-NLS-2$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(put.text(), 200, put.status);
		IAsset updated = AssetManager.getInstance().getAsset(SecurityManager.getManager().getUser("bob"), asset.getId(), //$NON-NLS-1$
				"1.0", false); //$NON-NLS-1$
		assertEquals("Parses the input", updated.getManifestAccessor().getManifest().getDescription().getValue()); //$NON-NLS-1$
		assertEquals("home", updated.getManifestAccessor().getSolution().getArtifact().get(0).getName()); // kept //$NON-NLS-1$

		// the asset was read before the update
		Response stale = call("PUT", "alice", assetPath(), JsonUtil.getGson().toJson(read), //$NON-NLS-1$ //$NON-NLS-2$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(HttpServletResponse.SC_CONFLICT, stale.status);
	}

	@Test
	public void unknownAssetNotFound() throws Exception {
		Response response = call("GET", "bob", "/internal/assets/%7Bnone%7D/1.0", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_NOT_FOUND, response.status);
	}

	@Test
	public void notModifiedForTheClientsEtag() throws Exception {
		Response first = call("GET", "bob", assetPath(), null); //$NON-NLS-1$ //$NON-NLS-2$
		String etag = first.headers.get("etag"); //$NON-NLS-1$
		Response again = call("GET", "bob", assetPath(), null, "If-None-Match", etag); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_NOT_MODIFIED, again.status);
		assertEquals(0, again.body.size());
		Response other = call("GET", "bob", assetPath(), null, "If-None-Match", "\"0-0\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(200, other.status);
	}

	@Test
	public void anonymousSentToSignIn() throws Exception {
		Response response = call("GET", null, assetPath(), null); //$NON-NLS-1$
		assertEquals(HttpServletResponse.SC_FOUND, response.status);
		assertTrue(response.redirect, response.redirect.startsWith("/ram/secure/loginProxy.faces?origin=")); //$NON-NLS-1$
	}

	/**
	 * Bob, the reviewer of a community's review process, approves alice's asset under review by
	 * posting his vote to the asset's current state history; alice, who does not review, cannot.
	 */
	@Test
	public void votesCastOnTheCurrentStateHistory() throws Exception {
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		IUser admin = SecurityManager.getManager().getUser("admin"); //$NON-NLS-1$
		ResourceGroup community = SecurityManager.getManager().createGroup(admin, "Votes " + UniqueIDGenerator.getUniqueID(), //$NON-NLS-1$
				null, new String[0]);
		UserAndUserGroupConfiguration config = new UserAndUserGroupConfiguration(ReviewConstants.PROCESS_TYPE_BUILTIN);
		config.setName("Votes"); //$NON-NLS-1$
		config.addCondition(null, null);
		config.getUsersReviewerGroup().setUids(new String[] { "bob" }); //$NON-NLS-1$
		pagecode.admin.group.CreateReview.createReviewProcess(admin, IRepositoryAccess.FACTORY.getInstance(), community, -1,
				Utilities.encodeToString(config.serialize()), -1);
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Voted"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation information = new CommunityInformation();
		information.setId(community.getId());
		builder.setCommunity(information);
		IAsset voted = ReviewManager.getInstance().processInitialState(
				AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null, null), alice);
		String path = "/internal/assets/" + URLEncoder.encode(voted.getId(), "UTF-8") + "/1.0/stateHistories/current.json"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		StateHistory history = new StateHistory();
		Vote vote = new Vote();
		VoteChoice choice = new VoteChoice();
		choice.setValue(VoteChoice.APPROVE);
		vote.setChoice(choice);
		Comment said = new Comment();
		said.setBody("Well done"); //$NON-NLS-1$
		vote.setComment(JAXBLinksUtil.getLink(null, null, said));
		history.getVotes().add(vote);

		Response alices = call("POST", "alice", path, JsonUtil.getGson().toJson(history), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(HttpServletResponse.SC_FORBIDDEN, alices.status);
		Response bobs = call("POST", "bob", path, JsonUtil.getGson().toJson(history), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(bobs.text(), 200, bobs.status);
		assertEquals(State.APPROVED.getId(), AssetManager.getInstance().getAsset(alice, voted.getId(), "1.0", false).getStateId()); //$NON-NLS-1$
		assertTrue(bobs.text(), bobs.text().contains("Well done")); // the vote's comment kept //$NON-NLS-1$
		Response again = call("POST", "bob", path, JsonUtil.getGson().toJson(history), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(HttpServletResponse.SC_CONFLICT, again.status); // no longer under review
	}

	/**
	 * Alice's comment posted to the current state history of her asset is kept, with her as its
	 * submitter, and read with the asset (JSON) and with the state history (XML).
	 */
	@Test
	public void commentsKeptWithTheCurrentStateHistory() throws Exception {
		StateHistory history = new StateHistory();
		Comment comment = new Comment();
		comment.setBody("Nice one"); //$NON-NLS-1$
		history.getComments().add(JAXBLinksUtil.getLink(null, null, comment));
		Response posted = call("POST", "alice", assetPath() + "/stateHistories/current.json", JsonUtil.getGson().toJson(history), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(posted.text(), 200, posted.status);
		Asset read = JsonUtil.getGson().fromJson(call("GET", "bob", assetPath() + ".json", null).text(), Asset.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Comment kept = read.getStateHistories().get(0).getValue().getComments().get(0).getValue();
		assertEquals("Nice one", kept.getBody()); //$NON-NLS-1$
		assertEquals("alice", JAXButil.toString(kept.getSubmitter().getTitle())); //$NON-NLS-1$
		String xml = call("GET", "bob", assetPath() + "/stateHistories/current.xml", null).text(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(xml, xml.contains("Nice one")); //$NON-NLS-1$
	}

	/**
	 * Alice's asset is read with its state and the real size of its file (given as 0); archived
	 * through the action link of a PUT, it is read as Archived.
	 */
	@Test
	public void stateAndSizesReadAndAssetArchived() throws Exception {
		File temp = Files.createTempDirectory("sizes").toFile(); //$NON-NLS-1$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Sized"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		File file = delta.createArtifactFile("/", "a.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(file.toPath(), "hello world".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		delta.addFileToDelta(file);
		builder.addArtifact(null, "a.txt", null, 0, new Timestamp(0)); //$NON-NLS-1$
		IAsset sized = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), builder, //$NON-NLS-1$
				ManagementStyle.STANDARD_LITERAL, delta, null);
		delta.close();
		String path = "/internal/assets/" + URLEncoder.encode(sized.getId(), "UTF-8") + "/1.0.json"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Asset read = JsonUtil.getGson().fromJson(call("GET", "alice", path, null).text(), Asset.class); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Draft", JAXButil.toString(read.getState().getTitle())); //$NON-NLS-1$
		assertEquals(11, read.getArtifacts().get(0).getValue().getSize());

		read.setAction(JAXBLinksUtil.getLink("Archive", JAXBLinksUtil.ACTIONS_PATH + JAXBLinksUtil.LEGACY_WORKFLOW_ID + "/archive", //$NON-NLS-1$ //$NON-NLS-2$
				(Action) null));
		Response put = call("PUT", "admin", path, JsonUtil.getGson().toJson(read), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(put.text(), 200, put.status);
		read = JsonUtil.getGson().fromJson(call("GET", "alice", path, null).text(), Asset.class); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Archived", JAXButil.toString(read.getState().getTitle())); //$NON-NLS-1$
	}

	/**
	 * The administrator makes a relationship type with PUT, which the list of relationship types
	 * then holds and the wizard's lookup knows; bob may not make one.
	 */
	@Test
	public void relationshipTypeMadeAndListed() throws Exception {
		String name = "uses " + UniqueIDGenerator.getUniqueID(); //$NON-NLS-1$
		String path = "/internal/relationshipTypes/" + JAXButil.urlEncode(name) + ".json"; //$NON-NLS-1$ //$NON-NLS-2$
		String type = "{\"name\":\"" + name + "\",\"reverseName\":\"used by\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(HttpServletResponse.SC_FORBIDDEN, call("PUT", "bob", path, type, "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Response made = call("PUT", "admin", path, type, "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(made.text(), 200, made.status);
		String list = call("GET", "bob", "/internal/relationshipTypes.json", null).text(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(list, list.contains(type));
		assertEquals(name, AssetRelationshipManager.getInstance().getLookupTables().getNameFromDisplayName(name));
	}

	/**
	 * The latest version read without a version; the actions alice may take; her build's use
	 * recorded; the asset retired through the action link of a PUT, and then deleted.
	 */
	@Test
	public void latestVersionActionsActivitiesRetireAndDelete() throws Exception {
		IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName("Retired"); //$NON-NLS-1$
		builder.setVersion("2.0"); //$NON-NLS-1$
		IAsset retired = AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null,
				null);
		String path = "/internal/assets/" + URLEncoder.encode(retired.getId(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

		Response latest = call("GET", "alice", path + ".json", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(latest.text(), 200, latest.status);
		assertEquals("2.0", JsonUtil.getGson().fromJson(latest.text(), Asset.class).getId().getVersion()); //$NON-NLS-1$

		Response actions = call("GET", "alice", path + "/2.0/availableActions.json", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(actions.text(), actions.text().contains(RetireWorkflow.PhaseOutAction.ID));

		Response activities = call("POST", "alice", path + "/2.0/activities.json", //$NON-NLS-1$ //$NON-NLS-2$
				"[{\"activityType\":\"AssetBuildActivity\",\"label\":\"nightly 7\"}]", "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(activities.text(), HttpServletResponse.SC_NO_CONTENT, activities.status);

		Asset read = JsonUtil.getGson().fromJson(latest.text(), Asset.class);
		read.setAction(JAXBLinksUtil.getLink(RetireWorkflow.PhaseOutAction.NAME, RetireWorkflow.PhaseOutAction.HREF, (Action) null));
		Response put = call("PUT", "admin", path + "/2.0.json", JsonUtil.getGson().toJson(read), //$NON-NLS-1$ //$NON-NLS-2$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(put.text(), 200, put.status);
		assertEquals(ReviewManager.getStateNamed("Retired").getId(), //$NON-NLS-1$
				AssetManager.getInstance().getAsset(alice, retired.getId(), "2.0", false).getStateId()); //$NON-NLS-1$

		assertEquals(HttpServletResponse.SC_FORBIDDEN, call("DELETE", "bob", path + "/2.0", null).status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_NO_CONTENT, call("DELETE", "alice", path + "/2.0", null).status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(HttpServletResponse.SC_NOT_FOUND, call("GET", "alice", path + ".json", null).status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Alice puts a new asset with her tag, a category of a loaded library, a related asset and an
	 * attribute's value, which its GET gives back; a category the repository lacks is refused.
	 */
	@Test
	public void tagCategoryRelationshipAndAttributeKept() throws Exception {
		IUser admin = SecurityManager.getManager().getUser("admin"); //$NON-NLS-1$
		File zip = File.createTempFile("library", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("categories.xmi")); //$NON-NLS-1$
		out.write(("<defaultprofile:ClassificationSchema xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " //$NON-NLS-1$
				+ "xmlns:defaultprofile=\"http:///defaultprofile.ecore\" name=\"Rest kinds\"><descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Tools\"/>" //$NON-NLS-1$
				+ "</defaultprofile:ClassificationSchema>").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		out.close();
		ImportExportManager importer = new ImportExportManager(admin);
		importer.setLibraryName("Rest kinds"); //$NON-NLS-1$
		importer.setLibraryVersion("1.0"); //$NON-NLS-1$
		new LibraryManager(admin).loadLibrary(importer.storeLibraryAsset(zip, ImportExportManager.StoreOption.optionStoreDefault)
				.getId(), "1.0"); //$NON-NLS-1$
		Attribute attribute = EMFFactory.eINSTANCE.createAttributeUnrestricted("Built " + UniqueIDGenerator.getUniqueID(), null); //$NON-NLS-1$
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { attribute }, admin);
		String path = "/internal/assets/" + URLEncoder.encode(UniqueIDGenerator.getUniqueID(), "UTF-8") + "/1.0.json"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String body = "{\"title\":{\"content\":[\"Tagged\"]},\"tag\":[{\"title\":{\"content\":[\"lexer\"]}}]," //$NON-NLS-1$
				+ "\"category\":[{\"href\":\"internal/categories/classif/rest_kinds.xmi/Tools\"}],\"relationship\":[{\"title\":{\"content\":[\"dependency\"]}," //$NON-NLS-1$
				+ "\"relationship\":{\"assetId\":{\"GUID\":\"" + asset.getId() + "\",\"version\":\"1.0\"}}}]," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"attributeValue\":[{\"name\":\"" + attribute.getName() + "\",\"value\":[\"nightly\"]}]}"; //$NON-NLS-1$ //$NON-NLS-2$
		Response put = call("PUT", "alice", path, body, "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(put.text(), HttpServletResponse.SC_CREATED, put.status);
		Asset read = JsonUtil.getGson().fromJson(call("GET", "alice", path, null).text(), Asset.class); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("lexer", JAXButil.toString(read.getTags().get(0).getTitle())); //$NON-NLS-1$
		assertEquals("classif/rest_kinds.xmi/Tools", read.getCategories().get(0).getValue().getIdentifier()); //$NON-NLS-1$
		assertEquals("Parser", read.getRelationships().get(0).getRelationship().getAssetName()); //$NON-NLS-1$
		assertEquals("dependency", JAXButil.toString(read.getRelationships().get(0).getTitle())); //$NON-NLS-1$
		assertEquals("nightly", read.getAttributeValues().get(0).getValues().get(0)); //$NON-NLS-1$
		Response unknown = call("PUT", "alice", path, body.replace("/Tools", "/Hammers"), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, unknown.status);
		assertTrue(unknown.text(), unknown.text().contains("No category classif/rest_kinds.xmi/Hammers")); //$NON-NLS-1$
	}

	/**
	 * The administrator makes a community and an attribute with POST, and renames the community
	 * with PUT; bob may not make a community.
	 */
	@Test
	public void communityAndAttributeMadeAndChanged() throws Exception {
		String name = "Made " + UniqueIDGenerator.getUniqueID(); //$NON-NLS-1$
		Community body = new Community();
		body.setName(name);
		assertEquals(HttpServletResponse.SC_FORBIDDEN, call("POST", "bob", "/internal/communities.json", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				JsonUtil.getGson().toJson(body), "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$
		Response made = call("POST", "admin", "/internal/communities.json", JsonUtil.getGson().toJson(body), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(made.text(), HttpServletResponse.SC_CREATED, made.status);
		Community community = JsonUtil.getGson().fromJson(made.text(), Community.class);
		body.setName(name + " renamed"); //$NON-NLS-1$
		Response put = call("PUT", "admin", "/internal/communities/" + community.getIdentifier() + ".json", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				JsonUtil.getGson().toJson(body), "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(put.text(), 200, put.status);
		assertEquals(name + " renamed", IRepositoryAccess.FACTORY.getInstance() //$NON-NLS-1$
				.getResourceGroup(Integer.parseInt(community.getIdentifier())).getResourceGroups().get(0).getName());

		AssetAttribute attribute = new AssetAttribute();
		attribute.setName("Build " + UniqueIDGenerator.getUniqueID()); //$NON-NLS-1$
		attribute.setType(AttributeType.TEXT);
		Response added = call("POST", "admin", "/internal/attributes.json", JsonUtil.getGson().toJson(attribute), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(added.text(), HttpServletResponse.SC_CREATED, added.status);
		String uri = JsonUtil.getGson().fromJson(added.text(), AssetAttribute.class).getIdentifier();
		assertEquals(attribute.getName(), AssetTypeManager.getInstance().getAttribute(uri).getName());
	}

	/**
	 * A new community's home page has the assets' viewlet; through the community's asset, its
	 * administrator retitles it and adds a viewlet, then its other administrator removes that one by
	 * leaving it out; a member whose role is User, and a viewlet the page does not have, are refused.
	 */
	@Test
	public void viewletsReadAndChanged() throws Exception {
		IUser admin = SecurityManager.getManager().getUser("admin"); //$NON-NLS-1$
		ResourceGroup community = SecurityManager.getManager().createGroup(admin, "Viewlets " + UniqueIDGenerator.getUniqueID(), //$NON-NLS-1$
				null, new String[] { "alice", "carol" }); //$NON-NLS-1$ //$NON-NLS-2$
		for (RepositoryRole role : SecurityManager.getManager().getRoles(community)) {
			if (role.getName().equals("User")) { //$NON-NLS-1$
				SecurityManager.getManager().getUser("bob").updateGroupRoles(admin, community, new RepositoryRole[] { role }); //$NON-NLS-1$
			}
		}
		String path = "/internal/communities/" + community.getId() + "/viewlets.json"; //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(call("GET", "bob", path, null).text().contains("\"id\":\"assets\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Response put = call("PUT", "alice", path, "[{\"id\":\"assets\",\"title\":\"Ours\",\"column\":1,\"content\":\"<b>x</b>\"}," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "{\"title\":\"News\",\"column\":2}]", "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(put.text(), 200, put.status);
		String read = call("GET", "bob", path, null).text(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(read, read.contains("\"title\":\"Ours\"") && (read.contains("<b>x</b>") || read.contains("\\u003cb\\u003ex"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(read, read.contains("\"title\":\"News\",\"column\":2")); //$NON-NLS-1$
		assertEquals(HttpServletResponse.SC_FORBIDDEN, call("PUT", "bob", path, "[]", "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(200, call("PUT", "carol", path, "[{\"id\":\"assets\",\"title\":\"Ours\"}]", "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		read = call("GET", "bob", path, null).text(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(read, read.contains("\"title\":\"Ours\"") && !read.contains("News")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(HttpServletResponse.SC_BAD_REQUEST, call("PUT", "alice", path, "[{\"id\":\"none\"}]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Carol changes a community's page after alice's change of it read the page and before it is
	 * stored: alice's change is refused with an error, not answered with the page, and carol's is kept.
	 */
	@Test
	public void viewletsChangedMeanwhileRefused() throws Exception {
		ResourceGroup community = SecurityManager.getManager().createGroup(SecurityManager.getManager().getUser("admin"), //$NON-NLS-1$
				"Meanwhile " + UniqueIDGenerator.getUniqueID(), null, new String[] { "alice", "carol" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final String path = "/internal/communities/" + community.getId() + "/viewlets.json"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, call("PUT", "carol", path, "[{\"id\":\"assets\",\"title\":\"First\"}]", "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		final Response[] alices = new Response[1];
		Thread alice = new Thread() {
			public void run() {
				try {
					alices[0] = call("PUT", "alice", path, "[{\"id\":\"assets\",\"title\":\"By alice\"}]", "Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// the asset manager stores one update at a time: alice's waits for it, having read the page
		synchronized (AssetManager.getInstance()) {
			alice.start();
			while (alice.isAlive() && alice.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			assertEquals(200, call("PUT", "carol", path, "[{\"id\":\"assets\",\"title\":\"By carol\"}]", "Content-Type", "application/json").status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		alice.join();
		assertEquals(alices[0].text(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, alices[0].status);
		String read = call("GET", "carol", path, null).text(); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(read, read.contains("By carol") && !read.contains("By alice")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
