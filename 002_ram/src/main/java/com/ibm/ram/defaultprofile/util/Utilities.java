package com.ibm.ram.defaultprofile.util;

import com.ibm.ram.common.emf.AttributeConstraint;
import com.ibm.ram.common.emf.ConstraintGrouping;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.UtilitiesCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Helpers around the default profile model: classification schema URIs, state ids and URL
 * building.
 * <p>
 * Classification schemas are known by a logical URI. A resource set may load them from another
 * (physical) location; its URI converter's URI map then maps the logical URI, or a logical prefix
 * ending in "/", to the physical one.
 */
public class Utilities {

	/**
	 * Workflow id of the legacy (built-in) review workflow.
	 */
	public static final String LEGACY_WFID = "com.ibm.ram.legacy"; //$NON-NLS-1$

	/**
	 * Returns the logical URI string of a classification schema (or of an object in it, when the URI
	 * has a fragment) for a URI that may be physical in the resource set of the given object.
	 */
	public static String getClassificationSchemaURIString(URI uri, EObject context) {
		// A null URI gives null.
		return uri == null ? null : getClassificationSchemaURIString(uri.toString(), context);
	}

	/**
	 * @see #getClassificationSchemaURIString(URI, EObject)
	 */
	public static String getClassificationSchemaURIString(String uriString, EObject context) {
		// A null context, or an object that is not in a resource, or whose resource is not in a
		// resource set, leaves the string unchanged.
		Resource resource = context == null ? null : context.eResource();
		return getClassificationSchemaURIString(uriString, resource == null ? null : resource.getResourceSet());
	}

	/**
	 * Returns the logical URI string for a URI string that may be physical in the resource set: the
	 * physical part is replaced by the logical URI it is mapped from. A URI that is not mapped, or
	 * a null resource set, leaves the string unchanged.
	 */
	public static String getClassificationSchemaURIString(String uriString, ResourceSet rSet) {
		if (uriString == null || rSet == null) {
			return uriString;
		}
		// The first matching entry wins, so the map's iteration order decides between overlapping
		// entries.
		Iterator<Map.Entry<URI, URI>> entries = rSet.getURIConverter().getURIMap().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<URI, URI> entry = entries.next();
			String logical = entry.getKey().toString();
			String physical = entry.getValue().toString();
			// Three things match: the whole physical URI, the physical URI followed by a fragment,
			// and a physical prefix ending in "/" that is mapped from a logical prefix also ending
			// in "/". For example, with "ram:/cs/" mapped to "file:/data/cs/",
			// "file:/data/cs/a.xmi#n1" becomes "ram:/cs/a.xmi#n1".
			if (uriString.equals(physical) || uriString.startsWith(physical + "#") //$NON-NLS-1$
					|| (physical.endsWith("/") && logical.endsWith("/") && uriString.startsWith(physical))) { //$NON-NLS-1$ //$NON-NLS-2$
				// The part after the physical URI, such as a fragment or a file below the prefix,
				// is kept.
				return logical + uriString.substring(physical.length());
			}
		}
		return uriString;
	}

	/**
	 * Returns the URI under which the resource set loads the classification schema (or object)
	 * with the given logical URI string: the physical URI it is mapped to, if any.
	 */
	public static URI createClassificationSchemaURI(String uriString, ResourceSet rSet) {
		URI uri = URI.createURI(uriString);
		if (rSet == null) {
			return uri;
		}
		// normalize applies the resource set's URI map, so this goes the opposite way to
		// getClassificationSchemaURIString.
		return rSet.getURIConverter().normalize(uri);
	}

	/**
	 * Joins a workflow id and a state id into the stored "workflowId/stateId" form. A missing
	 * workflow id gives the legacy workflow.
	 */
	public static String formStateWorkflowId(String workflowId, String stateId) {
		// An empty workflow id is replaced, so ("", "5") gives "com.ibm.ram.legacy/5". A null
		// stateId is joined as the text "null".
		if (UtilitiesCommon.isEmptyString(workflowId)) {
			workflowId = LEGACY_WFID;
		}
		return workflowId + "/" + stateId; //$NON-NLS-1$
	}

	/**
	 * Returns the file name without any directory part: the text after the last '/' or '\'.
	 * Browsers may send the full client path of an uploaded file.
	 */
	public static String normalizeFilename(String filename) {
		if (filename == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no separator, so slash + 1 is 0 and the whole name is
		// kept. "C:\dir\a.txt" gives "a.txt", and a name ending in a separator gives "".
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(slash + 1);
	}

	/**
	 * Appends "?name=value" (first parameter) or "&name=value" to the url, the value URL-encoded.
	 */
	public static void appendQueryParm(String name, Object value, boolean first, StringBuffer url) {
		UtilitiesCommon.appendQueryParm(name, value, first, url);
	}

	/**
	 * Appends all parameters as a query ("?a=1&b=2") to the url, values URL-encoded. A null or
	 * empty map appends nothing.
	 */
	public static void createQueryPart(Map<String, ? extends Object> params, StringBuffer url) {
		if (params == null) {
			return;
		}
		// If the url already has a '?', every parameter is appended with '&'.
		boolean first = url.indexOf("?") == -1; //$NON-NLS-1$
		Iterator<? extends Map.Entry<String, ? extends Object>> entries = params.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, ? extends Object> entry = entries.next();
			appendQueryParm(entry.getKey(), entry.getValue(), first, url);
			// Only the first parameter appended can use '?'.
			first = false;
		}
	}

	/**
	 * Orders an asset's custom attributes as its type shows them: the attributes named by the
	 * {@link AttributeConstraint}s of the type's constraint groupings, in their order. Attributes the
	 * type does not name are left out; a type that names none takes every attribute, in the order
	 * given.
	 * 
	 * @param groupings the type's constraint groupings
	 * @param attributes the asset's attributes ({@link ManifestAccessor.CustomAttribute}s)
	 * @param rSet the resource set the manifest is in (not needed here)
	 * @return the attributes the type takes, in its order
	 */
	public static List orderAttributes(List groupings, Collection attributes, ResourceSet rSet) {
		List<Object> ordered = new ArrayList<Object>();
		// named becomes true once any AttributeConstraint is seen, even one that matches no
		// attribute. In that case the result can be empty instead of holding every attribute.
		boolean named = false;
		// groupings must not be null, and its elements must be ConstraintGroupings.
		for (Object grouping : groupings) {
			for (Object constraint : ((ConstraintGrouping) grouping).getConstraints()) {
				if (constraint instanceof AttributeConstraint) {
					named = true;
					for (Object attribute : attributes) {
						// An attribute named by several constraints is added only once, at its
						// first position. Several attributes with the same name are all added.
						if (((AttributeConstraint) constraint).getAttributeName().equals(
								((ManifestAccessor.CustomAttribute) attribute).getName()) && !ordered.contains(attribute)) {
							ordered.add(attribute);
						}
					}
				}
			}
		}
		// The result is always a new list, so the caller may change it without changing the given
		// collection.
		return named ? ordered : new ArrayList<Object>(attributes);
	}
}
