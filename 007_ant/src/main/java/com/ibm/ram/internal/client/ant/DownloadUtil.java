package com.ibm.ram.internal.client.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a project's download control file, .settings/rambuildercontrol.xml:
 * 
 * <pre>
 * &lt;rambuildercontrol&gt;
 *   &lt;entry key="lib" guid="..." version="1.0" repositoryId="..." host="ram.example.com"
 *          destination="lib" preservePath="false"&gt;
 *     &lt;artifact path="bin/util.jar"/&gt;
 *   &lt;/entry&gt;
 * &lt;/rambuildercontrol&gt;
 * </pre>
 */
public class DownloadUtil {

	/**
	 * @return the entries of the control file, in order
	 * @throws BuildException if the file cannot be read
	 */
	public static List<ArtifactEntry> getArtifactsFromControlFile(File controlFile) {
		List<ArtifactEntry> entries = new ArrayList<ArtifactEntry>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(controlFile).getDocumentElement();
			// Entry elements are found at any depth under the root, in document order, and the
			// root's name is not checked.
			NodeList nodes = root.getElementsByTagName("entry"); //$NON-NLS-1$
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				ArtifactEntry entry = new ArtifactEntry();
				entry.setKey(attribute(element, "key")); //$NON-NLS-1$
				entry.setGuid(attribute(element, "guid")); //$NON-NLS-1$
				entry.setVersion(attribute(element, "version")); //$NON-NLS-1$
				entry.setRepositoryId(attribute(element, "repositoryId")); //$NON-NLS-1$
				entry.setHost(attribute(element, "host")); //$NON-NLS-1$
				entry.setDestination(attribute(element, "destination")); //$NON-NLS-1$
				// Boolean.valueOf gives false for a missing attribute and for any value but
				// "true", in any case.
				entry.setPreservePath(Boolean.valueOf(attribute(element, "preservePath")).booleanValue()); //$NON-NLS-1$
				NodeList artifacts = element.getElementsByTagName("artifact"); //$NON-NLS-1$
				for (int j = 0; j < artifacts.getLength(); j++) {
					// getAttribute returns an empty string when path is missing, so such an
					// artifact adds "" rather than null.
					entry.getArtifactPaths().add(((Element) artifacts.item(j)).getAttribute("path")); //$NON-NLS-1$
				}
				entries.add(entry);
			}
		} catch (Exception e) {
			// Any parse or I/O error, such as a missing file, fails the Ant build, and no partial
			// list is returned.
			throw new BuildException("Cannot read " + controlFile + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return entries;
	}

	/**
	 * @return the attribute's value, or null if it is not there
	 */
	private static String attribute(Element element, String name) {
		// The hasAttribute check keeps a missing attribute (null) apart from one that is present
		// but empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
