package com.ibm.ram.applet.upload;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the local files that the chosen XML files (WSDL, XSD, ...) import or include, so that
 * the applet can offer them for upload too. Folders are parsed file by file.
 */
public class XmlParser {

	private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/"; //$NON-NLS-1$
	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$

	// the existing files each parsed file refers to, keyed on the parsed file
	private Map<File, Set<File>> references = new LinkedHashMap<File, Set<File>>();

	/**
	 * Records the files that f (or, for a folder, every XML file below it) refers to through
	 * XSD import/include schemaLocation and WSDL import location. Locations that are not local
	 * files, or files that do not exist, are left out; a file that is not well-formed refers to
	 * nothing.
	 * 
	 * @param f
	 *            File or folder
	 */
	public void parse(File f) {
		// A folder is walked to any depth, and its non-XML files are skipped. listFiles gives null
		// when the folder cannot be read, and that folder then adds nothing.
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					parse(children[i]);
				}
			}
		} else if (com.ibm.ram.internal.common.util.XmlParser.isXml(f.getName())) {
			// A file that fails to parse is still recorded, with an empty set, so that remove can
			// find it later.
			Set<File> found = new LinkedHashSet<File>();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Without namespace awareness, getElementsByTagNameNS in addLocations matches
				// nothing.
				factory.setNamespaceAware(true);
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				Document document = factory.newDocumentBuilder().parse(f);
				addLocations(document, XSD_NAMESPACE, "import", "schemaLocation", f, found); //$NON-NLS-1$ //$NON-NLS-2$
				addLocations(document, XSD_NAMESPACE, "include", "schemaLocation", f, found); //$NON-NLS-1$ //$NON-NLS-2$
				addLocations(document, WSDL_NAMESPACE, "import", "location", f, found); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				System.out.println("Cannot parse " + f.getAbsolutePath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The key is the absolute file, which remove relies on. Parsing the same file again
			// replaces its set.
			references.put(f.getAbsoluteFile(), found);
		}
	}

	private void addLocations(Document document, String namespace, String element,
			String attribute, File f, Set<File> found) {
		NodeList nodes = document.getElementsByTagNameNS(namespace, element);
		for (int i = 0; i < nodes.getLength(); i++) {
			String location = ((Element) nodes.item(i)).getAttribute(attribute);
			if (location.length() > 0) {
				try {
					// relative locations are relative to the file that names them
					URI uri = f.getAbsoluteFile().toURI().resolve(location);
					if ("file".equals(uri.getScheme())) { //$NON-NLS-1$
						File file = new File(uri);
						// A file that names itself is not suggested.
						if (file.isFile() && !file.equals(f.getAbsoluteFile())) {
							found.add(file);
						}
					}
				} catch (IllegalArgumentException e) {
					// not a usable location
				}
			}
		}
	}

	/**
	 * Forgets what f, or every file below the folder f, refers to.
	 * 
	 * @param f
	 *            File or folder
	 */
	public void remove(File f) {
		String path = f.getAbsolutePath();
		Iterator<File> parsed = references.keySet().iterator();
		while (parsed.hasNext()) {
			String parsedPath = parsed.next().getPath();
			// Adding the separator stops a removal of /a/doc from also removing /a/docs/x.xsd.
			// Keys are absolute, so getPath compares like with like.
			if (parsedPath.equals(path) || parsedPath.startsWith(path + File.separator)) {
				parsed.remove();
			}
		}
	}

	/**
	 * Forgets all parsed files.
	 */
	public void clear() {
		references.clear();
	}

	/**
	 * @return The files the parsed files refer to, each once.
	 */
	public Set<File> getSuggestedFileSet() {
		// A file named by several parsed files appears once, in the order it was first found.
		Set<File> files = new LinkedHashSet<File>();
		Iterator<Set<File>> found = references.values().iterator();
		while (found.hasNext()) {
			files.addAll(found.next());
		}
		return files;
	}
}
