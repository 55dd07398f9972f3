package com.ibm.ram.repository.assets;

import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.search.FacetItem;
import com.ibm.fsearch.search.SearchDoc;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.search.query.CustomAttributeQuery;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * The search index of some stored asset versions, made in memory from them: a text index (Lucene)
 * and, for each asset, the facet items it is counted under.
 * <p>
 * Text fields: <code>content</code> (the field searched when a query names none: name, short and
 * long description, version, type, community, state, categories and attribute values),
 * <code>name</code>, <code>version</code>, <code>id</code>, <code>description</code>,
 * <code>owner</code> (user id), <code>type</code>, <code>community</code>, <code>state</code>,
 * <code>category</code>, <code>artifact</code> (the artifacts' names, searched with the content when
 * asked for), <code>attributeName</code>, <code>attributeValue</code> and
 * <code>lastModified</code> (yyyyMMdd).
 * <p>
 * Facets: fState, fType, fGroup and fTag, whose items are named as {@link FacetConverter} converts
 * the names shown (which the facet mappings give back); Classification, whose items are the
 * category schemas; and one facet per schema, named by it, whose items are its categories, with
 * their path from the schema's root, "/" first (the path ends with the item's name).
 */
class AssetIndex {

	static final String CONTENT_FIELD = "content"; //$NON-NLS-1$
	static final String ARTIFACT_FIELD = "artifact"; //$NON-NLS-1$
	/**
	 * Position is the only stored field. It holds the asset's index in the list, so a hit maps
	 * back to assets.get(position).
	 */
	private static final String POSITION_FIELD = "position"; //$NON-NLS-1$
	/**
	 * A day is indexed as eight digits, year first, so text order equals date order.
	 */
	private static final String LAST_MODIFIED_FORMAT = "yyyyMMdd"; //$NON-NLS-1$

	private final List<RAMAsset> assets;
	private final List<SearchDoc> docs = new ArrayList<SearchDoc>();
	/**
	 * The same analyzer writes and parses. With different ones, query words could miss the indexed
	 * tokens.
	 */
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
	private final RAMDirectory directory = new RAMDirectory();

	/**
	 * The words of the content of the assets, in lower case.
	 */
	private final List<String> words = new ArrayList<String>();

	/**
	 * @param assets the asset versions to index
	 * @param mappings the facet mappings, given the names shown of the facet items met
	 */
	AssetIndex(List<RAMAsset> assets, FacetMappings mappings) {
		// The list is kept, not copied. Positions refer to it, so it must not change while the
		// index is used.
		this.assets = assets;
		try {
			// All documents go through one writer, which is closed before any search; a reader
			// sees only what the writer committed.
			IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, analyzer));
			for (int i = 0; i < assets.size(); i++) {
				// The text document and the search doc share position i, so both name the same
				// asset.
				writer.addDocument(document(assets.get(i), i));
				docs.add(searchDoc(assets.get(i), i, mappings));
			}
			writer.close();
		} catch (IOException e) {
			throw new IllegalStateException(e); // a directory in memory
		}
	}

	/**
	 * @return the search document of each asset, in the order of the assets
	 */
	List<SearchDoc> getDocs() {
		return docs;
	}

	/**
	 * @return the lower-case words of the assets' content
	 */
	List<String> getWords() {
		return words;
	}

	/**
	 * @param queries the text queries: an asset must match each; blank ones match every asset
	 * @param searchArtifacts true to match the words of a query with the artifacts' names too
	 * @return the positions of the assets matching, the best match first
	 * @throws InvalidQueryException if a query is not in the query syntax
	 */
	List<Integer> match(List<String> queries, boolean searchArtifacts) throws InvalidQueryException {
		BooleanQuery all = new BooleanQuery();
		// With this clause, a list of only blank queries matches every asset instead of none.
		all.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		for (String text : queries) {
			if (UtilitiesCommon.isEmptyString(text) || text.trim().length() == 0) {
				continue;
			}
			QueryParser parser = searchArtifacts ? new MultiFieldQueryParser(Version.LUCENE_36, new String[] {
					CONTENT_FIELD, ARTIFACT_FIELD }, analyzer) : new QueryParser(Version.LUCENE_36, CONTENT_FIELD, analyzer);
			// Every word of a query is required: "web service" finds only assets with both words.
			parser.setDefaultOperator(QueryParser.AND_OPERATOR);
			// This lets queries like "*service" match; such queries go through every term of the
			// field.
			parser.setAllowLeadingWildcard(true);
			try {
				all.add(parser.parse(text), BooleanClause.Occur.MUST);
			} catch (ParseException e) {
				throw new InvalidQueryException(e.getMessage(), null);
			}
		}
		return search(all);
	}

	private List<Integer> search(Query query) {
		List<Integer> found = new ArrayList<Integer>();
		// An empty index is not searched, since Lucene refuses to collect zero hits.
		if (assets.isEmpty()) {
			return found;
		}
		try {
			IndexReader reader = IndexReader.open(directory);
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				// Asking for as many hits as there are assets returns every match, ordered by
				// score.
				for (ScoreDoc hit : searcher.search(query, assets.size()).scoreDocs) {
					found.add(Integer.valueOf(searcher.doc(hit.doc).get(POSITION_FIELD)));
				}
				searcher.close();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e); // a directory in memory
		}
		return found;
	}

	private Document document(RAMAsset asset, int position) {
		Asset manifest = asset.getAssetSDO().getManifest();
		Document doc = new Document();
		// Every document gets a position, so reading it back from a hit never gives null.
		doc.add(new Field(POSITION_FIELD, String.valueOf(position), Field.Store.YES, Field.Index.NOT_ANALYZED));
		add(doc, "name", manifest.getName(), true); //$NON-NLS-1$
		add(doc, "version", manifest.getVersion(), true); //$NON-NLS-1$
		// Id and owner are searchable only by naming their field; they are not part of the
		// content.
		add(doc, "id", manifest.getId(), false); //$NON-NLS-1$
		add(doc, "description", manifest.getShortDescription(), true); //$NON-NLS-1$
		if (manifest.getDescription() != null) {
			// Both descriptions go to the same field and to the content.
			add(doc, "description", manifest.getDescription().getValue(), true); //$NON-NLS-1$
		}
		add(doc, "owner", asset.getAssetSDO().getOwner(), false); //$NON-NLS-1$
		add(doc, "state", asset.getStateStr(), true); //$NON-NLS-1$
		add(doc, "type", AssetManager.getTypeName(asset), true); //$NON-NLS-1$
		add(doc, "community", AssetManager.getGroupName(asset), true); //$NON-NLS-1$
		// The day is taken in the server's default time zone. Locale.ENGLISH keeps the digits
		// ASCII.
		doc.add(new Field("lastModified", new SimpleDateFormat(LAST_MODIFIED_FORMAT, Locale.ENGLISH).format(new Date( //$NON-NLS-1$
				asset.getAssetSDO().getLastModified())), Field.Store.NO, Field.Index.NOT_ANALYZED));
		for (DescriptorGroup group : getCategoryGroups(manifest)) {
			for (NodeDescriptor node : group.getNodeDescriptor()) {
				add(doc, "category", node.getName(), true); //$NON-NLS-1$
			}
		}
		for (ManifestAccessor.CustomAttribute attribute : asset.getManifestAccessor().initializeCustomAttributes(false,
				null).values()) {
			// Attribute names are searchable only by field; their values go to the content too.
			add(doc, CustomAttributeQuery.NAME_FIELD, attribute.getName(), false);
			for (String value : attribute.getUnrestrictedAttributeValues()) {
				add(doc, CustomAttributeQuery.VALUE_FIELD, value, true);
			}
			for (NodeDescriptor value : attribute.getRestrictedAttributeValues()) {
				add(doc, CustomAttributeQuery.VALUE_FIELD, value.getName(), true);
			}
		}
		if (manifest.getSolution() != null) {
			// Artifacts nest; addArtifacts walks all of them, depth first.
			addArtifacts(doc, manifest.getSolution().getArtifact());
		}
		return doc;
	}

	private void addArtifacts(Document doc, List<Artifact> artifacts) {
		for (Artifact artifact : artifacts) {
			if (artifact.getName() != null) {
				doc.add(new Field(ARTIFACT_FIELD, artifact.getName(), Field.Store.NO, Field.Index.ANALYZED));
			}
			addArtifacts(doc, artifact.getArtifact());
		}
	}

	/**
	 * Adds a value to its field and, if asked, to the content.
	 */
	private void add(Document doc, String field, String value, boolean content) {
		// A null or empty value adds nothing: no field, no content and no words.
		if (value == null || value.length() == 0) {
			return;
		}
		doc.add(new Field(field, value, Field.Store.NO, Field.Index.ANALYZED));
		if (content) {
			doc.add(new Field(CONTENT_FIELD, value, Field.Store.NO, Field.Index.ANALYZED));
			// Words split on anything but a letter or digit: "Web-Service 2.0" gives web, service,
			// 2 and 0. Locale.ENGLISH keeps the lower-casing the same on every server.
			for (String word : value.toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}]+")) { //$NON-NLS-1$
				// A value starting with a separator yields an empty first piece.
				if (word.length() > 0) {
					words.add(word);
				}
			}
		}
	}

	private SearchDoc searchDoc(RAMAsset asset, int position, FacetMappings mappings) {
		Map<String, String> fields = new HashMap<String, String>();
		// The position ties the facet document to the text document of the same asset.
		fields.put(POSITION_FIELD, String.valueOf(position));
		List<FacetItem> items = new ArrayList<FacetItem>();
		addFacetItem(items, FacetConverter.STATE_FACET_NAME, asset.getStateStr(), mappings);
		addFacetItem(items, FacetConverter.ASSET_TYPE_FACET_NAME, AssetManager.getTypeName(asset), mappings);
		addFacetItem(items, FacetConverter.COMMUNITY_FACET_NAME, AssetManager.getGroupName(asset), mappings);
		// The TreeSet merges tags given by several users and sorts them, so each tag is counted
		// once per asset.
		Set<String> tags = new TreeSet<String>();
		for (List<String> labels : asset.getAssetSDO().getTags().values()) {
			tags.addAll(labels);
		}
		for (String tag : tags) {
			addFacetItem(items, FacetConverter.TAG_FACET_NAME, tag, mappings);
		}
		Asset manifest = asset.getAssetSDO().getManifest();
		for (DescriptorGroup group : getCategoryGroups(manifest)) {
			String schema = schemaName(group);
			items.add(new FacetItem(FacetConverter.CATEGORY_SCHEMA_FACET_NAME, schema, 0, "/" + schema, null)); //$NON-NLS-1$
			addTitle(FacetConverter.CATEGORY_SCHEMA_FACET_NAME, mappings);
			for (NodeDescriptor node : group.getNodeDescriptor()) {
				addCategoryItems(items, node, schema);
			}
		}
		return new SearchDoc(fields, items);
	}

	/**
	 * Adds an item of a facet whose items are named by their converted display names.
	 */
	private static void addFacetItem(List<FacetItem> items, String facet, String displayName, FacetMappings mappings) {
		if (displayName == null) {
			return;
		}
		// The converted name is the item's key, and the mapping lets the shown name be found from
		// it.
		String name = FacetConverter.convertFacetValue(displayName);
		mappings.addMapping(facet, name, displayName);
		addTitle(facet, mappings);
		items.add(new FacetItem(facet, name, 0, null, null));
	}

	/**
	 * Gives the facet its title: the core message of its key (see
	 * {@link FacetConverter#FACET_TITLE_KEY_MAP}).
	 */
	private static void addTitle(String facet, FacetMappings mappings) {
		// When no message is found, the facet's own name is its title.
		mappings.addMapping(facet, facet, CoreMessages.getStringWithDefault(FacetConverter.FACET_TITLE_KEY_MAP.get(facet),
				facet, null));
	}

	/**
	 * @return the descriptor groups of the manifest that hold categories: those of a schema
	 */
	private static List<DescriptorGroup> getCategoryGroups(Asset manifest) {
		List<DescriptorGroup> groups = new ArrayList<DescriptorGroup>();
		if (manifest.getClassification() != null) {
			for (DescriptorGroup group : manifest.getClassification().getDescriptorGroup()) {
				// Groups without a schema, and the manifest's standard groups, hold no categories
				// here.
				if (!group.getClassificationSchema().isEmpty() && !ManifestAccessor.isStandardDescriptorGroup(group.getName())) {
					groups.add(group);
				}
			}
		}
		return groups;
	}

	/**
	 * @return the name of the schema of the group's categories: the schema's, else the group's
	 */
	private static String schemaName(DescriptorGroup group) {
		for (ClassificationSchema schema : group.getClassificationSchema()) {
			// The first named schema wins. A group whose schemas all lack a name uses its own
			// name.
			if (schema.getName() != null) {
				return schema.getName();
			}
		}
		return group.getName();
	}

	/**
	 * Adds the category and each category above it to the facet of their schema.
	 */
	private static void addCategoryItems(List<FacetItem> items, NodeDescriptor node, String schema) {
		LinkedList<String> chain = new LinkedList<String>();
		// getGeneral walks up to the root, and addFirst leaves the chain root first.
		for (NodeDescriptor n = node; n != null; n = n.getGeneral()) {
			chain.addFirst(n.getName());
		}
		StringBuilder path = new StringBuilder();
		for (String name : chain) {
			path.append('/').append(name);
			// Example: "Java" under "Languages" in schema "Tech" gives, in facet "Tech",
			// "Languages" with path "/Languages", then "Java" with path "/Languages/Java".
			items.add(new FacetItem(schema, name, 0, path.toString(), Collections.singletonList(schema)));
		}
	}
}
