package com.ibm.ram.internal.jaxb.util;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the namespaces of the REST model fixed prefixes when marshalling (property
 * com.sun.xml.bind.namespacePrefixMapper) and when JsonUtil prefixes JSON keys. The namespace set
 * by setDefaultNameSpace gets no prefix; so does any namespace not listed here when JAXB offers no
 * suggestion, for example the JSON adapters' "##default".
 */
public class RAMJaxbNameSpaceMapper extends NamespacePrefixMapper {

	/**
	 * The table is filled once in the static block and only read afterwards; every mapper shares
	 * it.
	 */
	private static final Map<String, String> PREFIXES = new HashMap<String, String>();
	static {
		PREFIXES.put("http://jazz.net/xmlns/ecalm/ram/internal/v7.2", "ram"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://www.w3.org/2005/Atom", "atom"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://www.omg.org/ras/v2.2", "ras"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://purl.org/dc/elements/1.1/", "dc"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://purl.org/dc/terms/", "dcterms"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://open-services.net/ns/asset#", "oslc_asset"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://www.w3.org/XML/1998/namespace", "xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A null default matches no namespace, since equals is only asked of a non-null URI.
	 */
	private String defaultNameSpace = null;

	public RAMJaxbNameSpaceMapper() {
		// no default namespace: every listed namespace gets its prefix
	}

	/**
	 * Makes the given namespace the default one (no prefix) wherever a prefix is not required,
	 * for example the Atom namespace when marshalling a feed.
	 */
	public void setDefaultNameSpace(String defaultNameSpace) {
		this.defaultNameSpace = defaultNameSpace;
	}

	@Override
	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		// This applies only where JAXB allows no prefix, such as element names. Attributes in that
		// namespace require one, so they fall through to the table.
		if (!requirePrefix && namespaceUri != null && namespaceUri.equals(defaultNameSpace)) {
			return ""; //$NON-NLS-1$
		}
		String prefix = PREFIXES.get(namespaceUri);
		// A null from the table means an unlisted namespace. JAXB's suggestion is returned then;
		// it may be null, which leaves the choice to JAXB.
		return (prefix != null) ? prefix : suggestion;
	}

}
