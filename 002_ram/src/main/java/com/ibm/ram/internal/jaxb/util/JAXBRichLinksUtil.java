/*
 * Converts asset-profile model objects into JAXB link and resource objects. Artifact links come
 * from a depth-first walk of the asset's solution, which appends each artifact and then its nested
 * children to one shared list. Attributes are mapped by their type enum. Category schemas and
 * categories are identified by a URI built from the EMF resource that holds them, and categories
 * are found by a recursive search through descriptor children.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactReference;
import com.ibm.ram.internal.jaxb.ArtifactType;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AttributeType;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.CategorySchema;
import com.ibm.ram.internal.jaxb.Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class JAXBRichLinksUtil {
	
	/**
	 * Shared log4j logger; here it only writes debug output about artifacts that have no stored
	 * detail.
	 */
	protected static Logger LOGGER = Logger.getLogger(JAXBRichLinksUtil.class);
	
    /**
     * Builds links for all artifacts of the asset's solution, including nested ones.
     * 
     * @return artifact links, empty if the asset has no solution
     */
    public static List<Link<Artifact>> getArtifactLinks(Asset asset, ArtifactPropOptions artifactProps, String baseURL) {

    	// Without a solution there is nothing to walk, so an immutable empty list is returned and
    	// callers must not add to it.
    	if (asset.getSolution() != null) {
    		return getArtifactLinks(asset, asset.getSolution().getArtifact(), new ArrayList<Link<Artifact>>(), artifactProps, baseURL);
    	}
		return Collections.emptyList();
    }

    /**
     * Adds links for the given artifacts and their nested artifacts to ret.
     * 
     * @return ret
     */
    private static List<Link<Artifact>> getArtifactLinks(Asset asset, List<com.ibm.ram.defaultprofile.Artifact> artifacts, List<Link<Artifact>> ret, 
    		ArtifactPropOptions artifactProps, String baseURL) {

    	// now iterate through all the artifacts
		if (artifacts != null) {
			// The adapter is looked up once per level of recursion and supplies file names and
			// stored details for this asset's artifacts.
			ArtifactAdapter adapter = ArtifactAdapter.getAdapter(asset);
			for (com.ibm.ram.defaultprofile.Artifact artifactSDO : artifacts) {
				Artifact artifact = new Artifact();
				
				// Shift this because
				// it seems to include the artifact file name in the path
				String pathIncludingName = artifactSDO.computePathInSolution("/");
				// Drops the trailing file name and then any leading slash, e.g. "/docs/readme.txt"
				// becomes "/docs" and then "docs", while a top-level "/readme.txt" yields an empty
				// path.
				String path = pathIncludingName.substring(0, pathIncludingName.lastIndexOf("/"));
				if (path.startsWith("/")){
					path = path.substring(1);
				}
				artifact.setPath(path);
				artifact.setName(adapter.getFileName(artifactSDO));
				// The label is set only when it is non-empty, so an empty label stays unset
				// instead of being written as an empty value.
				if (artifactProps.shouldLoadSubject()) {
					String label = ManifestAccessor.getArtifactLabel(artifactSDO);
					if (!UtilitiesCommon.isEmptyString(label)) {
						artifact.setLabel(ManifestAccessor.getArtifactLabel(artifactSDO));
					}
				}
				if (artifactProps.shouldLoadSubject()) {
					artifact.setDescription(artifactSDO.getDescription() != null ? artifactSDO.getDescription().getValue() : null);
				}

				// First we check for "folder"
				if ("folder".equals(artifactSDO.getType())){
                    artifact.setType(ArtifactType.FOLDER);
				} else if ("url".equals(artifactSDO.getType())){
                    artifact.setType(ArtifactType.URL);
				} else if ("url_cache".equals(artifactSDO.getType())){
		            artifact.setType(ArtifactType.URL);
				} else {
	            	
		            artifact.setType(ArtifactType.FILE);
		            
		            if (artifactProps.shouldLoadMimeType() && !UtilitiesCommon.isEmptyString(artifactSDO.getType())) {
						artifact.setMimeType(artifactSDO.getType());
		            }
		            
		            // File artifacts take last-modified time and size from the stored detail;
		            // without one, the asset's date or else the current time is used and the size
		            // is reported as 0.
		            ArtifactDetail artifactDetail =  adapter.getArtifactDetail(artifactSDO);
		            if (artifactDetail != null) {
			            artifact.setLastModified(JAXButil.getXMLCalendar(new Date(artifactDetail.getLastModifiedDate().getTime())));
			            if (artifactProps.shouldLoadSize()) {
							artifact.setSize(artifactDetail.getSize());
			            }
		            } else {
		            	LOGGER.debug("Artifact missing an ArtifactDetail: " + artifact.getName());
		            	if (asset.getDataAsDate() != null) {
		            	    artifact.setLastModified(JAXButil.getXMLCalendar(asset.getDataAsDate()));
		            	} else {
		            	    artifact.setLastModified(JAXButil.getXMLCalendar(new Date()));
		            	}
		            	if (artifactProps.shouldLoadSize()) {
		            		artifact.setSize(0L);
		            	}
		            }
		            // The etag is the last-modified time in milliseconds as text, so it changes
		            // whenever that time does; folders and URLs get no etag.
		            if (artifact.getLastModified() != null && artifact.getLastModified().toGregorianCalendar() != null) {	                    
			            artifact.setEtag(String.valueOf(artifact.getLastModified().toGregorianCalendar().getTimeInMillis()));
	                }
				}
	            // Reference description and kind are optional and set only when present, while the
	            // value is set whatever it is.
	            if (artifactProps.shouldLoadReference() && artifactSDO.getReference() != null) {
	            	ArtifactReference ref = new ArtifactReference();
	            	if (artifactSDO.getReference().getDescription() != null) {
						ref.setDescription(artifactSDO.getReference().getDescription().getValue());
	            	}
					if (artifactSDO.getReference().getReferenceKind() != null) {
					    ref.setKind(artifactSDO.getReference().getReferenceKind().getName());
					}
					ref.setValue(artifactSDO.getReference().getValue());
					artifact.setReference(ref);
		
	            }
            	// Links are built per artifact, and the artifact's href is taken from its detail
            	// link so that both carry the same address.
            	Link<com.ibm.ram.internal.jaxb.Asset> assetRef =
            		JAXBLinksUtil.getAssetLink(new AssetIdentification(asset.getId(), asset.getVersion()));
	            Link<Artifact> artifactDetail = JAXBLinksUtil.getArtifactDetailLink(assetRef, artifact);
				// Set the href on the artifact now that we know its path
				artifact.setHref(artifactDetail.getHref());
	            ret.add(artifactDetail);
	            
				// Nested artifacts are appended right after their parent in the same list, which
				// gives a depth-first, parent-first order.
				if (artifactSDO.getArtifact() != null && !artifactSDO.getArtifact().isEmpty()) {
					// recursion
					getArtifactLinks(asset, artifactSDO.getArtifact(), ret, artifactProps, baseURL);
				}
			}
		}
		// The list passed in is returned, so the public overload and every recursive call fill one
		// list.
		return ret;
    }

    /**
     * Builds an attribute resource whose identifier is the attribute's localized schema URI, and
     * maps each known attribute type to the matching JAXB type.
     */
    public static AssetAttribute getAttribute(Attribute attribute, ResourceSet rSet) {
		AssetAttribute assetAttribute = new AssetAttribute();
		assetAttribute.setName(attribute.getName());
		assetAttribute.setDescription(attribute.getDescription());
		
		String localizedURI = Utilities.getClassificationSchemaURIString(attribute.getUriString(), rSet);
		assetAttribute.setIdentifier(localizedURI);
		
		// Get the attribute type
		AttributeConstants.Type type = attribute.getAttributeType();
		switch (type) {
			case text :
				assetAttribute.setType(AttributeType.TEXT);
				break;
			case bool :
				assetAttribute.setType(AttributeType.BOOLEAN);
				break;
			case date :
				assetAttribute.setType(AttributeType.DATE);
				break;
			case link :
				assetAttribute.setType(AttributeType.LINK);
				break;
			case number :
				assetAttribute.setType(AttributeType.NUMBER);
				break;
			case user :
				assetAttribute.setType(AttributeType.USER);
				break;
			case xml :
				assetAttribute.setType(AttributeType.XML);
				break;
			case resource :
				assetAttribute.setType(AttributeType.RESOURCE);
				break;
			// Any other type leaves the resource's type unset instead of failing.
			default :
				break;
		}

		com.ibm.ram.internal.jaxb.util.JAXBLinksUtil.getLink(assetAttribute);
		return assetAttribute;
	}
	
	/**
	 * Produces a schema resource identified by the schema's URI with one trailing "/" and then one
	 * trailing "#" removed; its source points back at that identifier.
	 */
	public static CategorySchema getCategorySchema(ClassificationSchema cs, String baseURI) {
		CategorySchema schema = new CategorySchema();
        schema.setBase(baseURI);
        String id = getURI(cs);
        // Trim terminating /
		if (id.endsWith("/")) {
			id = id.substring(0, id.length()-1);
		}
		// Trim terminating #
		if (id.endsWith("#")) {
			id = id.substring(0, id.length()-1);
		}
        schema.setIdentifier(id);
        schema.setName(cs.getName());
        
        schema.setSource(JAXBLinksUtil.getResourceRef(id, "XMI Source"));
        
        JAXBLinksUtil.getLink(schema);
        return schema;
	}
	
	/**
	 * Finds the category whose URI equals uri inside the schema and returns it with a link to its
	 * schema, or null when no descriptor matches.
	 */
	public static Category getCategory(ClassificationSchema cs, String uri, String baseURI) {
		CategorySchema schema = new CategorySchema();
        schema.setBase(baseURI);
        String id = getURI(cs);
        // Trim terminating /
		if (id.endsWith("/")) {
			id = id.substring(0, id.length()-1);
		}
		// Trim terminating #
		if (id.endsWith("#")) {
			id = id.substring(0, id.length()-1);
		}
        schema.setIdentifier(id);		
        schema.setName(cs.getName());
        Link<CategorySchema> schemaRef = JAXBLinksUtil.getLink(schema);
        
        
        EList<Descriptor> nodes = cs.getDescriptor();
        NodeDescriptor target = JAXBRichLinksUtil.findCategory(uri, nodes);
        // Found target
        Category category = null;
        if (target != null) {
    		category = new Category();
            category.setBase(baseURI);
    		category.setCategorySchema(schemaRef);
    		category.setName(target.getName());
    		category.setIdentifier(getURI(target));
    		// The display path is built only for named, resolved nodes by walking up the general
    		// parents, e.g. target "Java" under "Languages" in schema "Tech" gives
    		// "Tech/Languages/Java".
    		if (target.getName() != null && !target.eIsProxy()) {
    			StringBuffer path = new StringBuffer(target.getName());
    			// Navigate up generalizations
    			NodeDescriptor node = target.getGeneral();
    			while (node != null) {
    				path.insert(0, node.getName() + "/");
    				node = node.getGeneral();
    			}
    			path.insert(0, schema.getName() + "/");
    			category.setDisplayPath(path.toString());
    		}
        }
		schema.setSource(JAXBLinksUtil.getResourceRef(id, "XMI Source"));
			        
        return category;
	}

	/**
	 * Depth-first search in which each NodeDescriptor is compared by URI and its specific children
	 * are searched before the next sibling; other descriptor kinds are skipped and the first match
	 * wins.
	 */
	private static NodeDescriptor findCategory(String uri, EList<Descriptor> nodes){
		NodeDescriptor target = null;
		if (nodes != null) {
			for(Descriptor descriptor : nodes) {
				if (descriptor instanceof NodeDescriptor) {
					NodeDescriptor node = (NodeDescriptor) descriptor;
					// Found target
					if (uri.equals(getURI(node))) {
						target = node;
						break;
					}
					// Recurse
					else if (node.getSpecific() != null) {
						target = findCategory(uri, node.getSpecific());
						if (target != null) {
							break;
						}
					}
				}
			}
		}
		return target;
	}
	
	private static String getURI(NodeDescriptor node) {
		String uri = null;
		// A node that is not in a resource with a URI gets null; otherwise its URI is the schema
		// URI followed by "#" and the node's fragment within its resource.
		if (node != null && node.eResource() != null && node.eResource().getURI() != null) {
			String fragment = node.eResource().getURIFragment(node);
			uri = Utilities.getClassificationSchemaURIString(node.eResource().getURI().toString(), node)+"#"+fragment;
		}
		return uri;
	}
	
	/**
	 * Same lookup for a whole schema, but without a fragment; null when the schema is not in a
	 * resource with a URI.
	 */
	private static String getURI(ClassificationSchema cs) {
		if (cs != null && cs.eResource() != null && cs.eResource().getURI() != null) {
			return Utilities.getClassificationSchemaURIString(cs.eResource().getURI().toString(), cs);
		}
		return null;
	}
}
