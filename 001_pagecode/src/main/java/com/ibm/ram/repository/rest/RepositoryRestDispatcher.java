/*
 * Finds the REST service for a request from its link: the href is made relative to the context's
 * base URI and has its extension removed, and the resulting path is tested against each family of
 * resource paths in a fixed order. The first family that matches builds a new service for the
 * request, and a path that matches none gives null.
 */
package com.ibm.ram.repository.rest;

import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.rest.AbstractRestService;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.RestContext;
import com.ibm.ram.internal.rest.RestDispatcher;

/**
 * Finds the service for a request to the repository's REST API by the path of the resource, in
 * the forms {@link JAXBLinksUtil} builds (relative to the base URI).
 */
public class RepositoryRestDispatcher extends RestDispatcher {

	public RepositoryRestDispatcher(RestContext context) {
		super(context);
	}

	/**
	 * @return the service, or null if the path is not one of the REST API
	 */
	public AbstractRestService getRestService(Request request) {
		String href = request.getLink().getHref();
		String base = getContext().getBaseURI().toString();
		// An href outside the base is tested whole; removing the extension lets a path such as
		// "x.json" reach the same service as "x".
		String path = JAXBLinksUtil.removeExtension(href.startsWith(base) ? href.substring(base.length()) : href);
		if (path.startsWith(JAXBLinksUtil.ASSETS_PATH)) {
			return new AssetRestService(request);
		}
		if (path.startsWith(JAXBLinksUtil.DRAFT_ASSETS_PATH)) {
			return new DraftArtifactRestService(request);
		}
		String communities = JAXBLinksUtil.COMMUNITIES_PATH;
		// Dropping the last character of the collection path lets the bare collection name match
		// as well as its members.
		if (path.equals(communities.substring(0, communities.length() - 1)) || path.startsWith(communities)
				|| path.startsWith(JAXBLinksUtil.USER_GROUP_PATH)) {
			return new CommunityRestService(request);
		}
		String[] library = new String[] { JAXBLinksUtil.TYPES_PATH, JAXBLinksUtil.ATTRIBUTES_PATH,
				JAXBLinksUtil.CATEGORY_SCHEMAS_PATH, JAXBLinksUtil.CATEGORIES_PATH,
				LibraryRestService.RELATIONSHIP_TYPES_PATH };
		for (String collection : library) {
			// Each library collection is taken both as the bare collection and as any path under
			// it, as the communities are above.
			if (path.startsWith(collection) || path.equals(collection.substring(0, collection.length() - 1))) {
				return new LibraryRestService(request);
			}
		}
		if (path.startsWith(JAXBLinksUtil.USERS_PATH)) {
			return new UserRestService(request);
		}
		String lifecycles = JAXBLinksUtil.getAssetLifecycles().getHref();
		// The lifecycles href is matched exactly or followed by '/', so a path that only shares
		// its first characters is not taken.
		if (path.equals(lifecycles) || path.startsWith(lifecycles + '/') || path.equals(JAXBLinksUtil.getWorkflowsLink().getHref())
				|| path.startsWith(JAXBLinksUtil.WORKFLOWS_PATH) || path.startsWith(JAXBLinksUtil.STATES_PATH)
				|| path.startsWith(JAXBLinksUtil.ACTIONS_PATH)) {
			return new LifecycleRestService(request);
		}
		// Search is matched exactly, never as a prefix.
		if (path.equals(SearchRestService.SEARCH_PATH)) {
			return new SearchRestService(request);
		}
		if (path.startsWith(InternalServicesRestService.SERVICES_PATH)) {
			return new InternalServicesRestService(request);
		}
		return null;
	}
}
