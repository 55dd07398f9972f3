package pagecode.search;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.metrics.RepositoryMetricsManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.internal.services.CategorySearchService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.faces.component.UIViewRoot;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.PageRequest;
import pagecode.assetDetail.GeneralDetails;

/**
 * The search page: its advanced form searches on the fields typed after another search; the
 * category service finds the categories under the paths the page writes; an asset opened from the
 * results counts as a view of the search.
 */
public class IndexTest {

	/**
	 * The schema Domains: Finance with Banking under it, and Sales; the category paths below
	 * follow this tree.
	 */
	private static final String CATEGORIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
			+ "<defaultprofile:ClassificationSchema xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:defaultprofile=\"http:///defaultprofile.ecore\" name=\"Domains\">\n" //$NON-NLS-1$
			+ "  <descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Finance\">\n" //$NON-NLS-1$
			+ "    <specific xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Banking\"/>\n" //$NON-NLS-1$
			+ "  </descriptor>\n" //$NON-NLS-1$
			+ "  <descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Sales\"/>\n" //$NON-NLS-1$
			+ "</defaultprofile:ClassificationSchema>\n"; //$NON-NLS-1$

	private static IUser alice;
	private static IAsset zebra;

	private final Map<String, Object> session = new HashMap<String, Object>();
	/**
	 * One view root for the whole test, so what one request leaves in the view is there for the
	 * next.
	 */
	private final UIViewRoot root = new UIViewRoot();
	private PageRequest request;

	@After
	public void end() {
		// categoriesUnderThePathsShown makes no request, so request can be null here.
		if (request != null) {
			request.end();
		}
	}

	/**
	 * The library of the schema Domains is loaded; alice submits Zebra Tracker (in Finance, Banking)
	 * and Lion Logger (in Sales).
	 */
	@BeforeClass
	public static void assets() throws Exception {
		File temp = Files.createTempDirectory("searchIndex").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		IUser admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
		alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$
		// The library zip holds the one entry categories.xmi.
		File zip = File.createTempFile("library", ".zip", temp); //$NON-NLS-1$ //$NON-NLS-2$
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("categories.xmi")); //$NON-NLS-1$
		out.write(CATEGORIES.getBytes("UTF-8")); //$NON-NLS-1$
		out.close();
		ImportExportManager importer = new ImportExportManager(admin);
		importer.setLibraryName("Business"); //$NON-NLS-1$
		importer.setLibraryVersion("1.0"); //$NON-NLS-1$
		// The library is stored, then loaded, after which its schema is listed among the
		// classification schemas.
		IAsset library = importer.storeLibraryAsset(zip, ImportExportManager.StoreOption.optionStoreDefault);
		new LibraryManager(admin).loadLibrary(library.getId(), "1.0"); //$NON-NLS-1$
		ClassificationSchemaManager schemas = ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance());
		// The first schema is taken as Domains; its descriptors come in file order, Finance then
		// Sales.
		List<Descriptor> domains = schemas.getSchema(schemas.getAllClassificationSchemas().get(0)).getDescriptor();
		// Zebra Tracker goes in Banking, the first category under Finance.
		zebra = submit("Zebra Tracker", (NodeDescriptor) ((NodeDescriptor) domains.get(0)).getSpecific().get(0)); //$NON-NLS-1$
		submit("Lion Logger", (NodeDescriptor) domains.get(1)); //$NON-NLS-1$
	}

	private static IAsset submit(String name, NodeDescriptor category) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		// A new id for each asset, so the two submissions never name the same asset.
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		builder.addNodeDescriptorToManifest(category);
		return AssetManager.getInstance().submitAssetAsDraft(alice, builder, ManagementStyle.STANDARD_LITERAL, null, null);
	}

	/**
	 * @return the search page of a request of the session (whose view is kept from request to
	 *         request), for alice
	 */
	private Index page(String method, String... parameters) {
		// The previous request is not ended here: callers end it before asking for the next page.
		request = new PageRequest(session, method, parameters) {
			public UIViewRoot getViewRoot() {
				return root;
			}
		};
		return new Index() {
			public IUser getRAMUser() {
				return alice;
			}
		};
	}

	private static List<String> names(Index page) {
		List<String> names = new ArrayList<String>();
		for (AbstractSearchAsset asset : page.getResults().getAssets()) {
			names.add(asset.getName());
		}
		return names;
	}

	@Test
	public void advancedFormAfterSearch() {
		assertEquals("[Zebra Tracker]", names(page("GET", "txt", "zebra")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		request.end();
		// the form's post (every field, the name typed) read while it is decoded, before its action
		Index advanced = page("POST", "all", "", "exact", "", "or", "", "none", "", "name", "Lion", "desc", "", "owner", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
		assertEquals("[Lion Logger]", names(advanced).toString()); //$NON-NLS-1$
	}

	/**
	 * Any of these words typed with a space after the last word still searches for either word.
	 */
	@Test
	public void anyOfTheseWordsWithTrailingSpace() {
		names(page("GET", "txt", "zebra")); //$NON-NLS-1$ //$NON-NLS-2$
		request.end();
		// "zebra lion " ends with a space; it must still match both words, not an empty third one.
		Index advanced = page("POST", "all", "", "exact", "", "or", "zebra lion ", "none", "", "name", "", "desc", "", "owner", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
		List<String> found = names(advanced);
		// Sorted so the check does not rest on the order of the results.
		Collections.sort(found);
		assertEquals("[Lion Logger, Zebra Tracker]", found.toString()); //$NON-NLS-1$
	}

	private static String categories(String term, String paths) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("term", term); //$NON-NLS-1$
		parameters.put("paths", paths); //$NON-NLS-1$
		return new CategorySearchService().search(alice, parameters).keySet().toString();
	}

	@Test
	public void categoriesUnderThePathsShown() {
		// the paths the page writes: the schema, then a category shown as schema/facet/path
		assertEquals("[Domains/Domains]", categories("fin", "Domains")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[Domains/Domains]", categories("fin", "Domains/Domains/Finance Domains/Domains/Sales")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[Domains/Domains/Finance]", categories("bank", "Domains/Domains/Finance")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Banking is not under Sales, so nothing is found.
		assertEquals("[]", categories("bank", "Domains/Domains/Sales")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void assetOpenedFromResults() {
		Index results = page("GET", "txt", "zebra"); //$NON-NLS-1$ //$NON-NLS-2$
		results.getResults();
		// the search the link of a result names
		String search = results.getNode().toString(true);
		request.end();
		// The details request names the asset and that search, so opening it counts a view of the
		// search "zebra".
		request = new PageRequest(session, "GET", "guid", zebra.getId(), "v", zebra.getVersion(), "search", search); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		new GeneralDetails() {
			public IUser getRAMUser() {
				return alice;
			}
		}.doCheckRender();
		// Views of this week's searches for "zebra" are summed: exactly one, from the opening
		// above.
		long views = 0;
		for (RepositoryMetricsManager.RepositorySearchMetrics metrics : RepositoryMetricsManager.getInstance()
				.getApproxRepositorySearchMetrics(alice, "week")) { //$NON-NLS-1$
			if ("zebra".equals(metrics.getSearchTerms())) { //$NON-NLS-1$
				views += metrics.getSearchViewCount();
			}
		}
		assertEquals(1, views);
	}
}
