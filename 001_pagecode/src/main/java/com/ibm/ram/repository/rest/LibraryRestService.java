package com.ibm.ram.repository.rest;

import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.common.emf.AttributeSetting;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.AttributeType;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.CategorySchema;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * What the loaded libraries define: the asset types (<code>internal/types[/&lt;uri&gt;]</code>),
 * the custom attributes (<code>internal/attributes[/&lt;uri&gt;]</code>), the category schemas
 * (<code>internal/categorySchemas[/&lt;uri&gt;]</code>), their categories
 * (<code>internal/categories/&lt;schema uri&gt;/&lt;path&gt;</code>, the path being the names of the
 * category and of the categories above it) and the relationship types
 * (<code>internal/relationshipTypes[/&lt;name&gt;]</code>, in JSON). Shown to signed-in users.
 */
class LibraryRestService extends RepositoryRestService {

	/** the path of the relationship types, as the clients ask for them */
	static final String RELATIONSHIP_TYPES_PATH = RestUrls.INTERNAL + '/' + RestUrls.RELATIONSHIP_TYPES + '/';

	/** the namespace of the REST model's elements */
	private static final String NAMESPACE = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2"; //$NON-NLS-1$

	LibraryRestService(Request request) {
		super(request);
	}

	/**
	 * @return the path of a collection, without its final '/'
	 */
	private static String collection(String path) {
		// For example, "internal/types/" becomes "internal/types". The collection is asked for
		// without the slash, and its members with it.
		return path.substring(0, path.length() - 1);
	}

	public Response doGet() {
		// Called only for its check: anyone not signed in is refused before anything is read.
		getSignedInUser();
		String path = JAXBLinksUtil.removeExtension(getPath());
		AssetTypeManager types = AssetTypeManager.getInstance();
		if (path.equals(collection(JAXBLinksUtil.TYPES_PATH))) {
			List<AssetType> all = new ArrayList<AssetType>();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (com.ibm.ram.repository.sdo.AssetType type : types.getAssetTypes()) {
				AssetType pojo = getAssetType(type);
				all.add(pojo);
				entries.add(JAXButil.createAtomEntry(pojo, getBase()));
			}
			return respondList(all, entries, "Asset types"); //$NON-NLS-1$
		}
		if (path.startsWith(JAXBLinksUtil.TYPES_PATH)) {
			String uri = JAXBLinksUtil.getAssetTypeIdentifier(path);
			AssetType pojo;
			try {
				pojo = getAssetType(types.getAssetType(uri));
			} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
				throw new ResourceNotFoundException(e.getMessage());
			}
			return respond(pojo, new ObjectFactory().createAssetType(pojo),
					new EntryType[] { JAXButil.createAtomEntry(pojo, getBase()) }, pojo.getName());
		}
		if (path.equals(collection(JAXBLinksUtil.ATTRIBUTES_PATH))) {
			List<AssetAttribute> all = new ArrayList<AssetAttribute>();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (Attribute attribute : types.getAttributes()) {
				AssetAttribute pojo = getAttribute(attribute);
				all.add(pojo);
				entries.add(JAXButil.createAtomEntry(pojo, getBase()));
			}
			return respondList(all, entries, "Attributes"); //$NON-NLS-1$
		}
		if (path.startsWith(JAXBLinksUtil.ATTRIBUTES_PATH)) {
			String uri = JAXBLinksUtil.getAttributeIdentifier(path);
			AssetAttribute pojo;
			try {
				pojo = getAttribute(types.getAttribute(uri));
			} catch (AssetTypeManager.AttributeNotFoundException e) {
				throw new ResourceNotFoundException(e.getMessage());
			}
			return respond(pojo, new ObjectFactory().createAssetAttribute(pojo),
					new EntryType[] { JAXButil.createAtomEntry(pojo, getBase()) }, pojo.getName());
		}
		if (path.equals(collection(RELATIONSHIP_TYPES_PATH))) {
			List<Map<String, String>> all = new ArrayList<Map<String, String>>();
			for (AssetRelationType type : AssetRelationshipManager.getInstance().getAssetRelationshipTypes()) {
				// Each relationship type is stored from both ends. Only the preferred end is
				// listed, so each pair appears once.
				if (type.isPreferredEnd()) {
					all.add(getRelationshipType(type));
				}
			}
			return respondJson(all);
		}
		// The schemas are loaded only for schema and category paths, after the other collections
		// are ruled out.
		List<ClassificationSchema_sdo> schemas = ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance())
				.getAllClassificationSchemas();
		if (path.equals(collection(JAXBLinksUtil.CATEGORY_SCHEMAS_PATH))) {
			List<CategorySchema> all = new ArrayList<CategorySchema>();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (ClassificationSchema_sdo schema : schemas) {
				CategorySchema pojo = getSchema(schema);
				all.add(pojo);
				entries.add(JAXButil.createAtomEntry(pojo, getBase()));
			}
			return respondList(all, entries, "Category schemas"); //$NON-NLS-1$
		}
		if (path.startsWith(JAXBLinksUtil.CATEGORY_SCHEMAS_PATH)) {
			String uri = JAXBLinksUtil.getCategorySchemaIdentifier(path);
			for (ClassificationSchema_sdo schema : schemas) {
				if (schema.getURI().equals(uri)) {
					CategorySchema pojo = getSchema(schema);
					return respond(pojo, new ObjectFactory().createCategorySchema(pojo),
							new EntryType[] { JAXButil.createAtomEntry(pojo, getBase()) }, pojo.getName());
				}
			}
			throw new ResourceNotFoundException("No category schema " + uri); //$NON-NLS-1$
		}
		// Any other path reaching this service is taken as a category.
		String id = JAXBLinksUtil.getCategoryIdentifier(path);
		for (ClassificationSchema_sdo schema : schemas) {
			// The '/' keeps a schema whose URI is a prefix of another's from matching. If the path
			// is not in this schema, the other schemas are still tried.
			if (id.startsWith(schema.getURI() + '/')) {
				Category category = getCategory(schema, id.substring(schema.getURI().length() + 1));
				if (category != null) {
					// Categories get no atom entry or title.
					return respond(category, new JAXBElement<Category>(new QName(NAMESPACE, "category"), Category.class, category), //$NON-NLS-1$
							null, null);
				}
			}
		}
		throw new ResourceNotFoundException("No category " + id); //$NON-NLS-1$
	}

	/**
	 * POST on <code>internal/types</code> adds the asset type the body gives; on
	 * <code>internal/attributes</code> it adds the attribute the body gives (its URI made from
	 * its name) and answers it with its identifier.
	 */
	public Response doPost() {
		if (JAXBLinksUtil.removeExtension(getPath()).equals(collection(JAXBLinksUtil.TYPES_PATH))) {
			return putAssetType(null, HttpServletResponse.SC_CREATED);
		}
		if (!JAXBLinksUtil.removeExtension(getPath()).equals(collection(JAXBLinksUtil.ATTRIBUTES_PATH))) {
			return super.doPost();
		}
		Attribute attribute = toAttribute(readBody(AssetAttribute.class));
		// Any identifier in the body is dropped so that the manager gives the new attribute its
		// URI from its name.
		attribute.setUriString(null);
		AssetTypeManager.getInstance().addAttributes(new Attribute[] { attribute }, getSignedInUser());
		AssetAttribute pojo = getAttribute(attribute);
		Response response = respond(pojo, new ObjectFactory().createAssetAttribute(pojo), null, null);
		response.setStatus(HttpServletResponse.SC_CREATED);
		return response;
	}

	/**
	 * PUT on <code>internal/types/&lt;uri&gt;</code> changes the asset type's name and description;
	 * on <code>internal/attributes/&lt;uri&gt;</code> it replaces the attribute with the body's
	 * and answers it; on <code>internal/relationshipTypes/&lt;name&gt;</code> it adds the relationship
	 * type of the name with the body's reverseName, unless there is one, and answers the type.
	 */
	public Response doPut() {
		String path = JAXBLinksUtil.removeExtension(getPath());
		if (path.startsWith(RELATIONSHIP_TYPES_PATH)) {
			String name = JAXButil.urlDecode(path.substring(RELATIONSHIP_TYPES_PATH.length()));
			// A blank name is refused. A body without reverseName passes null on.
			if (name.trim().length() == 0) {
				throw new BadRequestException("A relationship type has a name"); //$NON-NLS-1$
			}
			// The body is read as a JSON map, and only reverseName is taken from it.
			String reverseName = (String) readBody(Map.class).get("reverseName"); //$NON-NLS-1$
			return respondJson(getRelationshipType(AssetRelationshipManager.getInstance().putAssetRelationType(name,
					reverseName, getSignedInUser())));
		}
		if (path.startsWith(JAXBLinksUtil.TYPES_PATH)) {
			return putAssetType(JAXBLinksUtil.getAssetTypeIdentifier(path), HttpServletResponse.SC_OK);
		}
		if (!path.startsWith(JAXBLinksUtil.ATTRIBUTES_PATH)) {
			return super.doPut();
		}
		Attribute attribute = toAttribute(readBody(AssetAttribute.class));
		// The URI comes from the path, and it overrides any identifier in the body.
		attribute.setUriString(JAXBLinksUtil.getAttributeIdentifier(path));
		try {
			AssetTypeManager.getInstance().updateAttribute(attribute, getSignedInUser());
		} catch (AssetTypeManager.AttributeNotFoundException e) {
			throw new ResourceNotFoundException(e.getMessage());
		}
		AssetAttribute pojo = getAttribute(attribute);
		return respond(pojo, new ObjectFactory().createAssetAttribute(pojo), null, null);
	}

	/**
	 * Adds the asset type the body gives (its name and description), or changes the one of the URI.
	 * 
	 * @param uri the type's URI, or null for a new type
	 */
	private Response putAssetType(String uri, int status) {
		AssetType body = readBody(AssetType.class);
		// Only the name and description are taken from the body. A missing or blank name is
		// refused.
		if (body.getName() == null || body.getName().trim().length() == 0) {
			throw new BadRequestException("An asset type has a name"); //$NON-NLS-1$
		}
		com.ibm.ram.repository.sdo.AssetType type = new com.ibm.ram.repository.sdo.AssetType();
		// A null URI adds a new type, and a non-null one changes that type.
		type.setURI(uri);
		type.setName(body.getName());
		type.setDescription(body.getDescription());
		AssetType pojo = getAssetType(AssetTypeManager.getInstance().putAssetType(type, getSignedInUser()));
		Response response = respond(pojo, new ObjectFactory().createAssetType(pojo), null, null);
		response.setStatus(status);
		return response;
	}

	/**
	 * @return the attribute the body gives: restricted to its valid values if it lists any
	 */
	private static Attribute toAttribute(AssetAttribute pojo) {
		if (pojo.getName() == null || pojo.getName().trim().length() == 0) {
			throw new BadRequestException("An attribute has a name"); //$NON-NLS-1$
		}
		boolean single = pojo.isSingleSetting();
		Attribute attribute;
		// A non-empty list of valid values makes the attribute restricted, with one setting per
		// value. An empty list makes it unrestricted.
		if (!pojo.getValidValues().isEmpty()) {
			AttributeRestricted restricted = EMFFactory.eINSTANCE.createAttributeRestricted(pojo.getName(),
					pojo.getDescription(), single);
			for (String value : pojo.getValidValues()) {
				restricted.getSettings().add(EMFFactory.eINSTANCE.createAttributeSetting(value, null));
			}
			attribute = restricted;
		} else {
			AttributeUnrestricted unrestricted = EMFFactory.eINSTANCE.createAttributeUnrestricted(pojo.getName(),
					pojo.getDescription());
			// The unrestricted factory takes no single-setting flag, so it is set here instead.
			unrestricted.setSingleSetting(single);
			attribute = unrestricted;
		}
		if (pojo.getType() != null) {
			// BOOLEAN maps to the constant bool, and every other type maps by its lower-cased
			// name. A type with no constant of that name makes valueOf throw
			// IllegalArgumentException.
			attribute.setAttributeType(pojo.getType() == AttributeType.BOOLEAN ? AttributeConstants.Type.bool
					: AttributeConstants.Type.valueOf(pojo.getType().name().toLowerCase()));
		}
		attribute.setUriString(pojo.getIdentifier());
		return attribute;
	}

	private static AssetType getAssetType(com.ibm.ram.repository.sdo.AssetType type) {
		AssetType pojo = new AssetType();
		pojo.setIdentifier(type.getURI());
		pojo.setDbid(type.getId());
		pojo.setName(type.getName());
		pojo.setDescription(type.getDescription());
		JAXBLinksUtil.getLink(pojo);
		return pojo;
	}

	private static AssetAttribute getAttribute(Attribute attribute) {
		AssetAttribute pojo = new AssetAttribute();
		pojo.setIdentifier(attribute.getUriString());
		pojo.setName(attribute.getName());
		pojo.setDescription(attribute.getDescription());
		AttributeConstants.Type type = attribute.getAttributeType();
		if (type != null) {
			// This is the reverse of the mapping in toAttribute: bool maps to BOOLEAN, and other
			// types map by their upper-cased name.
			pojo.setType(type == AttributeConstants.Type.bool ? AttributeType.BOOLEAN : AttributeType.valueOf(type.name().toUpperCase()));
		}
		if (attribute instanceof AttributeRestricted) {
			for (AttributeSetting setting : ((AttributeRestricted) attribute).getSettings()) {
				pojo.getValidValues().add(setting.getName());
			}
			// Only restricted attributes report singleSetting; for others it is left unset.
			pojo.setSingleSetting(Boolean.valueOf(((AttributeRestricted) attribute).isSingleSetting()));
		}
		JAXBLinksUtil.getLink(pojo);
		return pojo;
	}

	/**
	 * @return the relationship type as the clients read it: its name and reverseName
	 */
	private static Map<String, String> getRelationshipType(AssetRelationType type) {
		Map<String, String> json = new LinkedHashMap<String, String>();
		json.put("name", type.getName()); //$NON-NLS-1$
		json.put("reverseName", type.getReverseName()); //$NON-NLS-1$
		return json;
	}

	private static CategorySchema getSchema(ClassificationSchema_sdo schema) {
		CategorySchema pojo = new CategorySchema();
		pojo.setIdentifier(schema.getURI());
		pojo.setName(schema.getName());
		JAXBLinksUtil.getLink(pojo);
		return pojo;
	}

	/**
	 * @param path the names of the category and of the categories above it, joined by '/'
	 * @return the category, or null if the schema has none at the path
	 */
	private static Category getCategory(ClassificationSchema_sdo schema, String path) {
		NodeDescriptor node = getNode(schema, path);
		if (node == null) {
			return null;
		}
		Category category = new Category();
		// The identifier is the schema URI, '/' and the path. The display path puts the schema's
		// name in place of its URI.
		category.setIdentifier(schema.getURI() + '/' + path);
		category.setName(node.getName());
		category.setDisplayPath(schema.getName() + '/' + path);
		category.setCategorySchema(JAXBLinksUtil.getLink(getSchema(schema)));
		JAXBLinksUtil.getLink(category);
		return category;
	}

	/**
	 * @param id the category's identifier: the URI of its schema, '/' and its path (see
	 *            {@link #getCategory(ClassificationSchema_sdo, String)})
	 * @return the category as the schema holds it, the schema being held in the repository's
	 *         resource set so that manifests can refer to it; null if no schema has one of the
	 *         identifier
	 */
	static NodeDescriptor getNode(String id) {
		ClassificationSchemaManager manager = ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance());
		for (ClassificationSchema_sdo schema : manager.getAllClassificationSchemas()) {
			// Only a schema whose URI and '/' begin the identifier is searched.
			NodeDescriptor node = id.startsWith(schema.getURI() + '/') ? getNode(schema, id.substring(schema.getURI().length() + 1)) : null;
			if (node != null) {
				try {
					// The manager's schema is loaded so that it is in the repository's resource
					// set before the node is given out. If its file can't be found, there is no
					// node.
					manager.getSchema(schema);
					return node;
				} catch (FileNotFoundException e) {
					return null;
				} catch (IRepositoryAccess.CollisionDetectedException e) {
					throw new RAMRestException(e);
				}
			}
		}
		return null;
	}

	private static NodeDescriptor getNode(ClassificationSchema_sdo schema, String path) {
		List<Descriptor> descriptors = schema.getSchema().getDescriptor();
		NodeDescriptor node = null;
		// The names are walked from the top. For "A/B", B is looked for among the nodes under the
		// top-level node A.
		for (String name : path.split("/")) { //$NON-NLS-1$
			node = null;
			for (Descriptor descriptor : descriptors) {
				// If several nodes share a name, the last one wins.
				if (descriptor instanceof NodeDescriptor && name.equals(descriptor.getName())) {
					node = (NodeDescriptor) descriptor;
				}
			}
			// A missing name at any level means there is no category. The walk stops there.
			if (node == null) {
				return null;
			}
			descriptors = node.getSpecific();
		}
		return node;
	}
}
