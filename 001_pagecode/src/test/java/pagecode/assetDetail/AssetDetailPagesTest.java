package pagecode.assetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.internal.services.AssetGadgetService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.event.PhaseId;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The asset detail pages: the general details show an asset's custom attributes and its image
 * artifacts; the permissions page gives a user a permission, after which the others are refused the
 * download. The pages run in faces requests of one web session; the signed-in user is handed to the
 * page beans directly (the EL API is not on the class path).
 */
public class AssetDetailPagesTest {

	private static IAsset asset;

	private static String licenceURI;

	/**
	 * Alice submits the asset Parser 1.0 with the files docs/a.txt and pics/logo.png and the value
	 * "EPL" of the custom attribute Licence.
	 */
	@BeforeClass
	public static void submit() throws Exception {
		// A fresh temporary folder per run, with the storage folder under it.
		File temp = Files.createTempDirectory("assetDetail").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		Attribute licence = EMFFactory.eINSTANCE.createAttributeUnrestricted("Licence", "The licence of the asset"); //$NON-NLS-1$ //$NON-NLS-2$
		licence.setAttributeType(AttributeConstants.Type.text);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { licence }, SecurityManager.getManager().getUser("admin")); //$NON-NLS-1$
		// The URI is read after addAttributes, and the builder below refers to the attribute by
		// it.
		licenceURI = licence.getUriString();

		ManifestBuilder builder = new ManifestBuilder(IRepositoryAccess.FACTORY.getInstance().getResourceSet(), true, null);
		builder.setName("Parser"); //$NON-NLS-1$
		builder.setVersion("1.0"); //$NON-NLS-1$
		DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(temp, false);
		File text = delta.createArtifactFile("/docs", "a.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		FileOutputStream out = new FileOutputStream(text);
		// "hello world" is 11 bytes in UTF-8: the download size checked in the permission test.
		out.write("hello world".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		out.close();
		delta.addFileToDelta(text);
		File logo = delta.createArtifactFile("/pics", "logo.png"); //$NON-NLS-1$ //$NON-NLS-2$
		// A 4 by 4 RGB PNG, making logo.png an image artifact.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", logo); //$NON-NLS-1$
		delta.addFileToDelta(logo);
		// The manifest's folders match the delta's /docs and /pics paths.
		Artifact docs = builder.addArtifactFolder(null, "docs"); //$NON-NLS-1$
		builder.addArtifact(docs, "a.txt", null, text.length(), new Timestamp(text.lastModified())); //$NON-NLS-1$
		Artifact pics = builder.addArtifactFolder(null, "pics"); //$NON-NLS-1$
		builder.addArtifact(pics, "logo.png", null, logo.length(), new Timestamp(logo.lastModified())); //$NON-NLS-1$
		// The custom attributes are initialized by URI; the Licence entry gets the value EPL.
		builder.initializeCustomAttributes(false, Collections.singletonList(licenceURI), false).get(licenceURI)
				.setUnrestrictedAttributeValue("EPL"); //$NON-NLS-1$
		// Submitted as a draft by alice, who is then its owner; the state test expects Draft.
		asset = AssetManager.getInstance().submitAssetAsDraft(SecurityManager.getManager().getUser("alice"), builder, //$NON-NLS-1$
				ManagementStyle.STANDARD_LITERAL, delta, null);
		delta.close();
	}

	/**
	 * JUnit makes a new instance for each test, so each test has a new, empty session.
	 */
	private final Map<String, Object> session = new HashMap<String, Object>();

	/**
	 * A faces request of the session above, for a page of the asset, with the given parameters; its
	 * phase may be changed.
	 */
	private class Request extends FacesContextWrapper {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, String> parameters = new HashMap<String, String>();
		final List<FacesMessage> messages = new ArrayList<FacesMessage>();
		PhaseId phase = PhaseId.RENDER_RESPONSE;

		Request(String... parameters) {
			// Making a request makes it the one under way; the @After end() ends the last one
			// made.
			request = this;
			// guid and v default to the asset; the given pairs are put afterwards, so a given guid
			// replaces it.
			this.parameters.put("guid", asset.getId()); //$NON-NLS-1$
			this.parameters.put("v", asset.getVersion()); //$NON-NLS-1$
			for (int i = 0; i < parameters.length; i += 2) {
				this.parameters.put(parameters[i], parameters[i + 1]);
			}
			setCurrentInstance(this);
		}

		public FacesContext getWrapped() {
			return null;
		}

		void end() {
			setCurrentInstance(null);
		}

		/**
		 * RENDER_RESPONSE unless a test sets another phase.
		 */
		public PhaseId getCurrentPhaseId() {
			return phase;
		}

		/**
		 * Messages are kept in the order added, whatever their client id.
		 */
		public void addMessage(String clientId, FacesMessage message) {
			messages.add(message);
		}

		public ExternalContext getExternalContext() {
			return new ExternalContextWrapper() {
				public ExternalContext getWrapped() { return null; }
				public Map<String, String> getRequestParameterMap() { return parameters; }
				public Map<String, Object> getRequestMap() { return attributes; }
				public Map<String, Object> getSessionMap() { return session; }
				public String getRequestContextPath() { return "/ram"; } //$NON-NLS-1$
				public Object getRequest() {
					// Only three request methods are answered; any other returns null, which
					// throws NullPointerException for a primitive return type.
					return Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
							new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
								public Object invoke(Object proxy, Method method, Object[] args) {
									if (method.getName().equals("getRequestURL")) { //$NON-NLS-1$
										return new StringBuffer("http://localhost/ram/assetDetail/generalDetails.faces"); //$NON-NLS-1$
									} else if (method.getName().equals("getRequestURI")) { //$NON-NLS-1$
										return "/ram/assetDetail/generalDetails.faces"; //$NON-NLS-1$
									} else if (method.getName().equals("getContextPath")) { //$NON-NLS-1$
										return "/ram"; //$NON-NLS-1$
									}
									return null;
								}
							});
				}
			};
		}
	}

	/**
	 * The request under way.
	 */
	private Request request;

	@After
	public void end() {
		// end() only clears the current instance, so a second call after a test's own end() does
		// no harm.
		request.end();
	}

	private static IUser user(String uid) {
		return SecurityManager.getManager().getUser(uid);
	}

	@Test
	public void generalDetailsShowAttributesAndArtifacts() throws Exception {
		new Request();
		GeneralDetails page = new GeneralDetails() {
			public IUser getRAMUser() {
				return user("alice"); //$NON-NLS-1$
			}
		};
		// Null lets the page render.
		assertEquals(null, page.checkRender());
		assertEquals("Parser", page.getAsset().getName()); //$NON-NLS-1$

		List<?> attributes = page.getCustomAttributesWithValues();
		assertEquals(1, attributes.size());
		CustomAttributeEntry licence = (CustomAttributeEntry) attributes.get(0);
		assertEquals("Licence", licence.getName()); //$NON-NLS-1$
		assertEquals(AttributeConstants.TEXT, licence.getType());
		assertEquals("EPL", licence.getAttribute().getUnrestrictedAttributeValue()); //$NON-NLS-1$

		// the image artifact is the featured content, linked to its download
		List<GeneralDetails.AssetContentsWrapper> contents = page.getContentsWrappers();
		// Only logo.png is featured content; a.txt is not.
		assertEquals(1, contents.size());
		assertEquals("logo.png", contents.get(0).getTitle()); //$NON-NLS-1$
		// The asset id is URL-encoded in the link; the version and path are not.
		assertEquals("http://localhost/ram/artifact/" + URLEncoder.encode(asset.getId(), "UTF-8") + "/1.0/pics/logo.png", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				contents.get(0).getLink());
		assertTrue(page.isShowAssetContents());
		assertEquals("alice", page.getOwners().get(0).getUid()); //$NON-NLS-1$
	}

	/**
	 * The warning page goes on to the artifact's address as it is; the text shows it encoded.
	 */
	@Test
	public void downloadWarningKeepsTheArtifactAddress() {
		// The address has apostrophes, spaces and an ampersand.
		new Request("artifactURI", "g/1.0/docs/Tom's & Jerry's.xml", "downloadId", "d1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		DownloadArtifactWarning page = new DownloadArtifactWarning();
		assertEquals("http://localhost/ram/artifact/g/1.0/docs/Tom's & Jerry's.xml", page.getArtifactDownloadUrl()); //$NON-NLS-1$
		// The text shows ' as &#39; and & as &amp;.
		assertTrue(page.getWarningMessage(), page.getWarningMessage().contains("Tom&#39;s &amp; Jerry&#39;s.xml\">")); //$NON-NLS-1$
	}

	@Test
	public void generalDetailsOfNoAssetGoToTheErrorPage() {
		new Request("guid", "no-such-asset"); //$NON-NLS-1$ //$NON-NLS-2$
		GeneralDetails page = new GeneralDetails() {
			public IUser getRAMUser() {
				return user("bob"); //$NON-NLS-1$
			}
		};
		assertEquals("error", page.doCheckRender()); //$NON-NLS-1$
		assertEquals(1, request.messages.size());
		// The permissions page also goes to the error page for a missing asset, even for alice.
		Permissions permissions = permissions("alice"); //$NON-NLS-1$
		assertEquals("error", permissions.doCheckRender()); //$NON-NLS-1$
	}

	/**
	 * A state name no state has is answered with the page's message; the state stays.
	 */
	@Test
	public void unknownStateAnsweredWithAMessage() throws Exception {
		new Request();
		GeneralDetails page = new GeneralDetails() {
			public IUser getRAMUser() {
				return user("admin"); //$NON-NLS-1$
			}
		};
		// No state is named Finished: a message is given and the asset stays Draft.
		page.setNewState("Finished"); //$NON-NLS-1$
		page.doForceStateChange();
		assertEquals("There is no state named Finished.", request.messages.get(0).getSummary()); //$NON-NLS-1$
		assertEquals("Draft", page.getAsset().getStateStr()); //$NON-NLS-1$
	}

	/**
	 * The gadgets added to the asset are shown, each rendered by the gadget container.
	 */
	@Test
	public void gadgetsAddedAreRenderedByTheContainer() throws Exception {
		for (String url : new String[] { "http://example.org/one.xml", "http://example.org/two.xml" }) { //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, String> params = new HashMap<String, String>();
			// The gadget service is given the asset id URL-encoded; the version as it is.
			params.put("guid", URLEncoder.encode(asset.getId(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			params.put("v", asset.getVersion()); //$NON-NLS-1$
			params.put("url", url); //$NON-NLS-1$
			// Added by alice; bob views them below.
			new AssetGadgetService().addGadget(user("alice"), params); //$NON-NLS-1$
		}
		new Request();
		GeneralDetails page = new GeneralDetails() {
			public IUser getRAMUser() {
				return user("bob"); //$NON-NLS-1$
			}
		};
		String[] gadgets = page.getGadgets();
		assertEquals(2, gadgets.length);
		// The gadgets keep the order they were added: the second renders two.xml, its url encoded
		// and & written &amp; in the attribute.
		assertTrue(gadgets[1], gadgets[1].contains("src=\"/ram/social/render?url=http%3A%2F%2Fexample.org%2Ftwo.xml&amp;st=")); //$NON-NLS-1$
		// the frame carries bob's security token for the gadget, which the container's OAuth keys his access by
		String st = URLDecoder.decode(gadgets[1].replaceAll(".*&amp;st=([^\"]*)\".*", "$1"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("bob", SecureTokenService.instance().tokenForString(st).getViewer()); //$NON-NLS-1$
		assertEquals("1", SecureTokenService.instance().tokenForString(st).getModuleId()); //$NON-NLS-1$
		// Gadgets add no custom attribute: Licence is still the only one.
		assertEquals(1, page.getCustomAttributesWithValues().size());
	}

	/**
	 * @return a permissions page of the request for the user
	 */
	private static Permissions permissions(final String uid) {
		return new Permissions() {
			public IUser getRAMUser() {
				return user(uid);
			}
		};
	}

	@Test
	public void permissionGivenThenOthersAreRefusedTheDownload() throws Exception {
		// carol may download the asset, which names nobody yet; bob may not change its permissions
		assertEquals(11, AssetManager.getInstance().downloadArtifact(user("carol"), asset, "/docs", "a.txt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				RequestStatus.ALWAYS_RETURN_STATUS, false).getSize());
		new Request();
		try {
			permissions("bob").checkRender(); //$NON-NLS-1$
			fail();
		} catch (RAMEntitlementException e) {
			// only the owner and the administrator may
		}
		// Ended here so the next request starts clean.
		end();

		// alice opens the permission of bob (the row of a user, as the table's edit link does)
		new Request("userForm:hiddenEditID", "bob", "userForm:hiddenEditAsUser", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Permissions page = permissions("alice"); //$NON-NLS-1$
		assertEquals(null, page.checkRender());
		page.setNextPane("openTopermissions"); //$NON-NLS-1$
		assertEquals("permissions", page.getPane()); //$NON-NLS-1$
		assertEquals(1, page.getSearchResults().length);
		assertTrue(page.getSelectedUsersString().contains("bob")); //$NON-NLS-1$
		end();

		// she picks the download permission and confirms: the step runs as the page is rendered
		new Request("userForm:hiddenPane", "permissions", "userForm:hiddenEditAsUser", "true", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"userForm:hiddenEditID", "bob"); //$NON-NLS-1$ //$NON-NLS-2$
		// The choices are set in the update phase; the phase goes back to render before getPane,
		// which runs the update.
		request.phase = PhaseId.UPDATE_MODEL_VALUES;
		page = permissions("alice"); //$NON-NLS-1$
		Permissions.SearchPermission[] choices = page.getSearchPermissions();
		choices[0].setSelected(false);
		// The third choice is Download, as the row checked below shows; the first is cleared.
		choices[2].setSelected(true);
		page.setNextPane("updateUserPermissions"); //$NON-NLS-1$
		request.phase = PhaseId.RENDER_RESPONSE;
		// An empty pane: after the update the page is back at its table.
		assertEquals("", page.getPane()); //$NON-NLS-1$
		assertEquals(0, request.messages.size());
		Permissions.PermissionTableEntry[] rows = page.getTableEntries();
		assertEquals(1, rows.length);
		assertEquals("bob", rows[0].getId()); //$NON-NLS-1$
		assertEquals("Download", rows[0].getPermission()); //$NON-NLS-1$

		// bob may download the asset; carol is refused
		assertEquals(11, AssetManager.getInstance().downloadArtifact(user("bob"), asset, "/docs", "a.txt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				RequestStatus.ALWAYS_RETURN_STATUS, false).getSize());
		try {
			AssetManager.getInstance().downloadArtifact(user("carol"), asset, "/docs", "a.txt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					RequestStatus.ALWAYS_RETURN_STATUS, false);
			fail();
		} catch (RAMEntitlementException e) {
			// carol is not named
		}
	}
}
