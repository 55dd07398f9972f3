package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Artifact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides parsing of XML files to discover relationships contained within
 * those files. Implementations extend this class to support parsing of specific
 * XML file types
 */
public abstract class XmlParser {

	/**
	 * Defines a suggested relationship between two assets
	 * 
	 */
	public static class SuggestedRelationship {
		private String assetName;
		private String assetGuid;
		private String assetVersion;
		/**
		 * Kept free of duplicates by addArtifactPath; remove reads this list directly to decide
		 * when the relationship no longer applies.
		 */
		private List<String> artifactPaths = new ArrayList<String>();

		/**
		 * 
		 * @param assetName
		 *            Asset name
		 * @param assetGuid
		 *            Asset GUID
		 * @param assetVersion
		 *            Asset version
		 */
		public SuggestedRelationship(String assetName, String assetGuid,
				String assetVersion) {
			this.assetName = assetName;
			this.assetGuid = assetGuid;
			this.assetVersion = assetVersion;
		}

		/**
		 * Add the path for an artifact that this suggestion applies to.
		 * 
		 * @param path
		 *            Path for an artifact
		 */
		public void addArtifactPath(String path) {
			// Contains check keeps one entry per path even when the same asset is suggested
			// several times for one file.
			if (!artifactPaths.contains(path))
				artifactPaths.add(path);
		}

		/**
		 * 
		 * @return Asset GUID
		 */
		public String getAssetGuid() {
			return assetGuid;
		}

		/**
		 * 
		 * @return Name of the asset
		 */
		public String getAssetName() {
			return assetName;
		}

		/**
		 * 
		 * @return Version of the asset
		 */
		public String getAssetVersion() {
			return assetVersion;
		}

		/**
		 * Remove the path for an artifact that this suggestion applied to.
		 * 
		 * @param path
		 *            Path for an artifact
		 */
		public void removeArtifactPath(String path) {
			// Removes one occurrence; the list holds each path at most once, so the path is fully
			// gone afterwards.
			artifactPaths.remove(path);
		}
	}

	/**
	 * Per-instance logger used by every catch block; errors are logged rather than passed to the
	 * caller.
	 */
	private Logger logger = Logger.getLogger(XmlParser.class);

	// List of file extensions that are treated as XML content
	private static final String[] XML_EXTENSIONS = { ".xml", //$NON-NLS-1$
			".wsdl", //$NON-NLS-1$
			".xsd", //$NON-NLS-1$
			".bpel", //$NON-NLS-1$
			".emx", //$NON-NLS-1$
			".rdf", //$NON-NLS-1$
			".xsl", //$NON-NLS-1$
			".xslt", //$NON-NLS-1$
			".xul", //$NON-NLS-1$
			".xhtml", //$NON-NLS-1$
			".ent", //$NON-NLS-1$
			".dtd", //$NON-NLS-1$
			".atom", //$NON-NLS-1$
			".owl", //$NON-NLS-1$
			".vxml", //$NON-NLS-1$
			".fo", //$NON-NLS-1$
			".rng", //$NON-NLS-1$
			".sch", //$NON-NLS-1$
			".svg", //$NON-NLS-1$
			".rss", //$NON-NLS-1$
			".plist", //$NON-NLS-1$
			".xht", //$NON-NLS-1$
			".mathml" //$NON-NLS-1$
	};

	// Extensions, namespaces, elements and attributes for XML content
	protected static final String WSDL_EXTENSION = ".wsdl"; //$NON-NLS-1$; 
	protected static final String XSD_EXTENSION = ".xsd"; //$NON-NLS-1$; 

	protected static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/"; //$NON-NLS-1$; 
	protected static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$; 

	protected static final String DEFINITIONS_ELEMENT = "definitions";  //$NON-NLS-1$ 
	protected static final String SCHEMA_ELEMENT = "schema";  //$NON-NLS-1$ 
	protected static final String IMPORT_ELEMENT = "import";  //$NON-NLS-1$ 
	protected static final String INCLUDE_ELEMENT = "include";  //$NON-NLS-1$ 
	protected static final String NAMESPACE_ATTRIBUTE = "namespace";  //$NON-NLS-1$ 
	protected static final String LOCATION_ATTRIBUTE = "location";  //$NON-NLS-1$ 
	protected static final String SCHEMA_LOCATION_ATTRIBUTE = "schemaLocation";  //$NON-NLS-1$ 
	protected static final String TARGET_NAMESPACE_ATTRIBUTE = "targetNamespace";  //$NON-NLS-1$ 

	// Map keyed on an artifact path with its value set to
	// the list of possible relationships for that artifact
	private Map<String, List<SuggestedRelationship>> filePathsMap = new HashMap<String, List<SuggestedRelationship>>();

	// The path of the artifact that is currently being parsed
	private String currentArtifactPath;

	// Set of all of the unique suggested relationships
	private Map<String, SuggestedRelationship> suggestedRelationshipsMap = new HashMap<String, SuggestedRelationship>();

	/**
	 * Close the stream if it is not null. Any exceptions are logged and not
	 * rethrown.
	 * 
	 * @param in
	 *            Input stream to be closed
	 */
	protected void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Extract a file name from a location. If the provided location is not
	 * null, the file name is taken as anything to the right of the last "/"
	 * in the location. If the location is null or does not have a "/" then the
	 * location itself is returned
	 * 
	 * @param location
	 *            Location attribute
	 * 
	 * @return Filename extracted from the location
	 */
	protected String extractFileName(String location) {
		if (location != null) {
			int i = location.lastIndexOf('/');
			if (i != -1) {
				// "a/b/c.xsd" gives "c.xsd"; backslashes are not treated as separators.
				return location.substring(i + 1);
			}
		}
		return location;
	}

	/**
	 * Return a list of suggested relationships for the given namespace and/or
	 * location.
	 * 
	 * @param namespace
	 *            Namespace to search for. May be null
	 * @param location
	 *            Location to search for. May be null
	 * @return A list of suggested relationships
	 */
	protected abstract List<SuggestedRelationship> findSuggestions(
			String namespace, String location);

	/**
	 * Return a list of suggested relationships for the given namespace and/or
	 * location and element path.
	 * 
	 * @param namespace
	 *            Namespace to search for. May be null
	 * @param location
	 *            Location to search for. May be null
	 * @param elementPath
	 *            Element the suggestion applies to. May be null
	 * @return A list of suggested relationships
	 */
	protected abstract List<SuggestedRelationship> findSuggestions(
			String namespace, String location, String elementPath);

	/**
	 * Return the current artifact path that is being processed.
	 * 
	 * @return Artifact path
	 */
	protected String getCurrentArtifactPath() {
		return currentArtifactPath;
	}

	/**
	 * Retrieve the current list of suggested relationships that have been found
	 * so far. This is a set of all of the relationships for all of the artifact
	 * files examined so far. A "unique" relationship (as determined by the
	 * asset GUID and version) will only be in the list one time, even if that
	 * relationship applies to more than one artifact file.
	 * <p>
	 * If no relationships have been found so far, an empty list is returned.
	 * 
	 * @return List of all suggested relationships that have been found. This
	 *         list may be empty.
	 * 
	 */
	public List<SuggestedRelationship> getSuggestedRelationshipList() {
		// A copy, so callers can change the list without touching internal state; order follows
		// the HashMap and is not stable.
		return new ArrayList<SuggestedRelationship>(suggestedRelationshipsMap
				.values());
	}

	/**
	 * Return true if the filename represents a file that is treated as an XML
	 * artifact type.
	 * 
	 * @param filename
	 *            Filename/path of the file that is to be tested.
	 * @return True if the file is handled as XML. Otherwise false to indicate
	 *         that the file is treated as a binary
	 */
	public static boolean isXml(String filename) {
		// Case sensitive and based on the last dot only: "A.XML" and names with no dot give false.
		int dot = filename.lastIndexOf('.');
		if (dot > -1) {
			String ext = filename.substring(dot);
			for (int i = 0; i < XML_EXTENSIONS.length; i++) {
				if (XML_EXTENSIONS[i].equals(ext)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Parse an Import node to extract the namespace and location information.
	 * 
	 * @param node
	 *            DOM node corresponding to an Import node
	 */
	private void parseImport(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		String namespace = null;
		String location = null;
		String elementPath = null;

		// Get namespace attribute
		Attr nsAttr = (Attr) attributes.getNamedItem(NAMESPACE_ATTRIBUTE);
		if (nsAttr != null) {
			namespace = nsAttr.getNodeValue();
		}

		// Get location attribute
		Attr locAttr = (Attr) attributes.getNamedItem(LOCATION_ATTRIBUTE);
		// When both location and schemaLocation are present, schemaLocation is read later and
		// wins, along with SCHEMA_ELEMENT as the element path.
		if (locAttr != null) {
			location = locAttr.getNodeValue();
			elementPath = DEFINITIONS_ELEMENT;
		}

		// Get schemaLocation attribute
		Attr schemaLocAttr = (Attr) attributes
				.getNamedItem(SCHEMA_LOCATION_ATTRIBUTE);
		if (schemaLocAttr != null) {
			location = schemaLocAttr.getNodeValue();
			elementPath = SCHEMA_ELEMENT;
		}

		// Called even when both namespace and location are null, so findSuggestions
		// implementations must accept that.
		addSuggestions(findSuggestions(namespace, location, elementPath));
	}

	/**
	 * Parse an Include node to extract the location information.
	 * 
	 * @param node
	 *            DOM node corresponding to an Include node
	 */
	private void parseInclude(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		String location = null;

		// Get schemaLocation attribute
		Attr schemaLocAttr = (Attr) attributes
				.getNamedItem(SCHEMA_LOCATION_ATTRIBUTE);
		if (schemaLocAttr != null) {
			location = schemaLocAttr.getNodeValue();
		}

		// An include with no schemaLocation produces no lookup at all.
		if (location != null) {
			addSuggestions(findSuggestions(null, location, null));
		}
	}

	/**
	 * Parse the XML document from the provided file stream. Searches the file
	 * stream for namespaces and locations and collects the suggested
	 * relationships for them.
	 * 
	 * @param in
	 *            XML document stream
	 * @param fileName
	 *            File name of the XML document
	 */
	protected void parseXML(InputStream in, String fileName) {
		// A null stream is silently ignored. The stream is not closed here, so callers use
		// closeInputStream.
		if (in != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// Namespace awareness is required for the getElementsByTagNameNS lookups below;
				// without it they return no nodes.
				factory.setNamespaceAware(true);
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				DocumentBuilder documentBuilder = factory
						.newDocumentBuilder();
				Document document = documentBuilder.parse(in);

				// Get target namespace
				String targetNamespace = document.getDocumentElement()
						.getAttribute(TARGET_NAMESPACE_ATTRIBUTE);
				// getAttribute returns "" when the attribute is absent, so the length test is what
				// skips documents with no target namespace.
				if (targetNamespace != null && targetNamespace.length() > 0) {
					addSuggestions(findSuggestions(targetNamespace, fileName));
				}

				// Get any XSD imports
				NodeList xsdImports = document.getElementsByTagNameNS(
						XSD_NAMESPACE, IMPORT_ELEMENT);
				for (int i = 0; i < xsdImports.getLength(); i++) {
					parseImport(xsdImports.item(i));
				}

				// Get any XSD includes
				NodeList xsdIncludes = document.getElementsByTagNameNS(
						XSD_NAMESPACE, INCLUDE_ELEMENT);
				for (int i = 0; i < xsdIncludes.getLength(); i++) {
					parseInclude(xsdIncludes.item(i));
				}

				// Get any WSDL imports
				NodeList wsdlImports = document.getElementsByTagNameNS(
						WSDL_NAMESPACE, IMPORT_ELEMENT);
				for (int i = 0; i < wsdlImports.getLength(); i++) {
					parseImport(wsdlImports.item(i));
				}

				// Namespace declarations on the root element
				NamedNodeMap attributes = document.getDocumentElement()
						.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attr = (Attr) attributes.item(i);
					// Matches both xmlns and xmlns:prefix; every declared namespace is looked up
					// against schema elements.
					if (attr.getName().startsWith("xmlns")) { //$NON-NLS-1$
						String namespace = attr.getValue();
						addSuggestions(findSuggestions(namespace, null,
								SCHEMA_ELEMENT));
					}
				}
			} catch (ParserConfigurationException e) {
				logger.error(e.getLocalizedMessage(), e);
			} catch (SAXException e) {
				logger.error(e.getLocalizedMessage(), e);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Add a list of suggested relationships to the list of suggestions
	 * 
	 * @param suggestions
	 *            List of suggestions to add. May be null
	 */
	private void addSuggestions(List<SuggestedRelationship> suggestions) {
		// Don't bother to add if there are no suggestions
		if (suggestions != null && !suggestions.isEmpty()) {
			// Suggestions are filed under currentArtifactPath, so setCurrentArtifactPath must be
			// called before parsing each file; a null path is used as a key if it is not.
			List<SuggestedRelationship> sugs = filePathsMap
					.get(currentArtifactPath);
			if (sugs == null) {
				sugs = new ArrayList<SuggestedRelationship>();
				filePathsMap.put(currentArtifactPath, sugs);
			}
			Iterator<SuggestedRelationship> iter = suggestions.iterator();
			while (iter.hasNext()) {
				SuggestedRelationship sug = iter.next();
				// Has this relationship been previously suggested?
				String key = sug.getAssetGuid() + "/" + sug.getAssetVersion(); //$NON-NLS-1$
				SuggestedRelationship suggestion = suggestedRelationshipsMap
						.get(key);
				// The first instance seen for a key is kept, so later equal suggestions share its
				// artifact path list.
				if (suggestion == null) {
					// This is a new unique suggestion. Add it to the list
					// of all suggestions
					suggestion = sug;
				}
				suggestedRelationshipsMap.put(key, suggestion);

				// May be duplicates if an asset is imported more than once
				suggestion.addArtifactPath(currentArtifactPath);
				// A file that imports the same asset twice lists it twice here; remove then calls
				// removeArtifactPath twice, and the second call does nothing.
				sugs.add(suggestion);
			}
		}
	}

	/**
	 * Remove the suggestions recorded for the given artifact. For folders
	 * everything underneath the artifact is removed, for files just the
	 * artifact itself.
	 * 
	 * @param artifact
	 * @param path
	 *            Current path, including a trailing "/"
	 */
	public void remove(Artifact artifact, String path) {
		// The path must end in "/" for the concatenation to form the stored key.
		path += artifact.getName();
		if (ManifestAccessor.isFolder(artifact)) {
			Iterator<String> iter = filePathsMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// find all paths that start with this one
				if (key.startsWith(path + "/")) { //$NON-NLS-1$
					// Remove this path from the relationship artifactPaths
					// list.
					List<SuggestedRelationship> suggestions = filePathsMap
							.get(key);
					Iterator<SuggestedRelationship> suggestions2 = suggestions
							.iterator();
					while (suggestions2.hasNext()) {
						SuggestedRelationship suggestion = suggestions2.next();
						suggestion.removeArtifactPath(key);
						if (suggestion.artifactPaths.isEmpty()) {
							// The relationship no longer applies, so remove it
							// from the set of all suggestions
							suggestedRelationshipsMap.remove(suggestion
									.getAssetGuid()
									+ "/" + suggestion.getAssetVersion()); //$NON-NLS-1$
						}
					}
					// The removal goes through the iterator because the key set is being iterated;
					// removing from the map directly would throw ConcurrentModificationException.
					iter.remove();
				}
			}
		} else {
			List<SuggestedRelationship> suggestionList = filePathsMap
					.remove(path);
			if (suggestionList != null) {
				Iterator<SuggestedRelationship> iter = suggestionList
						.iterator();
				while (iter.hasNext()) {
					SuggestedRelationship suggestion = iter.next();
					suggestion.removeArtifactPath(path);
					if (suggestion.artifactPaths.isEmpty()) {
						// The relationship no longer applies, so remove it
						// from the set of all suggestions
						suggestedRelationshipsMap.remove(suggestion
								.getAssetGuid()
								+ "/" + suggestion.getAssetVersion()); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Set the current artifact path that a search is being done for. All
	 * relationships found from this point until the current file is done are
	 * associated with the current artifact path.
	 * 
	 * @param currentPath
	 *            The current artifact path that is being processed
	 * 
	 */
	protected void setCurrentArtifactPath(String currentPath) {
		currentArtifactPath = currentPath;
	}
}
