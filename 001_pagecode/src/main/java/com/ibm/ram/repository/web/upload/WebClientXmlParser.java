package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.internal.common.util.XmlParser;
import com.ibm.ram.io.zip.ZipEntry;
import com.ibm.ram.io.zip.ZipFile;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Reads the XML files uploaded in the asset wizard for the files they import or include, and
 * suggests relating the asset to the stored assets that hold files of those names (the latest
 * version of each, among those the user may read).
 */
public class WebClientXmlParser extends XmlParser {

	private static final Logger LOGGER = Logger.getLogger(WebClientXmlParser.class);

	private final IUser user;

	/**
	 * @param context the web program (not needed here)
	 * @param user the user of the wizard
	 */
	public WebClientXmlParser(ServletContext context, IUser user) {
		this.user = user;
	}

	/**
	 * Reads an entry of an uploaded zip, if it is an XML file.
	 * 
	 * @param path the folder the zip's entries are under
	 */
	public void parse(ZipFile zip, ZipEntry entry, String path) {
		// Files that isXml rejects are skipped silently.
		if (isXml(entry.getName())) {
			InputStream in = null;
			try {
				in = zip.getInputStream(entry);
				// The path and the name are joined with no separator added, so the path must end
				// with one: "docs/" and "a.xsd" give "docs/a.xsd".
				setCurrentArtifactPath(path + entry.getName());
				parseXML(in, entry.getName());
			} catch (IOException e) {
				// Only an IOException is caught: one unreadable file is logged and skipped, and
				// the others still get read.
				LOGGER.warn("Could not read " + entry.getName(), e); //$NON-NLS-1$
			} finally {
				closeInputStream(in);
			}
		}
	}

	/**
	 * Reads an uploaded file, if it is an XML file.
	 * 
	 * @param path the folder of the file's artifact
	 */
	public void parse(File file, String path) {
		if (isXml(file.getName())) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				setCurrentArtifactPath(path + file.getName());
				parseXML(in, file.getName());
			} catch (IOException e) {
				LOGGER.warn("Could not read " + file, e); //$NON-NLS-1$
			} finally {
				closeInputStream(in);
			}
		}
	}

	protected List<SuggestedRelationship> findSuggestions(String namespace, String location) {
		return findSuggestions(namespace, location, null);
	}

	/**
	 * Suggests the stored assets that hold a file with the name of the location. Namespaces alone
	 * suggest nothing: no index of the namespaces stored files declare is kept.
	 */
	protected List<SuggestedRelationship> findSuggestions(String namespace, String location, String elementPath) {
		List<SuggestedRelationship> suggestions = new ArrayList<SuggestedRelationship>();
		String fileName = extractFileName(location);
		// A location with no file name suggests nothing.
		if (fileName == null || fileName.length() == 0) {
			return suggestions;
		}
		List<Asset_sdo> found = new ArrayList<Asset_sdo>();
		// Every stored asset is scanned for each location.
		for (Asset_sdo stored : IRepositoryAccess.FACTORY.getInstance().getAllAssets().getAssets()) {
			if (stored.getManifest().getSolution() != null && holds(stored.getManifest().getSolution().getArtifact(), fileName)) {
				// a later version of the same asset takes the place of an earlier one
				for (int i = found.size() - 1; i >= 0; i--) {
					if (found.get(i).getManifest().getId().equals(stored.getManifest().getId())) {
						found.remove(i);
					}
				}
				found.add(stored);
			}
		}
		for (Asset_sdo stored : found) {
			try {
				// This fetch only checks that the asset exists and the user may read it. Its
				// result is not used, and assets that fail the check are dropped.
				AssetManager.getInstance().getAsset(user, stored.getManifest().getId(), stored.getManifest().getVersion(), false);
				suggestions.add(new SuggestedRelationship(stored.getManifest().getName(), stored.getManifest().getId(),
						stored.getManifest().getVersion()));
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				// removed meanwhile
			} catch (RAMEntitlementException e) {
				// not for this user
			}
		}
		return suggestions;
	}

	private static boolean holds(List<Artifact> artifacts, String fileName) {
		for (Artifact artifact : artifacts) {
			// Folders are searched at any depth. Only file names are compared, exactly and
			// case-sensitively, whatever their folder.
			if (ManifestAccessor.isFolder(artifact) ? holds(artifact.getArtifact(), fileName) : fileName.equals(artifact.getName())) {
				return true;
			}
		}
		return false;
	}
}
