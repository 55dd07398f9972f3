package com.ibm.ram.repository.rest;

import com.ibm.fsearch.InvalidQueryException;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.internal.rest.RestContext.SerializationFormat;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

/**
 * The search, <code>internal/search?q=&lt;query&gt;</code>: the assets the user may find that
 * match the query (in the search's query syntax; none or empty finds every asset), one page of
 * them, as XML, JSON or an Atom feed. Parameters: <code>q</code>, <code>sort</code> and
 * <code>sortDirection</code> (as the search page sorts), <code>offset</code> (the first asset of
 * the page) and <code>maxResults</code> (the size of the page; all if not given).
 */
class SearchRestService extends RepositoryRestService {

	static final String SEARCH_PATH = RestUrls.REST + '/' + RestUrls.SEARCH;

	SearchRestService(Request request) {
		super(request);
	}

	public Response doGet() {
		Map<String, String> parameters = getRequest().getParameterMap();
		QueryBuilder query = new QueryBuilder(getUser());
		// q may be null. As the class comment says, a missing or empty query finds every asset.
		query.addQuery(new BasicQuery(parameters.get("q"))); //$NON-NLS-1$
		if (parameters.get("sort") != null) { //$NON-NLS-1$
			query.setSort(parameters.get("sort")); //$NON-NLS-1$
			// Without sortDirection, the direction is the default for that sort key.
			query.setSortDirection(parameters.get("sortDirection") != null ? parameters.get("sortDirection") //$NON-NLS-1$ //$NON-NLS-2$
					: AssetManager.getDefaultSortDirection(parameters.get("sort"))); //$NON-NLS-1$
		}
		try {
			// A non-numeric offset or maxResults is answered with 400, not 500.
			if (parameters.get("offset") != null) { //$NON-NLS-1$
				query.setOffSet(Integer.parseInt(parameters.get("offset"))); //$NON-NLS-1$
			}
			if (parameters.get("maxResults") != null) { //$NON-NLS-1$
				query.setMaxResults(Integer.parseInt(parameters.get("maxResults"))); //$NON-NLS-1$
			}
		} catch (NumberFormatException e) {
			throw new BadRequestException("offset and maxResults are numbers: " + e.getMessage()); //$NON-NLS-1$
		}
		com.ibm.ram.repository.assets.SearchResults results;
		try {
			// A query the search cannot parse is answered with 400, with the search's message.
			results = AssetManager.getInstance().searchAssets(query);
		} catch (InvalidQueryException e) {
			throw new BadRequestException(e.getMessage());
		}
		SearchResult pojo = new SearchResult();
		// count is the total number of matches, not the number on this page.
		pojo.setCount(BigInteger.valueOf(results.getTotalMatches()));
		pojo.setOffset(BigInteger.valueOf(results.getOffset()));
		for (AbstractSearchAsset found : results.getAssetList()) {
			SearchResultEntry entry = new SearchResultEntry();
			// Each asset found is used as an IAsset; one that is not would throw a
			// ClassCastException.
			entry.setAsset(RestUtils.getAsset((IAsset) found, getContext().getUser(), AssetPropOptions.FULL, getBase()));
			pojo.getAssetEntry().add(entry);
		}
		// The Atom feed is built from the whole result here, because respond() gets null entries
		// and would never write Atom.
		if (isAtomRequested()) {
			Response response = new Response(getContext());
			response.setSerializationFormat(SerializationFormat.ATOM);
			response.setValue(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createFeed(JAXButil.createAtomFeed(pojo,
					"Search", getFeedURL(), Calendar.getInstance(), getBase(), SerializationFormat.ATOM))); //$NON-NLS-1$
			return response;
		}
		return respond(pojo, new ObjectFactory().createSearchResult(pojo), null, null);
	}
}
