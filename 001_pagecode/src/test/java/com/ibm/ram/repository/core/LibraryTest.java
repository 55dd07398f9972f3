/*
 * Checks library import against the repository. importedAndLoaded stores a zip built by library()
 * as a library asset, loads it, finds its asset type, attribute, category schema and relationship
 * type, and then unloads it. malformedLibraryRefused expects ImportModelException for three bad
 * zips and one file that is not a zip, and expects the number of library assets to stay the same.
 * storage() creates the temporary directory that zip() writes into, points
 * com.ibm.ram.storage.folder at it and looks up the administrator both tests act as.
 */
package com.ibm.ram.repository.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Libraries imported from a zip, loaded and unloaded, and zips that are not libraries refused.
 */
public class LibraryTest {

	/**
	 * Defines the attribute test#risk as restricted, with exactly two settings, Low and High.
	 * importedAndLoaded counts these two after loading.
	 */
	static final String ATTRIBUTES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
			+ "<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:com.ibm.ram.common.emf=\"http:///com/ibm/ram/common/emf.ecore\">\n" //$NON-NLS-1$
			+ "  <com.ibm.ram.common.emf:AttributeRestricted name=\"Risk\" uriString=\"test#risk\" attributeType=\"text\" singleSetting=\"true\">\n" //$NON-NLS-1$
			+ "    <settings name=\"Low\"/><settings name=\"High\"/>\n" //$NON-NLS-1$
			+ "  </com.ibm.ram.common.emf:AttributeRestricted>\n" //$NON-NLS-1$
			+ "</xmi:XMI>\n"; //$NON-NLS-1$

	/**
	 * Defines a category schema named Regions with one descriptor, Europe. importedAndLoaded looks
	 * for this name among all schemas.
	 */
	static final String CATEGORIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
			+ "<defaultprofile:ClassificationSchema xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:defaultprofile=\"http:///defaultprofile.ecore\" name=\"Regions\">\n" //$NON-NLS-1$
			+ "  <descriptor xsi:type=\"defaultprofile:NodeDescriptor\" name=\"Europe\"/>\n" //$NON-NLS-1$
			+ "</defaultprofile:ClassificationSchema>\n"; //$NON-NLS-1$

	/**
	 * Holds the configured repository administrator. storage() sets it, and both tests use it as
	 * the importing user.
	 */
	public static IUser admin;

	private static File temp;

	@BeforeClass
	public static void storage() throws IOException {
		temp = Files.createTempDirectory("libraries").toFile(); //$NON-NLS-1$
		// Sets the storage folder property to temp/storage before any test runs.
		System.setProperty("com.ibm.ram.storage.folder", new File(temp, "storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// Looks up the administrator from the com.ibm.ram.repository.administrator configuration
		// property.
		admin = SecurityManager.getManager().getUser(
				ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$
	}

	/**
	 * @param entries file name, content, file name, content...
	 * @return a zip of the entries
	 */
	public static File zip(String... entries) throws IOException {
		// createTempFile gives each call its own file inside temp, so zips from several calls do
		// not overwrite each other.
		File file = File.createTempFile("library", ".zip", temp); //$NON-NLS-1$ //$NON-NLS-2$
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Reads entries in pairs: the name at i and the content at i+1. For example, zip("a", "x",
		// "b", "y") writes the entries a and b. With an odd count, entries[i + 1] throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8")); //$NON-NLS-1$
			out.closeEntry();
		}
		// Closing the ZipOutputStream writes the zip's central directory; without it the file
		// cannot be read as a zip.
		out.close();
		return file;
	}

	/**
	 * A library of one asset type, one attribute with two values, one category schema and one
	 * relationship type.
	 */
	public static File library(String typeName) throws IOException {
		// Builds the asset type's URI from typeName. For example, library("Firewall") declares
		// test#Firewall, which importedAndLoaded later looks up.
		return zip("types.xml", "<assetTypes><assetType uri=\"test#" + typeName + "\" name=\"" + typeName + "\"/></assetTypes>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"attributes.xmi", ATTRIBUTES, "categories.xmi", CATEGORIES, //$NON-NLS-1$ //$NON-NLS-2$
				"relationships.xml", "<relationships><relationship name=\"protects\" reverseName=\"protectedBy\"/></relationships>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void importedAndLoaded() throws Exception {
		ImportExportManager importer = new ImportExportManager(admin);
		importer.setLibraryName("Security"); //$NON-NLS-1$
		importer.setLibraryVersion("1.0"); //$NON-NLS-1$
		// The library's name and version come from the two setters above, and the test reads them
		// back through getLibrary.
		IAsset asset = importer.storeLibraryAsset(library("Firewall"), ImportExportManager.StoreOption.optionStoreDefault); //$NON-NLS-1$

		LibraryManager manager = new LibraryManager(admin);
		LibraryManager.LibraryInformation library = manager.getLibrary(asset.getId(), "1.0"); //$NON-NLS-1$
		assertEquals("Security", library.getName()); //$NON-NLS-1$
		// Before loading, the library is not loaded and its asset type is not reported as
		// existing.
		assertFalse(library.isLoaded());
		assertFalse(manager.getImportInput(asset.getId(), "1.0").getTypes()[0].isExists()); //$NON-NLS-1$

		assertTrue(manager.loadLibrary(asset.getId(), "1.0")); //$NON-NLS-1$
		assertTrue(manager.getLibrary(asset.getId(), "1.0").isLoaded()); //$NON-NLS-1$
		assertEquals("Firewall", AssetTypeManager.getInstance().getAssetType("test#Firewall").getName()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, ((com.ibm.ram.common.emf.AttributeRestricted) AssetTypeManager.getInstance().getAttribute("test#risk")) //$NON-NLS-1$
				.getSettings().size());
		// ORs over every schema, so the check passes if any one schema has the name Regions and
		// the URI classif/regions.xmi.
		boolean regions = false;
		for (ClassificationSchema_sdo schema : ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance())
				.getAllClassificationSchemas()) {
			regions |= schema.getName().equals("Regions") && schema.getURI().equals("classif/regions.xmi"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertTrue(regions);
		assertEquals("protectedBy", AssetRelationshipManager.getInstance().findAssetRelationType("protects").getReverseName()); //$NON-NLS-1$ //$NON-NLS-2$
		// After loading, the import input reports the type as existing, no conflict, and the
		// attribute tied to a library entry.
		ImportExportManager.ImportInput input = manager.getImportInput(asset.getId(), "1.0"); //$NON-NLS-1$
		assertTrue(input.getTypes()[0].isExists());
		assertFalse(input.isConflicting());
		assertNotNull(input.getAttributes()[0].getLibraryEntry());

		// Unloading through the ImportExportManager must remove the asset type, so the lookup
		// below has to throw AssetTypeNotFoundException.
		manager.getImportExportManager().unload(asset);
		try {
			AssetTypeManager.getInstance().getAssetType("test#Firewall"); //$NON-NLS-1$
			fail("the unloaded library's asset type is still there"); //$NON-NLS-1$
		} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
			// unloaded with the library
		}
	}

	@Test
	public void malformedLibraryRefused() throws Exception {
		ImportExportManager importer = new ImportExportManager(admin);
		importer.setLibraryName("Broken"); //$NON-NLS-1$
		importer.setLibraryVersion("1.0"); //$NON-NLS-1$
		// Counts the library assets before the attempts; the last line compares against this
		// count, so a refused zip must not leave an asset behind.
		int libraries = IRepositoryAccess.FACTORY.getInstance().getLibraryAssets().size();
		// Three zips that are not libraries: one with only a readme, one with XMI that is cut off,
		// and one asset type with no uri.
		File[] malformed = { zip("readme.txt", "not a library"), //$NON-NLS-1$ //$NON-NLS-2$
				zip("attributes.xmi", "<xmi:XMI unclosed"), //$NON-NLS-1$ //$NON-NLS-2$
				zip("types.xml", "<assetTypes><assetType name=\"no uri\"/></assetTypes>") }; //$NON-NLS-1$ //$NON-NLS-2$
		for (File file : malformed) {
			try {
				importer.storeLibraryAsset(file, ImportExportManager.StoreOption.optionStoreDefault);
				fail("a zip that is not a library was stored"); //$NON-NLS-1$
			} catch (ImportModelException e) {
				// refused
			}
		}
		// Has a .zip name but holds plain text, so it is refused before any entry is read.
		File notZip = File.createTempFile("library", ".zip", temp); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(notZip.toPath(), "plain text".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			importer.storeLibraryAsset(notZip, ImportExportManager.StoreOption.optionStoreDefault);
			fail("a file that is not a zip was stored"); //$NON-NLS-1$
		} catch (ImportModelException e) {
			// refused
		}
		assertEquals(libraries, IRepositoryAccess.FACTORY.getInstance().getLibraryAssets().size());
	}
}
