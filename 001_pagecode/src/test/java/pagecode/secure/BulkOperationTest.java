package pagecode.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeGrouping;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.core.LibraryManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.web.jsf.components.WebSubCategoryWithDescriptor;
import com.ibm.ram.repository.web.task.BulkOperationTask;
import com.ibm.ram.repository.web.task.ITask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.ecore.resource.Resource;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pagecode.PageRequest;

/**
 * The bulk operation page changes the category of the selected assets, two at once, and renders the
 * attribute chosen in its attribute menu.
 */
public class BulkOperationTest {

	private static final String CATEGORIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
			+ "<defaultprofile:ClassificationSchema xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:defaultprofile=\"http:///defaultprofile.ecore\" name=\"Continents\">\n" //$NON-NLS-1$
			+ "  <descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Africa\"/>\n" //$NON-NLS-1$
			+ "  <descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Oceania\"/>\n" //$NON-NLS-1$
			+ "</defaultprofile:ClassificationSchema>\n"; //$NON-NLS-1$

	private static IUser admin;
	private static String licenceURI;
	private static IAsset first;
	private static IAsset second;

	private final Map<String, Object> session = new HashMap<String, Object>();
	private PageRequest request;

	@After
	public void end() {
		request.end();
	}

	/**
	 * A library holding the category schema is loaded; the administrator submits two assets of a
	 * type with the attribute Licence in a community.
	 */
	@BeforeClass
	public static void assets() throws Exception {
		File temp = Files.createTempDirectory("bulkoperation").toFile(); //$NON-NLS-1$
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

		File zip = File.createTempFile("library", ".zip", temp); //$NON-NLS-1$ //$NON-NLS-2$
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("categories.xmi")); //$NON-NLS-1$
		out.write(CATEGORIES.getBytes("UTF-8")); //$NON-NLS-1$
		out.close();
		ImportExportManager importer = new ImportExportManager(admin);
		importer.setLibraryName("Geography"); //$NON-NLS-1$
		importer.setLibraryVersion("1.0"); //$NON-NLS-1$
		IAsset library = importer.storeLibraryAsset(zip, ImportExportManager.StoreOption.optionStoreDefault);
		new LibraryManager(admin).loadLibrary(library.getId(), "1.0"); //$NON-NLS-1$

		Attribute licence = EMFFactory.eINSTANCE.createAttributeUnrestricted("Licence", "The licence"); //$NON-NLS-1$ //$NON-NLS-2$
		licence.setAttributeType(AttributeConstants.Type.text);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { licence }, admin);
		licenceURI = licence.getUriString();
		AssetType type = new AssetType();
		type.setName("Licensed"); //$NON-NLS-1$
		type = AssetTypeManager.getInstance().putAssetType(type, admin);
		AttributeGrouping attributes = new AttributeGrouping();
		attributes.getConstraints().add(EMFFactory.eINSTANCE.createAttributeConstraint());
		attributes.getConstraints().get(0).setAttributeName(licenceURI);
		type.getAssetTypeConfiguration().getConstraints().add(attributes);

		ResourceGroup community = SecurityManager.getManager().createGroup(admin, "Bulk community", null, new String[0]); //$NON-NLS-1$
		first = submit("Wombat first", community, type); //$NON-NLS-1$
		second = submit("Wombat second", community, type); //$NON-NLS-1$
	}

	private static IAsset submit(String name, ResourceGroup group, AssetType type) throws Exception {
		ManifestBuilder builder = new ManifestBuilder(DefaultprofileFactory.eINSTANCE.createAsset());
		builder.setAssetTypeLocalized(type.getURI());
		builder.getManifest().setId(UniqueIDGenerator.getUniqueID());
		builder.setName(name);
		builder.setVersion("1.0"); //$NON-NLS-1$
		CommunityInformation community = new CommunityInformation();
		community.setId(group.getId());
		community.setName(group.getName());
		builder.setCommunity(community);
		return AssetManager.getInstance().submitAssetAsDraft(admin, builder, ManagementStyle.STANDARD_LITERAL, null, null);
	}

	/**
	 * @return the bulk operation page of a post, for the administrator, with the rows 0 and 1
	 *         selected (as the table's row check boxes set them)
	 */
	private BulkOperation bulkPage() {
		request = new PageRequest(session, "POST"); //$NON-NLS-1$
		BulkOperation page = new BulkOperation() {
			public IUser getRAMUser() {
				return admin;
			}
		};
		page.getAssets().get(0).setSelected(true);
		page.getAssets().get(1).setSelected(true);
		return page;
	}

	/**
	 * Sets the named category of the page's schema, and no other.
	 */
	private static void set(BulkOperation page, String category) {
		for (BulkOperation.SchemaWrapper wrapper : page.getSchemas()) {
			for (SubCategory sub : wrapper.getSchema().getCategories()[0].getSubCategories()) {
				((WebSubCategoryWithDescriptor) sub).setSet(sub.getName().equals(category));
			}
		}
	}

	private static List<String> categories(IAsset asset) throws Exception {
		List<String> names = new ArrayList<String>();
		IAsset read = AssetManager.getInstance().getAsset(admin, asset.getId(), asset.getVersion(), false);
		for (DescriptorGroup group : read.getManifestAccessor().getManifest().getClassification().getDescriptorGroup()) {
			if (!group.getClassificationSchema().isEmpty()) {
				for (NodeDescriptor node : group.getNodeDescriptor()) {
					names.add(node.getName());
				}
			}
		}
		return names;
	}

	/**
	 * The session's bulk task holds the two assets.
	 */
	private void task() {
		BulkOperationTask task = new BulkOperationTask();
		task.addAssets(admin, new SearchResults(Arrays.<AbstractSearchAsset> asList((AbstractSearchAsset) first,
				(AbstractSearchAsset) second)));
		session.put("TASK_KEY", new ITask[] { task }); //$NON-NLS-1$
	}

	@Test
	public void categoryChangedOnTwoAssets() throws Exception {
		task();
		BulkOperation page = bulkPage();
		set(page, "Africa"); //$NON-NLS-1$
		page.doAddSelectedCategories();
		assertEquals("[Africa]", categories(first).toString()); //$NON-NLS-1$
		assertEquals("[Africa]", categories(second).toString()); //$NON-NLS-1$
		request.end();

		page = bulkPage();
		set(page, "Oceania"); //$NON-NLS-1$
		List<BulkOperation.AssetSelectTableEntry> before = page.getAssets();
		page.doReplaceWithSelectedCategories();
		assertEquals("[Oceania]", categories(first).toString()); //$NON-NLS-1$
		assertEquals("[Oceania]", categories(second).toString()); //$NON-NLS-1$
		assertNotSame("the table was not reset after the replace", before, page.getAssets()); //$NON-NLS-1$
		assertTrue(request.messages(), request.messages().contains("2")); //$NON-NLS-1$

		QueryBuilder query = new QueryBuilder(admin);
		query.addQuery(new BasicQuery("wombat")); //$NON-NLS-1$
		query.setFacetSelections(Collections.singletonList(new FacetSelection("Continents", "/Oceania"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, AssetManager.getInstance().searchAssets(query).getTotalMatches());
	}

	/**
	 * An asset changed elsewhere after the page read it is not updated, nor counted as changed.
	 */
	@Test
	public void assetChangedMeanwhileNotCounted() throws Exception {
		task();
		BulkOperation page = bulkPage();
		set(page, "Africa"); //$NON-NLS-1$
		IAsset read = AssetManager.getInstance().getAsset(admin, first.getId(), first.getVersion(), false);
		AssetManager.getInstance().updateAsset(admin, read, read.getManifestBuilder(0), false, null, 0, null, null);
		page.doAddSelectedCategories();
		assertTrue(request.messages(), request.messages().contains("1 assets were changed.")); //$NON-NLS-1$
	}

	/**
	 * The attribute menu posts the place of its choice (the ram.selectItems converter): the blank
	 * choice first renders no attribute, the next one the attribute of the assets' type.
	 */
	@Test
	public void chosenAttributeRendered() throws Exception {
		task();
		BulkOperation page = bulkPage();
		request.parameters.put("form:attributesSelect", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(page.getAttributeToRender());
		request.end();

		page = bulkPage();
		request.parameters.put("form:attributesSelect", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(licenceURI, page.getAttributeToRender().getURIString());
	}

	/**
	 * Rendering the chosen attribute leaves the repository's shared resource set as it was: the
	 * throwaway manifest the editor is built on is not kept in it.
	 */
	@Test
	public void renderedAttributeLeavesNoResource() throws Exception {
		task();
		BulkOperation page = bulkPage();
		request.parameters.put("form:attributesSelect", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		List<Resource> resources = IRepositoryAccess.FACTORY.getInstance().getResourceSet().getResources();
		int before = resources.size();
		assertEquals(licenceURI, page.getAttributeToRender().getURIString());
		assertEquals(before, resources.size());
	}
}
