package com.ibm.ram.repository.web.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.jsf.components.UIAttributeInput;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.security.ServletMocks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.event.PhaseId;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesBeans;
import pagecode.FacesRequest;
import pagecode.includes.ModifyArtifacts;

/**
 * The asset wizard through its page beans, as its pages drive it in one web session of alice: a new
 * asset of her community with a file, a URL, a custom attribute and a related asset, then an update,
 * a new version and a duplicate of it; and a submit without a name, which validation refuses.
 */
public class SubmitAssetWizardTest {

	private static final AssetManager manager = AssetManager.getInstance();

	/** the attributes of the web program */
	private static final Map<String, Object> APPLICATION = new HashMap<String, Object>();

	/**
	 * Set once in storage() and shared by every test.
	 */
	private static IUser alice;

	private static String licenceURI;

	/** the attributes of the web session */
	private final Map<String, Object> session = new HashMap<String, Object>();

	/**
	 * JUnit makes a new instance per test, so each test gets its own session mock and session map.
	 */
	private final HttpSession httpSession = new ServletMocks().as(HttpSession.class);

	private WizardRequest request;

	@BeforeClass
	public static void storage() throws Exception {
		// the view root and the upload component the pages use need the EL API (the container's)
		try {
			// The test is skipped, not failed, when the EL API is missing.
			Class.forName("javax.el.ELException"); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			Assume.assumeNoException("The EL API (such as org.mortbay.jasper:apache-el) is not on the class path", e); //$NON-NLS-1$
		}
		// Every run stores its assets under a new temporary folder.
		File temp = Files.createTempDirectory("wizard").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// the thread serves a request of the session, as RAMServletFilter sets it up
		RepositorySessionHandler.getRepositorySessionHandler("ram").startSessionRequest("wizard"); //$NON-NLS-1$ //$NON-NLS-2$
		alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		Attribute licence = EMFFactory.eINSTANCE.createAttributeUnrestricted("Wizard licence", "The licence"); //$NON-NLS-1$ //$NON-NLS-2$
		licence.setAttributeType(AttributeConstants.Type.text);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { licence }, SecurityManager.getManager().getUser("admin")); //$NON-NLS-1$
		// Kept so entries of this attribute can be made and read back by URI.
		licenceURI = licence.getUriString();
		// alice may submit to one community, which the wizard takes
		SecurityManager.getManager().createGroup(SecurityManager.getManager().getUser("admin"), "Wizard community", null, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { "alice" }); //$NON-NLS-1$
	}

	/**
	 * A faces request of alice's session: beans and scopes through {@link FacesBeans}, the servlet
	 * request of the session, a view, in the invoke application phase.
	 */
	private class WizardRequest extends FacesRequest {
		private final Application application = new FacesBeans();
		/**
		 * The locale is English, so "Mar 1, 2026" parses as a date in that language.
		 */
		private final UIViewRoot view = new UIViewRoot() {
			public Locale getLocale() { return Locale.ENGLISH; }
		};
		private final HttpServletRequest servletRequest = new ServletMocks("getSession", httpSession, "getRemoteUser", //$NON-NLS-1$ //$NON-NLS-2$
				"alice", "getRequestURL", new StringBuffer("http://localhost/ram/submit/submitAssetInfo.faces"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"getRequestURI", "/ram/submit/submitAssetInfo.faces", "getContextPath", "/ram").as(HttpServletRequest.class); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		private final ServletContext context = new ServletMocks().as(ServletContext.class);
		private final Map<Object, Object> contextAttributes = new HashMap<Object, Object>();

		WizardRequest() {
			// Every request of one test shares the test's session map and runs as alice.
			super(SubmitAssetWizardTest.this.session, "alice"); //$NON-NLS-1$
		}

		public Application getApplication() {
			return application;
		}

		public UIViewRoot getViewRoot() {
			return view;
		}

		public Map<Object, Object> getAttributes() {
			return contextAttributes;
		}

		public PhaseId getCurrentPhaseId() {
			// Every request runs in the invoke application phase.
			return PhaseId.INVOKE_APPLICATION;
		}

		public ExternalContext getExternalContext() {
			final ExternalContext wrapped = super.getExternalContext();
			return new ExternalContextWrapper() {
				public ExternalContext getWrapped() { return wrapped; }
				public Object getRequest() { return servletRequest; }
				public Object getContext() { return context; }
				public Locale getRequestLocale() { return Locale.ENGLISH; }
				public String getInitParameter(String name) { return null; }
				// The program's attribute map is static, so it is shared across tests.
				public Map<String, Object> getApplicationMap() { return APPLICATION; }
			};
		}
	}

	/**
	 * Starts the next request of the session.
	 */
	private WizardRequest next() {
		// Only one faces request is open at a time: the previous one is ended before the next
		// starts.
		if (request != null) {
			request.end();
		}
		request = new WizardRequest();
		return request;
	}

	@After
	public void end() {
		// This ends the last request the test started.
		if (request != null) {
			request.end();
		}
	}

	private SubmitAssetHandler handler() {
		// The Login and the handler go in together the first time. Later requests of the same test
		// get the same handler back from the session map.
		if (!session.containsKey("submitAssetHandler")) { //$NON-NLS-1$
			session.put("loginUser", new Login()); //$NON-NLS-1$
			session.put("submitAssetHandler", new SubmitAssetHandler()); //$NON-NLS-1$
		}
		return (SubmitAssetHandler) session.get("submitAssetHandler"); //$NON-NLS-1$
	}

	/**
	 * A file posted with the upload component of the artifact editor.
	 */
	private static HtmlFileupload posted(String name, String content) throws IOException {
		// The temp file keeps the name's extension, for example "readme.txt" gives ".txt". A name
		// without a dot makes substring(-1) throw.
		File temp = File.createTempFile("upload", name.substring(name.lastIndexOf('.'))); //$NON-NLS-1$
		FileOutputStream out = new FileOutputStream(temp);
		out.write(content.getBytes("UTF-8")); //$NON-NLS-1$
		out.close();
		HtmlFileupload upload = new HtmlFileupload();
		upload.setValue(new ContentElement(content.getBytes("UTF-8"), temp.getPath())); //$NON-NLS-1$
		upload.setFilename(name);
		return upload;
	}

	private static String content(InputStreamInformation information) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// The stream is read until read returns -1.
		for (int n; (n = information.getIs().read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		information.closeIs();
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	private static String download(IAsset asset, String path, String name) throws Exception {
		return content(manager.downloadArtifact(alice, asset, path, name, RequestStatus.ALWAYS_RETURN_STATUS, true));
	}

	/**
	 * @return the asset the finished wizard sent the browser to (the details page's guid and v)
	 */
	private IAsset redirected() throws Exception {
		// The redirect the faces request recorded when the wizard finished.
		String url = request.redirect;
		assertTrue(url, url.startsWith("/ram/assetDetail/generalDetails.faces?")); //$NON-NLS-1$
		Map<String, String> params = new HashMap<String, String>();
		// A query such as "guid=X&v=1.0" gives {guid=X, v=1.0}. A parameter without '=' makes
		// pair[1] throw.
		for (String param : url.substring(url.indexOf('?') + 1).split("&")) { //$NON-NLS-1$
			String[] pair = param.split("="); //$NON-NLS-1$
			params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8")); //$NON-NLS-1$
		}
		return manager.getAsset(alice, params.get("guid"), params.get("v"), false); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Alice submits an asset with a file, a URL, the licence attribute and a relationship to another
	 * asset, then makes a version 2.0 of it and an asset like it; each is read back.
	 */
	@Test
	public void submittedThroughThePagesAndReadBack() throws Exception {
		ManifestBuilder other = new ManifestBuilder(IRepositoryAccess.FACTORY.getInstance().getResourceSet(), true, null);
		other.setName("Lexer"); //$NON-NLS-1$
		other.setVersion("1.0"); //$NON-NLS-1$
		// A draft asset that the new asset relates to.
		IAsset lexer = manager.submitAssetAsDraft(alice, other, ManagementStyle.STANDARD_LITERAL, null, null);

		// Describe
		next();
		SubmitAssetInfo info = handler().getSubmitAssetInfo();
		info.setAssetName("Parser"); //$NON-NLS-1$
		info.setAssetVersion("1.0"); //$NON-NLS-1$
		info.setShortDescription("Parses"); //$NON-NLS-1$
		assertEquals("Wizard community", info.getGroup().getName()); //$NON-NLS-1$
		// five attributes or fewer: no "more" attributes (getMoreCustomAttributes gave null)
		assertEquals("", info.getMoreAttrLinkStyle()); //$NON-NLS-1$
		// an empty time that is not the literal "" (as read back from a stored manifest)
		handler().getManifestBuilder().setCreationTime(new String[] { new String(), "person days" }); //$NON-NLS-1$
		assertNull(info.getCreationTime());
		// The entry is not attached to the page. The value reaching the stored asset is checked
		// further down.
		new SubmitAssetInfo.CustomAttributeEntry(licenceURI, AssetTypeManager.getInstance().getAttribute(licenceURI), -1, "alice") //$NON-NLS-1$
				.setAttributeValue("EPL"); //$NON-NLS-1$
		assertEquals("next", info.doNextAction()); //$NON-NLS-1$

		// Attach: a file and a URL with the artifact editor
		next();
		// Each request gets a new editor, yet the file added before still counts, so the added
		// artifacts live in the session's handler.
		ModifyArtifacts editor = new ModifyArtifacts();
		editor.setNewFileArtifact(posted("readme.txt", "read me")); //$NON-NLS-1$ //$NON-NLS-2$
		editor.doAddArtifactFile();
		next();
		editor = new ModifyArtifacts();
		editor.setNewUrlName("home"); //$NON-NLS-1$
		editor.setNewUrlArtifact("http://example.org/"); //$NON-NLS-1$
		editor.doAddArtifactUrl();
		// The tree holds both the file and the URL, but the file step counts one artifact.
		assertEquals(2, editor.getCurrentNode().getChildren().size());
		assertEquals(1, handler().getSubmitAssetFile().getArtifacts().length);
		assertEquals("next", handler().getSubmitAssetFile().doNextAction()); //$NON-NLS-1$

		// Associate: the other asset, by the relationship "dependency"
		next();
		SubmitAssetRelationship relationship = handler().getSubmitAssetRelationship();
		// The related asset is named by its id and by the version it was submitted with.
		relationship.createRelationship(alice, lexer.getId(), "1.0"); //$NON-NLS-1$
		relationship.getAllRelatedAssetTableEntries().get(0).setRelationshipDisplayName("dependency"); //$NON-NLS-1$
		assertEquals("next", relationship.doNextAction()); //$NON-NLS-1$

		// Confirm and finish
		next();
		// Called before every finish in these tests, as the confirm page renders it.
		handler().getSubmitAssetConfirm().getDummyHiddenField();
		// No faces messages means validation passed.
		assertEquals(0, request.messages.size());
		assertEquals("success", handler().doFinishAction()); //$NON-NLS-1$
		IAsset parser = redirected();
		assertEquals("Parser", parser.getName()); //$NON-NLS-1$
		assertEquals("Parses", parser.getManifestAccessor().getManifest().getShortDescription()); //$NON-NLS-1$
		assertEquals("read me", download(parser, "/", "readme.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Artifact home = parser.getManifestAccessor().getArtifact("/", "home"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ManifestAccessor.isURLArtifact(home));
		assertEquals("http://example.org/", home.getReference().getValue()); //$NON-NLS-1$
		RelatedAsset related = parser.getManifestAccessor().getRelatedAssets().get(0);
		assertEquals(lexer.getId(), related.getAssetId());
		assertEquals("dependency", related.getRelationshipType()); //$NON-NLS-1$
		// The licence value set on the standalone entry is stored with the asset.
		assertEquals("EPL", parser.getManifestBuilder(0).getCustomAttributeUpdates().get(licenceURI).getUnrestrictedAttributeValue()); //$NON-NLS-1$
		assertEquals("Wizard community", parser.getGroup().getName()); //$NON-NLS-1$
		// A new asset leaves no asset to update in the handler.
		assertNull(handler().getAssetForUpdate());

		// an update of it
		next();
		handler().initializeForUpdate(parser);
		assertEquals("Parser", handler().getSubmitAssetInfo().getAssetName()); //$NON-NLS-1$
		handler().getSubmitAssetInfo().setShortDescription("Parses text"); //$NON-NLS-1$
		// The file step is visited before the finish, as the pages do.
		handler().getSubmitAssetFile();
		handler().getSubmitAssetConfirm().getDummyHiddenField();
		assertEquals("success", handler().doFinishAction()); //$NON-NLS-1$
		parser = redirected();
		assertEquals("Parses text", parser.getManifestAccessor().getManifest().getShortDescription()); //$NON-NLS-1$
		assertEquals("read me", download(parser, "/", "readme.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// a new version, its content taken over
		next();
		handler().initializeForCreateNewVersionAsset(parser);
		// A new version starts with an empty version and must be given one.
		assertEquals("", handler().getSubmitAssetInfo().getAssetVersion()); //$NON-NLS-1$
		handler().getSubmitAssetInfo().setAssetVersion("2.0"); //$NON-NLS-1$
		handler().getSubmitAssetFile();
		handler().getSubmitAssetConfirm().getDummyHiddenField();
		assertEquals("success", handler().doFinishAction()); //$NON-NLS-1$
		IAsset version2 = redirected();
		// A new version keeps the asset's id.
		assertEquals(parser.getId(), version2.getId());
		assertEquals("2.0", version2.getVersion()); //$NON-NLS-1$
		assertEquals("read me", download(version2, "/", "readme.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// an asset like it, with a GUID of its own
		next();
		handler().initializeForSubmitLikeAnotherAsset(version2);
		handler().getSubmitAssetInfo().setAssetName("Parser like"); //$NON-NLS-1$
		handler().getSubmitAssetFile();
		handler().getSubmitAssetConfirm().getDummyHiddenField();
		assertEquals("success", handler().doFinishAction()); //$NON-NLS-1$
		IAsset duplicate = redirected();
		// Submitting like another asset gives a new id but copies its artifacts.
		assertTrue(!duplicate.getId().equals(parser.getId()));
		assertEquals("Parser like", duplicate.getName()); //$NON-NLS-1$
		assertEquals("read me", download(duplicate, "/", "readme.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNotNull(duplicate.getManifestAccessor().getArtifact("/", "home")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A date typed into the describe page's input of a Date attribute (ram:attributeInput, given the
	 * entry's attribute and type) is kept as the time the details page shows as that date.
	 */
	@Test
	public void dateAttributeEnteredAsADate() throws Exception {
		Attribute released = EMFFactory.eINSTANCE.createAttributeUnrestricted("Wizard release", "Released on"); //$NON-NLS-1$ //$NON-NLS-2$
		released.setAttributeType(AttributeConstants.Type.date);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { released }, SecurityManager.getManager().getUser("admin")); //$NON-NLS-1$
		next();
		handler();
		SubmitAssetInfo.CustomAttributeEntry entry = new SubmitAssetInfo.CustomAttributeEntry(released.getUriString(), released, -1, "alice"); //$NON-NLS-1$
		UIAttributeInput input = new UIAttributeInput();
		// The input reads its value and type through request attributes.
		input.setValueBinding("value", request.getApplication().createValueBinding("#{entry}")); //$NON-NLS-1$ //$NON-NLS-2$
		input.setValueBinding("type", request.getApplication().createValueBinding("#{type}")); //$NON-NLS-1$ //$NON-NLS-2$
		request.attributes.put("entry", entry.getAttribute()); //$NON-NLS-1$
		request.attributes.put("type", entry.getType()); //$NON-NLS-1$
		input.encodeBegin(request);
		((UIInput) input.findComponent(AttributeConstants.DATE + "_INPUT_TEXT")).setSubmittedValue("Mar 1, 2026"); //$NON-NLS-1$ //$NON-NLS-2$
		input.decode(request);
		// The date is stored as milliseconds since the epoch, written in decimal, at local
		// midnight in the default time zone, which the expected calendar uses too.
		assertEquals(String.valueOf(new GregorianCalendar(2026, Calendar.MARCH, 1).getTimeInMillis()), entry.getAttributeValue());
	}

	/**
	 * A user picked in the describe page's input of a User attribute is added once: the postbacks
	 * after it do not add the user again.
	 */
	@Test
	public void userAttributePickedOnce() throws Exception {
		Attribute reviewer = EMFFactory.eINSTANCE.createAttributeUnrestricted("Wizard reviewer", "Reviewed by"); //$NON-NLS-1$ //$NON-NLS-2$
		reviewer.setAttributeType(AttributeConstants.Type.user);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { reviewer }, SecurityManager.getManager().getUser("admin")); //$NON-NLS-1$
		next();
		handler();
		SubmitAssetInfo.CustomAttributeEntry entry = new SubmitAssetInfo.CustomAttributeEntry(reviewer.getUriString(), reviewer, -1, "alice"); //$NON-NLS-1$
		UIAttributeInput input = new UIAttributeInput();
		input.setValueBinding("value", request.getApplication().createValueBinding("#{entry}")); //$NON-NLS-1$ //$NON-NLS-2$
		input.setValueBinding("type", request.getApplication().createValueBinding("#{type}")); //$NON-NLS-1$ //$NON-NLS-2$
		request.attributes.put("entry", entry.getAttribute()); //$NON-NLS-1$
		request.attributes.put("type", entry.getType()); //$NON-NLS-1$
		// the hidden input the page posts the picked user's id in
		UIInput picked = new javax.faces.component.html.HtmlInputHidden();
		picked.setId(AttributeConstants.USER + "_USER_ID"); //$NON-NLS-1$
		input.getChildren().add(picked);
		picked.setSubmittedValue("bob"); //$NON-NLS-1$
		input.decode(request);
		// The same submitted value decoded again must not add bob a second time.
		input.decode(request); // a later postback
		assertEquals("[bob]", java.util.Arrays.toString(entry.getAttributeValues())); //$NON-NLS-1$
	}

	/**
	 * Tags alice enters in the wizard are hers on the asset: the update wizard shows them again,
	 * "My tags" counts them, the search counts them under the tag facet and the REST asset lists them.
	 */
	@Test
	public void tagsKeptCountedAndIndexed() throws Exception {
		next();
		SubmitAssetInfo info = handler().getSubmitAssetInfo();
		info.setAssetName("Tagged"); //$NON-NLS-1$
		info.setAssetVersion("1.0"); //$NON-NLS-1$
		// Tags are separated by spaces, and a quoted phrase is one tag: "parser" and "syntax
		// tree".
		info.setTags("parser \"syntax tree\""); //$NON-NLS-1$
		info.doNextAction();
		handler().getSubmitAssetFile();
		handler().getSubmitAssetConfirm().getDummyHiddenField();
		assertEquals("success", handler().doFinishAction()); //$NON-NLS-1$
		IAsset tagged = redirected();

		next();
		handler().initializeForUpdate(tagged);
		assertEquals("parser \"syntax tree\"", handler().getSubmitAssetInfo().getTags()); //$NON-NLS-1$
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (FacetItem item : manager.getTagCountsByUser(alice).getItems()) {
			counts.put(item.getItemName(), Integer.valueOf(item.getCount()));
		}
		// "My tags" counts the tag once for alice.
		assertEquals(Integer.valueOf(1), counts.get("syntax tree")); //$NON-NLS-1$
		// The tags belong to alice, so bob has none on this asset.
		assertEquals(0, manager.getAssetTagsByUser(SecurityManager.getManager().getUser("bob"), tagged).length); //$NON-NLS-1$
		List<String> facet = new ArrayList<String>();
		for (Facet found : manager.searchSplashPageResults(alice).getFacets()) {
			if (FacetConverter.TAG_FACET_NAME.equals(found.getFacetName())) {
				for (FacetItem item : found.getItems()) {
					facet.add(item.getItemName());
				}
			}
		}
		// The search facet shows the tag with its space as an underscore.
		assertTrue(facet.toString(), facet.contains("syntax_tree")); //$NON-NLS-1$
		List<Link> rest = RestUtils.getAsset(tagged, null, AssetPropOptions.FULL, "/").getTags(); //$NON-NLS-1$
		// The REST asset lists the tags in the order entered, with "syntax tree" second.
		assertEquals("syntax tree", JAXButil.toString(rest.get(1).getTitle())); //$NON-NLS-1$
	}

	/**
	 * Without a name the wizard does not finish: the confirm step reports the name required, and
	 * nothing is stored.
	 */
	@Test
	public void submitWithoutNameRefused() throws Exception {
		next();
		SubmitAssetInfo info = handler().getSubmitAssetInfo();
		info.setAssetVersion("1.0"); //$NON-NLS-1$
		info.doNextAction();
		handler().getSubmitAssetFile();
		assertTrue(!handler().getSubmitAssetConfirm().isValidInfoPageInput());
		// The message is keyed by the client id of the name input.
		assertEquals("Required", request.summaries("uploadAsset:assetUploadForm:assetName").get(0)); //$NON-NLS-1$ //$NON-NLS-2$
		// A null outcome keeps the wizard on its page with nothing stored.
		assertNull(handler().doFinishAction());
		assertNull(request.redirect);
		assertEquals("1.0", handler().getManifestBuilder().getVersion()); // the wizard keeps its work //$NON-NLS-1$
	}
	/**
	 * Emptying the links of a link attribute of an asset with a version clears the attribute.
	 */
	@Test
	public void linkAttributeEmptied() throws Exception {
		Attribute links = EMFFactory.eINSTANCE.createAttributeUnrestricted("Wizard links", "Related work"); //$NON-NLS-1$ //$NON-NLS-2$
		links.setAttributeType(AttributeConstants.Type.link);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { links }, SecurityManager.getManager().getUser("admin")); //$NON-NLS-1$
		next();
		handler().getSubmitAssetInfo().setAssetVersion("1.0"); //$NON-NLS-1$
		SubmitAssetInfo.CustomAttributeEntry entry = new SubmitAssetInfo.CustomAttributeEntry(links.getUriString(), links, -1, "alice"); //$NON-NLS-1$
		// An empty JSON value clears every link.
		entry.setAsJson(""); //$NON-NLS-1$
		assertTrue(entry.getAttribute().getUnrestrictedAttributeValues().isEmpty());
	}
}
