package com.ibm.ram.repository.web.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.problems.admin.ProblemsAdminServiceImpl;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.UserCredentialsHelper;
import com.ibm.ram.repository.wsrr.ALEConfigurationAssetManager;
import com.ibm.ram.repository.wsrr.WSRRClient;
import com.ibm.ram.wsrr.WSRRAdminTeamConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;
import pagecode.assetDetail.GeneralDetails;
import stubservers.WSRRServer;

/**
 * The publish wizard through its page beans, as its pages drive it for the administrator: an asset
 * with a WSDL and a text file is published to the stand-in of a service registry, related to a
 * document the registry had; the credentials are saved; a wrong password is refused with the
 * registry's answer; and once the connection's mapping asks to update, publishing again replaces
 * the asset's object.
 */
public class PublishAssetTest {

	/**
	 * The administrator is the user named by the repository's configuration, so every step runs
	 * with full rights.
	 */
	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static final String WSDL = "<definitions name=\"Quote\"/>"; //$NON-NLS-1$

	private static File temp;

	private static WSRRServer wsrr;

	private static ResourceGroup community;

	private static WSRRAdminTeamConfig connection;

	private final Map<String, Object> session = new HashMap<String, Object>();

	private FacesRequest request;

	@BeforeClass
	public static void setUp() throws Exception {
		temp = Files.createTempDirectory("publish").toFile(); //$NON-NLS-1$
		// The storage folder is set before the first session request, so this class's repository
		// lives under its own temporary folder.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		RepositorySessionHandler.getRepositorySessionHandler("ram").startSessionRequest("publish"); //$NON-NLS-1$ //$NON-NLS-2$
		wsrr = new WSRRServer(0, "registrar:secret"); //$NON-NLS-1$
		wsrr.start();
		// A unique name keeps the community apart from those of other runs sharing a storage.
		community = SecurityManager.getManager().createGroup(admin, "Services " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[0]);
		WSRRAdminTeamConfig config = new WSRRAdminTeamConfig();
		config.setTeamId(community.getId());
		config.setName("Registry"); //$NON-NLS-1$
		config.setURL("http://localhost:" + wsrr.getPort()); //$NON-NLS-1$
		config.setPublishType(true);
		// The stored connection's id is what the wizard preselects and what the credentials and
		// redirect are checked against.
		connection = (WSRRAdminTeamConfig) ProblemsAdminServiceImpl.storeDefectRepoConfig(config, true);
	}

	@AfterClass
	public static void stop() throws IOException {
		wsrr.close();
	}

	@After
	public void end() {
		request.end();
	}

	/**
	 * Submits an asset of the community with files at the top level.
	 * 
	 * @param files names and contents
	 */
	private static IAsset submit(String name, String... files) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation information = new CommunityInformation();
		information.setId(community.getId());
		information.setName(community.getName());
		builder.setCommunity(information);
		// Files come as name and content pairs, written as UTF-8. Each is both added to the delta
		// and listed in the manifest with its size and modification time. The delta is closed even
		// when the submission throws.
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		for (int i = 0; i < files.length; i += 2) {
			File file = delta.createArtifactFile("/", files[i]); //$NON-NLS-1$
			FileOutputStream out = new FileOutputStream(file);
			out.write(files[i + 1].getBytes("UTF-8")); //$NON-NLS-1$
			out.close();
			delta.addFileToDelta(file);
			builder.addArtifact(null, files[i], null, file.length(), new Timestamp(file.lastModified()));
		}
		try {
			return AssetManager.getInstance().submitAssetAsDraft(admin, builder, ManagementStyle.STANDARD_LITERAL, delta, null);
		} finally {
			delta.close();
		}
	}

	/**
	 * Each step ends the previous request and starts a new one on the same session map, so the
	 * handler lives on across steps as it does across pages.
	 */
	private void next() {
		if (request != null) {
			request.end();
		}
		request = new FacesRequest(session, admin.getUid());
	}

	private PublishAssetHandler handler() {
		// The handler is created once per test, and its user is the administrator whatever the
		// request says.
		if (!session.containsKey("publishAssetHandler")) { //$NON-NLS-1$
			session.put("publishAssetHandler", new PublishAssetHandler() { //$NON-NLS-1$
				protected IUser getUser() {
					return admin;
				}
			});
		}
		return (PublishAssetHandler) session.get("publishAssetHandler"); //$NON-NLS-1$
	}

	private static List<WSRRClient.RegistryObject> objects(String type) throws Exception {
		return new WSRRClient("http://localhost:" + wsrr.getPort(), "registrar", "secret").getObjects(type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the parameters of the page the response was redirected to
	 */
	private Map<String, String> redirected(String page) throws Exception {
		String url = request.redirect;
		assertTrue(url, url.startsWith("/ram" + page + '?')); //$NON-NLS-1$
		Map<String, String> params = new HashMap<String, String>();
		// Every parameter of the redirect must have a value; one without "=" throws an index
		// error. Values are URL-decoded.
		for (String param : url.substring(url.indexOf('?') + 1).split("&")) { //$NON-NLS-1$
			String[] pair = param.split("="); //$NON-NLS-1$
			params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8")); //$NON-NLS-1$
		}
		return params;
	}

	/**
	 * Goes through the wizard's steps for the asset, as the registry user with the password, relating
	 * the asset to the registry's documents named so, and publishes.
	 * 
	 * @return the outcome of the publication
	 */
	private String publish(IAsset asset, String password, String related) throws Exception {
		next();
		handler().initialize(asset);
		assertEquals("File", handler().goToAssetFilePage()); //$NON-NLS-1$

		// the WSDL is chosen, the text file not
		next();
		assertEquals(2, handler().getPublishAssetFile().getArtifacts().size());
		assertEquals("Quote.wsdl", handler().getPublishAssetFile().getSelectedArtifacts()[0].getName()); //$NON-NLS-1$
		assertEquals(1, handler().getPublishAssetFile().getSelectedArtifacts().length);

		next();
		PublishAssetDestination destination = handler().getPublishAssetDestination();
		// The only connection stored for the community is the one already selected.
		assertEquals(String.valueOf(connection.getId()), destination.getSelectedServerId());
		destination.setUserName("registrar"); //$NON-NLS-1$
		destination.setPassword(password);
		destination.setSaveCredentials(true);

		// the asset has no categories to classify it with
		next();
		assertEquals(0, handler().getPublishAssetClassify().getClassifications().size());

		next();
		// Only the document whose name equals related is selected; a null selects none.
		for (PublishAssetRelationship.DocumentEntry document : handler().getPublishAssetRelationship().getDocuments()) {
			document.setSelected(document.getName().equals(related));
		}

		next();
		assertTrue(handler().isComplete());
		return handler().doFinishAction();
	}

	@Test
	public void publishedToTheRegistry() throws Exception {
		// A document the registry already had; its address is kept to check the related link on
		// the published asset.
		String existing = new WSRRClient("http://localhost:" + wsrr.getPort(), "registrar", "secret").create( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new WSRRClient.RegistryObject("document", "Common.xsd", "1.0", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IAsset asset = submit("Quote service", "Quote.wsdl", WSDL, "readme.txt", "read me"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// a wrong password: the registry's refusal is shown, nothing is published or saved
		assertNull(publish(asset, "wrong", "Common.xsd")); //$NON-NLS-1$ //$NON-NLS-2$
		// The first message shown carries the registry's 401 status.
		assertTrue(request.summaries(null).toString(), request.summaries(null).get(0).startsWith("401")); //$NON-NLS-1$
		assertEquals(0, objects("asset").size()); //$NON-NLS-1$
		assertNull(UserCredentialsHelper.INSTANCE.getUserCredential(connection.getId(), admin));

		assertEquals("SUCCESS", publish(asset, "secret", "Common.xsd")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, String> success = redirected("/publish/success.faces"); //$NON-NLS-1$
		assertEquals("Quote service", success.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(String.valueOf(connection.getId()), success.get("config")); //$NON-NLS-1$
		assertEquals(asset.getId(), success.get("guid")); //$NON-NLS-1$

		List<WSRRClient.RegistryObject> assets = objects("asset"); //$NON-NLS-1$
		assertEquals(1, assets.size());
		WSRRClient.RegistryObject published = assets.get(0);
		assertEquals(success.get("bsrUri"), published.getBsrUri()); //$NON-NLS-1$
		assertEquals("Quote service", published.getName()); //$NON-NLS-1$
		assertEquals(asset.getId(), published.getProperties().get("guid")); //$NON-NLS-1$
		List<WSRRClient.RegistryObject> documents = objects("document"); //$NON-NLS-1$
		// The registry then holds the existing document and, after it, the published WSDL; the
		// text file was not chosen.
		assertEquals(2, documents.size());
		assertEquals("Quote.wsdl", documents.get(1).getName()); //$NON-NLS-1$
		String content = read("/objects/" + documents.get(1).getBsrUri()); //$NON-NLS-1$
		// The WSDL is stored in the registry Base64-encoded.
		assertTrue(content, content.contains(Base64.getEncoder().encodeToString(WSDL.getBytes("UTF-8")))); //$NON-NLS-1$
		String object = read("/objects/" + published.getBsrUri()); //$NON-NLS-1$
		// The asset's object points at its WSDL document and relates to the existing document.
		assertTrue(object, object.contains("target=\"" + documents.get(1).getBsrUri() + '"')); //$NON-NLS-1$
		assertTrue(object, object.contains("name=\"related\" target=\"" + existing + '"')); //$NON-NLS-1$

		UserCredentialsHelper.UserCredential saved = UserCredentialsHelper.INSTANCE.getUserCredential(connection.getId(), admin);
		assertEquals("registrar", saved.getUserName()); //$NON-NLS-1$
		assertEquals("secret", saved.getPassword()); //$NON-NLS-1$

		// the connection's mapping asks to update the asset's object: publishing again replaces it
		submit(connection.getName() + ALEConfigurationAssetManager.NAME_SUFFIX, ALEConfigurationAssetManager.MAPPING_ARTIFACT,
				"<mapping><trigger source=\"RAM\"><action target=\"WSRR\" action=\"UPDATE\"/></trigger></mapping>"); //$NON-NLS-1$
		// An empty password still publishes after the credentials were saved above. With no
		// document related, the replaced object loses its related link. The bsrUri stays the same.
		assertEquals("SUCCESS", publish(asset, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(published.getBsrUri(), redirected("/publish/success.faces").get("bsrUri")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, objects("asset").size()); //$NON-NLS-1$
		assertTrue(read("/objects/" + published.getBsrUri()).indexOf("name=\"related\"") < 0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The asset's details page offers publishing once the asset is approved, and its action opens the
	 * wizard for the asset.
	 */
	@Test
	public void detailsPageOpensTheWizardOfAnApprovedAsset() throws Exception {
		IAsset asset = submit("Quote details", "Quote.wsdl", WSDL); //$NON-NLS-1$ //$NON-NLS-2$
		// A draft cannot be published.
		assertTrue(!details(asset).isPublishAllowed()); // a draft
		AssetManager.getInstance().forceStateChange(admin, asset, ReviewManager.getStateNamed("Approved")); //$NON-NLS-1$
		GeneralDetails page = details(asset);
		assertTrue(page.isPublishAllowed());
		// A null outcome keeps the navigation to the redirect, which opens the wizard with the
		// asset's guid.
		assertNull(page.doPublishAsset());
		assertEquals(asset.getId(), redirected("/publish/index.faces").get("guid")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(asset.getId(), handler().getAsset().getId());
	}

	/**
	 * @return the details page of the asset, in a new request of the administrator
	 */
	private GeneralDetails details(IAsset asset) {
		next();
		request.parameters.put("guid", asset.getId()); //$NON-NLS-1$
		request.parameters.put("v", asset.getVersion()); //$NON-NLS-1$
		return new GeneralDetails() {
			public IUser getRAMUser() {
				return admin;
			}

			// Any bean the page asks for is the session's handler, so the handler it initializes
			// is the one checked afterwards.
			protected Object getManagedBean(String expression) {
				return handler();
			}
		};
	}

	private static String read(String path) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + wsrr.getPort() + path) //$NON-NLS-1$
				.openConnection();
		// The registry's object addresses need the same Basic credentials as its client.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("registrar:secret".getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new String(connection.getInputStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
	}
}
