package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.NamespaceMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Constraint of an XML attribute: its value is read with an XPath expression from the asset's
 * artifacts of the given file types. The settings are kept in the attribute's configuration map,
 * so they are saved with the rest of the configuration.
 */
public class XMLArtifactAttributeConstraint {

	private static final String XPATH = "xpath"; //$NON-NLS-1$
	/**
	 * List of file type (extension) strings.
	 */
	private static final String FILE_TYPES = "file types"; //$NON-NLS-1$
	/**
	 * Map of namespace prefix to namespace URI.
	 */
	private static final String NAMESPACE_MAPPINGS = "namespace mappings"; //$NON-NLS-1$

	/**
	 * A raw map shared with the rest of the attribute's configuration. This class touches only the
	 * three keys above.
	 */
	private Map configuration;

	/**
	 * Creates an empty constraint with its own configuration map.
	 */
	public XMLArtifactAttributeConstraint() {
		this(new HashMap());
	}

	/**
	 * @param configuration the attribute's configuration map; read and updated in place
	 */
	public XMLArtifactAttributeConstraint(Map configuration) {
		this.configuration = configuration;
	}

	public String getXPath() {
		return (String) configuration.get(XPATH);
	}

	public void setXPath(String xpath) {
		configuration.put(XPATH, xpath);
	}

	/**
	 * @return the file types (extensions) the constraint applies to
	 */
	public String[] getFileTypesArray() {
		List fileTypes = getFileTypes();
		// toArray fills a new array, so changing the result does not change the stored list.
		return (String[]) fileTypes.toArray(new String[fileTypes.size()]);
	}

	/**
	 * Adds a file type unless it is already present.
	 */
	public void addFileType(String fileType) {
		List fileTypes = getFileTypes();
		// contains compares with equals, so adding the same file type twice keeps one entry.
		if (!fileTypes.contains(fileType)) {
			fileTypes.add(fileType);
		}
	}

	public void removeFileType(String fileType) {
		getFileTypes().remove(fileType);
	}

	/**
	 * @return the namespace mappings to use with the XPath expression
	 */
	public NamespaceMapping[] getNamespaceMappingsArray() {
		Map mappings = getNamespaceMappings();
		NamespaceMapping[] ret = new NamespaceMapping[mappings.size()];
		Iterator iter = mappings.entrySet().iterator();
		// The array follows the map's iteration order. For the HashMap made here, that is not the
		// order the mappings were added in.
		for (int i = 0; iter.hasNext(); i++) {
			Map.Entry entry = (Map.Entry) iter.next();
			ret[i] = EMFFactory.eINSTANCE.createNamespaceMapping();
			ret[i].setPrefix((String) entry.getKey());
			ret[i].setURI((String) entry.getValue());
		}
		return ret;
	}

	/**
	 * Adds a namespace mapping; an existing mapping of the prefix is replaced.
	 */
	public void addNamespaceMapping(String prefix, String uri) {
		getNamespaceMappings().put(prefix, uri);
	}

	public void removeNamespaceMapping(String prefix) {
		getNamespaceMappings().remove(prefix);
	}

	/**
	 * The list is created and stored on first use. Even a read of an empty constraint therefore
	 * adds an empty list to the configuration.
	 */
	private List getFileTypes() {
		List fileTypes = (List) configuration.get(FILE_TYPES);
		if (fileTypes == null) {
			fileTypes = new ArrayList();
			configuration.put(FILE_TYPES, fileTypes);
		}
		return fileTypes;
	}

	/**
	 * As in getFileTypes, an empty map is stored on first use, even by a read.
	 */
	private Map getNamespaceMappings() {
		Map mappings = (Map) configuration.get(NAMESPACE_MAPPINGS);
		if (mappings == null) {
			mappings = new HashMap();
			configuration.put(NAMESPACE_MAPPINGS, mappings);
		}
		return mappings;
	}
}
