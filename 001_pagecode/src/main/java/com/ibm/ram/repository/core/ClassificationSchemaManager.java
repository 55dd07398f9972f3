package com.ibm.ram.repository.core;

import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.ResourceGroup;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Keeps the category schemas of the repository, by URI. They come from the libraries loaded.
 */
public class ClassificationSchemaManager {

	/**
	 * The manager is made once, when the class loads, so getInstance needs no lock, and every
	 * caller shares the one map below.
	 */
	private static final ClassificationSchemaManager instance = new ClassificationSchemaManager();

	/**
	 * Guarded by this object's lock. A LinkedHashMap keeps the order in which URIs were first
	 * added, and getAllClassificationSchemas returns schemas in that order. Loading a schema again
	 * under a URI already held replaces the value but keeps its place.
	 */
	private final Map<String, ClassificationSchema_sdo> schemas = new LinkedHashMap<String, ClassificationSchema_sdo>();

	private ClassificationSchemaManager() {
	}

	/**
	 * @param repository the repository access; the schemas are kept here, in memory
	 */
	public static ClassificationSchemaManager getInstance(IRepositoryAccess repository) {
		// The repository given is not read, so every caller gets the same manager and the same
		// schemas.
		return instance;
	}

	/**
	 * @return every category schema, in the order they were added
	 */
	public synchronized List<ClassificationSchema_sdo> getAllClassificationSchemas() {
		// A copy, so the caller may iterate it while libraries load or unload schemas.
		return new ArrayList<ClassificationSchema_sdo>(schemas.values());
	}

	/**
	 * @param group a community
	 * @return the schemas the community offers its assets: every schema
	 */
	public List<ClassificationSchema_sdo> getSchemaSDOs(ResourceGroup group) {
		return getAllClassificationSchemas();
	}

	/**
	 * @throws FileNotFoundException if the repository has no schema with the URI
	 */
	public ClassificationSchema_sdo getSchemaSDO(String uri) throws FileNotFoundException {
		ClassificationSchema_sdo schema = findSchema(uri);
		if (schema == null) {
			throw new FileNotFoundException("No category schema has the URI " + uri); //$NON-NLS-1$
		}
		return schema;
	}

	/**
	 * @return the schema with its categories, as the repository's resource set holds it (in a
	 *         resource under the schema's URI), so that manifests can refer to its categories
	 * @throws FileNotFoundException if the repository no longer has the schema
	 * @throws IRepositoryAccess.CollisionDetectedException if another schema is held under its URI
	 */
	public ClassificationSchema getSchema(ClassificationSchema_sdo schemaSDO) throws FileNotFoundException,
			IRepositoryAccess.CollisionDetectedException {
		// Only the lookup runs under this manager's lock. The resource set's lock is taken
		// afterwards, and the two are never held together here.
		if (findSchema(schemaSDO.getURI()) == null) {
			throw new FileNotFoundException("No category schema has the URI " + schemaSDO.getURI()); //$NON-NLS-1$
		}
		ResourceSet resourceSet = IRepositoryAccess.FACTORY.getInstance().getResourceSet();
		// Locked so that two threads cannot each create a resource for the same URI, or both put
		// the schema in it.
		synchronized (resourceSet) {
			URI uri = URI.createURI(schemaSDO.getURI());
			Resource resource = resourceSet.getResource(uri, false);
			if (resource == null) {
				resource = new XMIResourceImpl(uri);
				resourceSet.getResources().add(resource);
			}
			// The schema is put in the resource only while the resource is empty and the schema
			// belongs to no resource. Adding it to another resource's contents would take it out
			// of the one that holds it.
			if (resource.getContents().isEmpty() && schemaSDO.getSchema().eResource() == null) {
				resource.getContents().add(schemaSDO.getSchema());
			}
			// Reached when the resource already holds other contents, or when the schema sits in
			// another resource. In both cases manifests could not resolve its categories under its
			// URI.
			if (!resource.getContents().contains(schemaSDO.getSchema())) {
				throw new IRepositoryAccess.CollisionDetectedException("Another category schema is held under the URI " //$NON-NLS-1$
						+ schemaSDO.getURI());
			}
		}
		return schemaSDO.getSchema();
	}

	/**
	 * @return the schema with the URI, or null
	 */
	synchronized ClassificationSchema_sdo findSchema(String uri) {
		return schemas.get(uri);
	}

	/**
	 * Adds a category schema a library brings, or puts it in place of the one with the same URI.
	 */
	synchronized void loadSchema(ClassificationSchema_sdo schema) {
		schemas.put(schema.getURI(), schema);
	}

	/**
	 * Removes a category schema no loaded library holds any more.
	 */
	synchronized void unloadSchema(String uri) {
		schemas.remove(uri);
	}
}
