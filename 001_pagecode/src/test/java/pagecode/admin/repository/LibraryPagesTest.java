package pagecode.admin.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.core.LibraryTest;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.mail.CustomMailManager;
import com.ibm.ram.repository.mail.MailMessages;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.FacesRequest;

/**
 * The library, attribute and configuration pages, as the administrator uses them: a library zip
 * imported and loaded, the libraries' view switched, an attribute with values made, added to and
 * removed from a new library, and removed from the repository, an attribute saved after a first post
 * without a name, a setting saved and read back, a logger added and saved, the tools page's e-mail
 * texts taken from the repository's own texts and restored to the default ones.
 */
public class LibraryPagesTest {

	private static IUser admin;

	@BeforeClass
	public static void storage() throws Exception {
		LibraryTest.storage();
		admin = LibraryTest.admin;
	}

	/**
	 * A request of the session with the parameters (name, value, name, value...).
	 */
	private static FacesRequest request(Map<String, Object> session, String... parameters) {
		FacesRequest request = new FacesRequest(session, admin.getUid()) {
			public FacesMessage.Severity getMaximumSeverity() {
				FacesMessage.Severity max = null;
				for (java.util.List<FacesMessage> list : messages.values()) {
					for (FacesMessage message : list) {
						if (max == null || message.getSeverity().compareTo(max) > 0) {
							max = message.getSeverity();
						}
					}
				}
				return max;
			}
		};
		for (int i = 0; i < parameters.length; i += 2) {
			request.parameters.put(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	@Test
	public void libraryImportedAndLoaded() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		session.put(Libraries.KEY_UPLOADED_IMPORT_FILE, LibraryTest.library("Gateway")); //$NON-NLS-1$
		session.put(Libraries.KEY_ASK_LIB_NAMEVERSION, Boolean.TRUE);
		FacesRequest request = request(session);
		try {
			Libraries libraries = new Libraries() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			libraries.setImportLibraryName("Network"); //$NON-NLS-1$
			libraries.setImportLibraryVersion("2.0"); //$NON-NLS-1$
			assertNull(libraries.doImportSchemaSet());
			assertTrue(request.redirect, request.redirect.startsWith("/ram/admin/repository/modifyLibrary.faces?lid=")); //$NON-NLS-1$
			assertTrue(request.redirect, request.redirect.endsWith("&v=2.0&action=import")); //$NON-NLS-1$
		} finally {
			request.end();
		}
		String id = null;
		for (String libraryId : new LibraryManager(admin).getUniqueLibraryIDs()) {
			if (new LibraryManager(admin).getLibrary(libraryId, "2.0") != null) { //$NON-NLS-1$
				id = libraryId;
			}
		}
		request = request(session, "lid", id, "v", "2.0", "action", "load"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		try {
			ModifyLibrary page = new ModifyLibrary() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			assertEquals("Network", page.getSchemaSetWrapper().getName()); //$NON-NLS-1$
			assertEquals(1, page.getSchemaSetWrapper().getTypesCount());
			assertEquals("libraries", page.doLoadLibrary()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		assertTrue(new LibraryManager(admin).getLibrary(id, "2.0").isLoaded()); //$NON-NLS-1$
		assertEquals("Gateway", AssetTypeManager.getInstance().getAssetType("test#Gateway").getName()); //$NON-NLS-1$ //$NON-NLS-2$
		// an attribute the library brought, removed from the repository: the library is modified
		AssetTypeManager.getInstance().deleteAttributes(
				new Attribute[] { AssetTypeManager.getInstance().getAttribute("test#risk") }, admin); //$NON-NLS-1$
		assertTrue(new LibraryManager(admin).getLibrary(id, "2.0").isModified()); //$NON-NLS-1$
	}

	@Test
	public void attributeAddedAndRemoved() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		FacesRequest request = request(session, "atype", "text"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ModifyAttribute page = new ModifyAttribute() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			page.getAttribute().setName("Priority"); //$NON-NLS-1$
			page.setDoAddValue("High"); //$NON-NLS-1$
			page.setDoAddValue("Low"); //$NON-NLS-1$
			assertEquals("attributes", page.doUpdate()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		Attribute priority = null;
		for (Attribute attribute : AssetTypeManager.getInstance().getAttributes()) {
			if (attribute.getName().equals("Priority")) { //$NON-NLS-1$
				priority = attribute;
			}
		}
		assertEquals(2, ((AttributeRestricted) priority).getSettings().size());

		request = request(session, "lid", "-1", "v", "-1", "action", "create"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		try {
			ModifyLibrary page = new ModifyLibrary() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			for (ModifyLibrary.AvailableAttributeWrapper available : page.getAvailableAttributes()) {
				available.setSelected(available.getUri().equals(priority.getUriString()));
			}
			page.doAddSelectedAttributes();
			assertEquals(1, page.getSchemaSetWrapper().getAttributesCount());
			assertEquals("Priority", page.getSchemaSetWrapper().getAttributes()[0].getName()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		request = request(session, "lid", "-1", "v", "-1", "action", "create", "uri", priority.getUriString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		try {
			ModifyLibrary page = new ModifyLibrary() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			page.doRemoveAssetAttribute();
			assertTrue(request.summaries("modifyLibraryFragment:topForm").isEmpty()); //$NON-NLS-1$
		} finally {
			request.end();
		}
		// the next request shows the library without it
		request = request(session, "lid", "-1", "v", "-1", "action", "create"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		try {
			ModifyLibrary page = new ModifyLibrary() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			assertEquals(0, page.getSchemaSetWrapper().getAttributesCount());
		} finally {
			request.end();
		}
		AssetTypeManager.getInstance().deleteAttributes(new Attribute[] { priority }, admin);
		for (Attribute attribute : AssetTypeManager.getInstance().getAttributes()) {
			assertTrue(!attribute.getName().equals("Priority")); //$NON-NLS-1$
		}
	}

	@Test
	public void attributeSavedAfterEmptyName() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		String atype = "text"; //$NON-NLS-1$
		// the page is opened, posted without a name (the page says so) and posted again with one; each
		// time it sends its type back for the next post
		for (String name : new String[] { null, "", "Severity" }) { //$NON-NLS-1$ //$NON-NLS-2$
			FacesRequest request = request(session, "atype", atype); //$NON-NLS-1$
			try {
				ModifyAttribute page = new ModifyAttribute() {
					public IUser getRAMUser() {
						return admin;
					}
				};
				if (name != null) {
					page.getAttribute().setName(name);
					assertEquals(name.length() == 0 ? null : "attributes", page.doUpdate()); //$NON-NLS-1$
					assertEquals(name.length() == 0 ? 1 : 0, request.summaries(null).size());
				}
				atype = page.getAType();
			} finally {
				request.end();
			}
		}
		for (Attribute attribute : AssetTypeManager.getInstance().getAttributes()) {
			if (attribute.getName().equals("Severity")) { //$NON-NLS-1$
				AssetTypeManager.getInstance().deleteAttributes(new Attribute[] { attribute }, admin);
				return;
			}
		}
		fail("the attribute was not saved"); //$NON-NLS-1$
	}

	@Test
	public void switchViewSwitches() {
		FacesRequest request = request(new HashMap<String, Object>(), "d", "OLD"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Libraries libraries = new Libraries() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			List<?> all = libraries.getSchemaSetList();
			libraries.doToggleShowAllLibraries();
			// the view sends d back: the next requests show the enabled libraries
			assertEquals("NEW", libraries.getSelectedView()); //$NON-NLS-1$
			assertNotSame(all, libraries.getSchemaSetList());
			libraries.doToggleShowAllLibraries();
			assertEquals("OLD", libraries.getSelectedView()); //$NON-NLS-1$
		} finally {
			request.end();
		}
	}

	@Test
	public void addedLoggerSaved() throws Exception {
		RepositorySessionHandler handler = RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		String serialized;
		FacesRequest request = request(new HashMap<String, Object>());
		try {
			AdvancedConfiguration page = new AdvancedConfiguration() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			page.setAddLogger("org.example.parsers"); //$NON-NLS-1$
			page.doAddLogger();
			serialized = page.getLoggersSerialized();
		} finally {
			request.end();
		}
		// Save posts the page's loggers back, with the level chosen for the new one
		request = request(new HashMap<String, Object>(), "loggersSerialized", serialized); //$NON-NLS-1$
		try {
			AdvancedConfiguration page = new AdvancedConfiguration() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			for (AdvancedConfiguration.LogLevelEntry entry : page.getOtherLoggers()) {
				if (entry.getLogger().equals("org.example.parsers")) { //$NON-NLS-1$
					entry.setSetLevel("DEBUG"); //$NON-NLS-1$
				}
			}
			assertNull(page.doSaveConfiguration());
		} finally {
			request.end();
			handler.endForThread();
		}
		assertTrue(ConfigurationManager.getInstance().getProperty("com.ibm.ram.logs").contains("org.example.parsers:DEBUG")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void settingSavedAndReadBack() throws Exception {
		RepositorySessionHandler handler = RepositorySessionHandler.getRepositorySessionHandler("web"); //$NON-NLS-1$
		Map<String, Object> session = new HashMap<String, Object>();
		FacesRequest request = request(session);
		try {
			AdvancedConfiguration page = new AdvancedConfiguration() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			page.setSearchCacheSize(Integer.valueOf(250));
			assertNull(page.doSaveConfiguration());
			assertTrue(request.summaries(null).toString(), request.summaries(null).isEmpty());
		} finally {
			request.end();
		}
		assertEquals("250", ConfigurationManager.getInstance().getProperty("com.ibm.ram.search.cache.size")); //$NON-NLS-1$ //$NON-NLS-2$
		request = request(new HashMap<String, Object>());
		try {
			AdvancedConfiguration page = new AdvancedConfiguration() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			assertEquals(Integer.valueOf(250), page.getSearchCacheSize());
		} finally {
			request.end();
			handler.endForThread();
		}
	}

	/**
	 * @return a jar of e-mail texts (as the tools page takes them) whose test e-mail has the subject
	 */
	private static FileInputStream mailTexts(String subject) throws Exception {
		return new FileInputStream(LibraryTest.zip("com/ibm/ram/repository/mail/mailMessages.properties", //$NON-NLS-1$
				"email_test_subject=" + subject)); //$NON-NLS-1$
	}

	/**
	 * @return how many copies of custom e-mail jars the storage's temporary folder holds
	 */
	private static int customMailJars() {
		File[] files = StorageAccess.getTempDirectory().listFiles();
		int jars = 0;
		for (File file : files == null ? new File[0] : files) {
			jars += file.getName().startsWith("customEmails") && file.getName().endsWith(".jar") ? 1 : 0; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return jars;
	}

	/**
	 * The test e-mail of the tools page reads its texts from the repository's own texts through one
	 * copy of their jar, which is gone once the default texts are restored; texts stored again are read.
	 */
	@Test
	public void customMailTextsReadThroughOneJar() throws Exception {
		CustomMailManager.getInstance().manageCustomMailAsset(admin, "Custom Email Messages", "emails.jar", mailTexts("Ours"), 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		FacesRequest request = request(new HashMap<String, Object>());
		try {
			Tools page = new Tools() {
				public IUser getRAMUser() {
					return admin;
				}
			};
			page.doSendMail();
			assertEquals("Ours", MailMessages.getString("email_test_subject", 1)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(1, customMailJars());
			page.doRestoreDefaultEmail();
			assertEquals(MailMessages.getString("email_test_subject", (Locale) null), MailMessages.getString("email_test_subject", 1)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(0, customMailJars());
		} finally {
			request.end();
		}
		CustomMailManager.getInstance().manageCustomMailAsset(admin, "Custom Email Messages", "emails.jar", mailTexts("Theirs"), 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Theirs", MailMessages.getString("email_test_subject", 1)); //$NON-NLS-1$ //$NON-NLS-2$
		CustomMailManager.getInstance().deleteCustomMailAsset(admin, 1);
	}
}
