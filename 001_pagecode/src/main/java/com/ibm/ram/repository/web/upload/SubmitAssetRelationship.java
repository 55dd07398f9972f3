/*
 * Backs the relationship page of the submit-asset wizard. It keeps a table model that joins two
 * things: relationship constraints declared by the asset type being submitted, and the related
 * assets held in the handler's manifest builder. Each manifest related asset becomes a
 * RelatedAssetTableEntry row. A row is attached to the ConstraintsTableEntry whose relationship
 * and asset type match it, or it is appended after the constraint rows. Range relationships gather
 * extra versions of one asset as child rows under a single parent row. Search results and request
 * parameters drive adding, replacing, removing and range editing. Navigation actions call
 * processPageChanges, which writes relationship types back to the manifest and posts constraint
 * errors.
 */
package com.ibm.ram.repository.web.upload;

import com.ibm.faces.component.UIRequest;
import com.ibm.fsearch.InvalidQueryException;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.data.RelationshipRange;
import com.ibm.ram.common.emf.ConstraintGrouping;
import com.ibm.ram.common.emf.ConstraintMatch;
import com.ibm.ram.common.emf.RelationshipConstraint;
import com.ibm.ram.common.emf.RelationshipGrouping;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.RelationshipConstraintValidationError;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.internal.common.util.RelationshipRangeUtility;
import com.ibm.ram.internal.common.util.XmlParser;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.repository.assets.AbstractSearchAsset;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.SearchResults;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.search.query.BasicQuery;
import com.ibm.ram.repository.search.query.QueryBuilder;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIData;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

/**
 * SubmitAssetRelationship is a managed bean class that provides asset relationship
 * selection for the submit asset wizard.
 */
public class SubmitAssetRelationship extends SubmitAssetPageBase {
	private Logger logger = Logger.getLogger(SubmitAssetRelationship.class);

	public static final String RESULTS_KEY = "results";
	/**
	 * Value of the empty option in the relationship drop-down. getTypeFromDisplayName maps it to
	 * an empty relationship type, and rows without a display name are given it so that the empty
	 * option shows as selected.
	 */
	public static final String NO_RELATIONSHIP_TYPE = "-1";
	public static final String NO_RELATIONSHIP_TYPE_DISPLAY = "";
	
	/**
	 * Wizard handler that owns the manifest builder, faces context, validation manager and
	 * page-change flag. Every change to the manifest goes through it.
	 */
	private SubmitAssetHandler handler;
	private String searchText;
	private String sortText;
	/**
	 * RelationshipResult list from the last search. Null marks it stale, and setSearchText and
	 * setSortText reset it so that search() runs the query again.
	 */
	private List searchResults;	
	/**
	 * Cached SelectItem list of relationship display names. getRelationshipTypes builds it once
	 * and fills relLookup at the same time.
	 */
	private List relationshipTypes;
	/**
	 * Asset type the constraint table was built for. hasAssetTypeChanged compares against it by
	 * identity.
	 */
	private AssetType currentAssetType;
	/**
	 * Rows of the page table: ConstraintsTableEntry rows first, then unmatched
	 * RelatedAssetTableEntry rows. Null forces getConstraintsTableEntries to rebuild it.
	 */
	private List<ITableEntry> constraintsTableEntries;
	private AssetRelationshipManager.AssetRelationTypesLookup relLookup;
	/**
	 * Stays false until processPageChanges first runs. Until then the unset-type check is skipped
	 * and constraint failures are reported only at info severity.
	 */
	private boolean displayErrors = false;
	/**
	 * Current sort direction, "asc" or "desc". lastSort holds the sort key of the previous search
	 * so that a repeated key can flip the direction.
	 */
	private String sortDir;
	private String lastSort;
	private UIData relatedAssetsTable;
	private String relatedAssetType;
	private String relationshipType;
	/**
	 * Cache from asset type URI to AssetType. NO_FOUND_TYPE is stored for URIs that failed to
	 * resolve.
	 */
	private Map repTypes;
	
	/**
	 * One table row for a manifest RelatedAsset. Setters write straight through to that
	 * RelatedAsset. A range parent can hold further versions of the same asset as child rows.
	 */
	public class RelatedAssetTableEntry implements ITableEntry {
		private boolean selected = false;
		private RelatedAsset relatedAsset;
		private String relationshipDisplayName;
		private String type;
		private List localRelationshipTypes;
		/**
		 * Parsed lazily from the related asset's description by initRange. It stays null when the
		 * description holds no range.
		 */
		private RelationshipRange range = null;
		private List<RelatedAssetTableEntry> rangeRelatedAssets;
		private boolean rangeInitialized = false;
		private boolean childRangeAsset = false;
		/**
		 * Display name that was in effect before the last real change. getMatchingEntry uses it to
		 * find this row by the relationship a request posted before the edit.
		 */
		private String oldDisplayName;

		/**
		 * Resolves the display name through the lookup. If the lookup returns null, the raw type
		 * name is used. If that is empty too, the sentinel is used so that the drop-down selects
		 * the empty option.
		 */
		public RelatedAssetTableEntry(RelatedAsset relatedAsset, AssetRelationshipManager.AssetRelationTypesLookup rellookup) {
			this.relatedAsset = relatedAsset;
			relationshipDisplayName = rellookup.getDisplayNameFromName(relatedAsset.getRelationshipType());
			if (relationshipDisplayName == null) {
				relationshipDisplayName = relatedAsset.getRelationshipType();
			}
			if (UtilitiesCommon.isEmptyString(relationshipDisplayName)) {
				relationshipDisplayName = NO_RELATIONSHIP_TYPE;
			}
		}
		
		/**
		 * Plain related-asset rows have no count constraint to show.
		 */
		public String getDisplayConstraint() {			
			return null;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public RelatedAsset getRelatedAsset() {
			return relatedAsset;
		}
		
		public void setRelatedAsset(RelatedAsset ra) {
			this.relatedAsset = ra;
		}
		
		public String getDisplayName() {
			// Formats name and version through the shared name-and-version message pattern.
			return MessageFormat.format(WebMessages.getString("common_asset_version"), getName(), getAssetVersion()); //$NON-NLS-1$
		}
		
		public String getName() {
			if (relatedAsset != null) {
				return relatedAsset.getName();
			}
			else {
				return ""; //$NON-NLS-1$
			}
		}
		
		public void setName(String name) {
			if (relatedAsset != null) {
				relatedAsset.setName(name);
			}
		}
		
		public String getAssetId() {
			return relatedAsset.getAssetId();
		}
		
		public String getAssetVersion() {
			return relatedAsset.getAssetVersion();
		}
		
		public void setAssetVersion(String assetVersion) {
			if (relatedAsset != null) {
				relatedAsset.setAssetVersion(assetVersion);
			}
		}
		
		
		/**
		 * True when the stored description parses to a range. isEmptyRange below is its exact
		 * inverse.
		 */
		public boolean isRangeRelationship() {
			initRange();
			if (range != null) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isEmptyRange() {
			initRange();
			if (range == null) {
				return true;
			} else {
				return false;
			}
		}

		public boolean isHighestVersionRange() {
			initRange();
			if (range != null) {
				return range.isHighestVersionRangeRelationship();
			} else {
				return false;
			}
		}
		
		public boolean isAllVersionRange() {
			initRange();
			if (range != null) {
				return range.isAllVersionsRangeRelationship();
			} else {
				return false;
			}
		}

		/**
		 * Builds the range label from the parsed bounds. For example, lowest "1.0" of type
		 * GREATER_THAN_OR_EQUAL_TO with highest "2.0" of type LESS_THAN gives ">= 1.0, < 2.0".
		 * Only a highest "3.0" of type LESS_THAN_OR_EQUAL_TO gives "<= 3.0". Any other lowest or
		 * highest type falls to the strict symbol. With no range, the localized add-range text is
		 * returned. A range with neither bound yields null.
		 */
		public String getRange() {
			String value = null;
			initRange();			
			if (range != null) {
				String rangeString = null;
				if (range.getLowestVersion() != null && range.getLowestVersion().length() > 0 ) {
					
					rangeString = "GREATER_THAN_OR_EQUAL_TO".equals(range.getLowestVersionType()) ?  ">= " : "> "; //$NON-NLS-1$//$NON-NLS-2$
					rangeString += range.getLowestVersion();
				}
				if (range.getHighestVersion() != null && range.getHighestVersion().length() > 0 ) {
					String maxVersionString = "LESS_THAN_OR_EQUAL_TO".equals(range.getHighestVersionType()) ?  "<= " : "< "; //$NON-NLS-1$//$NON-NLS-2$
					maxVersionString += range.getHighestVersion();
					
					if (rangeString != null) {
						rangeString += ", " + maxVersionString; //$NON-NLS-1$
					} else {
						rangeString = maxVersionString;
					}
				}
				value = rangeString;
			} else {
				value = WebMessages.getString("SubmitAssetRelationship.ADD_RANGE_TEXT"); //$NON-NLS-1$
			}
			return value;
		}
		
		/**
		 * The range text is stored in the related asset's description value, so the range is
		 * persisted together with the manifest entry.
		 */
		private String getRangeValue() {
			String range = null;
			Description description = relatedAsset.getDescription();
			if (description != null) {
				range = description.getValue();
			}
			return range;
		}
		
		/**
		 * A null range clears the description. Otherwise a new Description carrying the text
		 * replaces the old one.
		 */
		public void setDescription(String range) {
			if (range != null){
				Description description = DefaultprofileFactory.eINSTANCE.createDescription();
				description.setValue(range);
				relatedAsset.setDescription(description);
			} else {
				relatedAsset.setDescription(null);
			}
		}
		
		/**
		 * Parses only once per row. setRange assigns range directly without setting the flag, so
		 * if no getter ran first, the next getter parses the description that setRange wrote.
		 */
		private void initRange() {
			if (!rangeInitialized) {
				range = RelationshipRangeUtility.parseRange(getRangeValue());
				rangeInitialized = true;
			}
		}
		
		public String getMinimumVersion() {
			initRange();	
			if (range != null) {
				return range.getLowestVersion();
			} else {
				return null;
			}
		}
		
		/**
		 * With no range, the getters return the same defaults the edit form starts from:
		 * GREATER_THAN_OR_EQUAL_TO here, LESS_THAN_OR_EQUAL_TO for the maximum, and "Highest" for
		 * multiplicity.
		 */
		public String getMinimumVersionRangeType() {
			initRange();	
			if (range != null) {
				return range.getLowestVersionType();
			} else {
				return "GREATER_THAN_OR_EQUAL_TO"; //$NON-NLS-1$
			}
		}

		public String getMaximumVersion() {
			initRange();	
			if (range != null) {
				return range.getHighestVersion();
			} else {
				return null;
			}
		}

		public String getMaximumVersionRangeType() {
			initRange();	
			if (range != null) {
				return range.getHighestVersionType();
			} else {
				return "LESS_THAN_OR_EQUAL_TO"; //$NON-NLS-1$
			}
		}

		public String getMultiplicity() {
			initRange();
			if (range != null) {
				return range.getType();
			} else {
				return "Highest"; //$NON-NLS-1$
			}
		}

		/**
		 * Looks up the type name once and caches it. type is set to "" before the lookup, so a
		 * missing asset or null type leaves "" and is not retried. addRelatedAssetsToTable
		 * compares this name with a constraint's required type name.
		 */
		public String getAssetType() {
			if (type == null) {
				type = ""; //$NON-NLS-1$
				try {
					AssetType aType = AssetManager.getInstance().getAssetType(relatedAsset.getAssetId(), relatedAsset.getAssetVersion(), false);
					if (aType != null) {
						type = aType.getName();
					}
				} catch (IRepositoryAccess.AssetNotFoundException e) {
					logger.info("Unable to find asset with guid=" + relatedAsset.getAssetId() //$NON-NLS-1$
							+ ", version=" + relatedAsset.getAssetVersion(), e); //$NON-NLS-1$
				}
			}
			return type;
		}
		
		public String getRelationshipType() {
			return relatedAsset.getRelationshipType();
		}
				
		public String getRelationshipDisplayName() {
			if (UtilitiesCommon.isEmptyString(relationshipDisplayName)) {
				relationshipDisplayName = NO_RELATIONSHIP_TYPE;
			}
			return relationshipDisplayName;
		}
		
		public String getOldDisplayName() {
			return oldDisplayName;
		}
		
		/**
		 * Records the previous name only when the new one really differs. A null name becomes the
		 * empty display string. The name is mapped to a type name and written to the related
		 * asset. Each range child gets the same name through its own setter, and its type is then
		 * set directly. Clearing localRelationshipTypes makes the drop-down rebuild around the new
		 * name.
		 */
		public void setRelationshipDisplayName(String relationshipDisplayName) {
			if (!UtilitiesCommon.stringsEqualOrEmpty(relationshipDisplayName, this.relationshipDisplayName)) {
				this.oldDisplayName = this.relationshipDisplayName;
			}
			this.relationshipDisplayName = relationshipDisplayName == null ? NO_RELATIONSHIP_TYPE_DISPLAY : relationshipDisplayName;
			String relationshipType = getTypeFromDisplayName(this.relationshipDisplayName);
			relatedAsset.setRelationshipType(relationshipType);
			
			// Update the children
			for (int x = 0; x < getRangeRelatedAssets().size(); x++) {
				RelatedAssetTableEntry re = getRangeRelatedAssets().get(x);
				re.setRelationshipDisplayName(this.relationshipDisplayName);
				re.getRelatedAsset().setRelationshipType(relationshipType);
			}
			localRelationshipTypes = null;
		}
		
		/**
		 * Reuses the shared option list when the current display name is one of its values.
		 * Otherwise it returns a copy with the current name inserted at index 1, just after the
		 * empty option. For example, an unknown "customRel" gives [empty, customRel, sorted
		 * types...], so the row still shows its own value as selected.
		 */
		public List getRelationshipTypes() {
			
			if (localRelationshipTypes == null) {
				List relationshipTypes = SubmitAssetRelationship.this
						.getRelationshipTypes();
				Iterator iter = relationshipTypes.iterator();
				while (iter.hasNext()) {
					SelectItem rel = (SelectItem) iter.next();
					if (relationshipDisplayName.equals(rel.getValue())) {
						localRelationshipTypes = relationshipTypes;
						return localRelationshipTypes;
					}
				}
				localRelationshipTypes = new ArrayList(relationshipTypes);
				localRelationshipTypes.add(
						1,new SelectItem(relationshipDisplayName, relationshipDisplayName));
			}
			return localRelationshipTypes;
		}
		
		/**
		 * Keeps the parsed range and the stored description in step. A null range clears the
		 * description.
		 */
		public void setRange(RelationshipRange value) {
			this.range = value;
			String str = RelationshipRangeUtility.convertToString(value);
			setDescription(str);
		}

		private List<RelatedAssetTableEntry> getRangeRelatedAssets() {
			if (rangeRelatedAssets == null) {
				rangeRelatedAssets = new ArrayList<RelatedAssetTableEntry>();
			}
			return rangeRelatedAssets;
		}

		public void setRangeRelatedAssets(List value) {
			this.rangeRelatedAssets = value;
		}
		
		/**
		 * Removes each child's RelatedAsset from the manifest and drops the child list. The
		 * parent's own RelatedAsset stays in the manifest.
		 */
		public void removeChildren() {
			for (int x = 0; x < getRangeRelatedAssets().size(); x++) {
				RelatedAssetTableEntry entry = getRangeRelatedAssets().get(x);
				handler.getManifestBuilder().removeRelatedAsset(entry.getRelatedAsset());
			}
			setRangeRelatedAssets(null);
		}
		
		/**
		 * Marking the child here lets the page tell child rows from parent rows.
		 */
		public void addRangeRelatedAssets(RelatedAssetTableEntry entry){
			entry.childRangeAsset = true;
			getRangeRelatedAssets().add(entry);
		}
		
		public boolean isChildRangeAsset() {
			return childRangeAsset;
		}
		
		public boolean isReverseRangeRelationship() {
			return RelationshipRangeUtility.isReverseRangeRelationship(relatedAsset);
		}
		
		/**
		 * The row itself followed by its direct children. Children's own children are not
		 * included, so only one level is flattened.
		 */
		public List<RelatedAssetTableEntry> getRelatedAssetTableEntries() {
			List<RelatedAssetTableEntry> entries = new ArrayList<RelatedAssetTableEntry>();
			entries.add(this);
			entries.addAll(getRangeRelatedAssets());
			return entries;
		}
		
		public boolean isRequired() {
			return false;
		}
		
		public boolean isShowAddLink() {
			return false;
		}
		
		public boolean isConstraintEntry() {
			return false;
		}
		
		public String getAddLinkText() {
			return null;
		}
		
		/**
		 * Resource path built from the URL-encoded asset id and version.
		 */
		public String getResourceURI() {
			return "/oslc/assets/" + JAXButil.urlEncode(getAssetId()) + "/" + JAXButil.urlEncode(getAssetVersion()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * One row per distinct pair of relationship and required asset type URI. It holds every
	 * constraint for that pair and the related-asset rows matched to it.
	 */
	public class ConstraintsTableEntry implements ITableEntry {
		private String assetTypeUri;
		private String relationshipDisplayName;
		private String requiredAssetTypeName;
		private List<RelatedAssetTableEntry> relatedAssetEntries = new ArrayList<RelatedAssetTableEntry>();
		private List<RelationshipConstraint> constraints = new ArrayList<RelationshipConstraint>();
		
		/**
		 * The first constraint fixes the relationship and asset type URI. addConstraint only adds
		 * later constraints when both match.
		 */
		public ConstraintsTableEntry(RelationshipConstraint constraint, AssetRelationshipManager.AssetRelationTypesLookup lookup) {
			this.constraints.add(constraint);
			assetTypeUri = constraint.getRequiredAssetType();
			relationshipDisplayName = lookup.getDisplayNameFromName(getRelationshipType());
			
			if(constraint.getRequiredAssetType() != null && constraint.getRequiredAssetType().length() > 0) {
				// For a URI that getAssetTypeFromUri cannot resolve, the URI itself is used as the name.
				AssetType requiredType = getAssetTypeFromUri(constraint.getRequiredAssetType());
				requiredAssetTypeName = requiredType != null ? requiredType.getName() : constraint.getRequiredAssetType();
			} else {
				requiredAssetTypeName = ""; //$NON-NLS-1$
			}
		}
		
		public String getAssetTypeUri() {
			return assetTypeUri;
		}
		
		public boolean isReverseRangeRelationship() {
			return false;
		}
		
		/**
		 * A constraint row is required when its minimum count is above zero.
		 */
		public boolean isRequired() {
			if (getMinCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Flattens each matched row together with its range children, so counts include every
		 * version in a range.
		 */
		public List<RelatedAssetTableEntry> getRelatedAssetTableEntries() {
			List<RelatedAssetTableEntry> entries = new ArrayList<RelatedAssetTableEntry>();
			Iterator<RelatedAssetTableEntry> iter = relatedAssetEntries.iterator();
			while (iter.hasNext()) {
				RelatedAssetTableEntry entry = iter.next();
				entries.addAll(entry.getRelatedAssetTableEntries());
			}
			return entries;
		}
		
		public void addRelatedAssetTableEntry(RelatedAssetTableEntry o) {
			relatedAssetEntries.add(o);
		}
		
		public String getAddLinkText() {
			return MessageFormat.format(WebMessages.getString("submit_wiz_add_related_type_link"), requiredAssetTypeName); //$NON-NLS-1$
		}
		
		/**
		 * Uses the first constraint whose count type is EXACTLY or SAME_OR_MORE. Returns 0 when
		 * none has such a type.
		 */
		public int getMinCount() {
			Iterator<RelationshipConstraint> iter = constraints.iterator();
			while (iter.hasNext()) {
				RelationshipConstraint constraint = iter.next();
				if (constraint.getCountType() == ConstraintMatch.EXACTLY_LITERAL ||
						constraint.getCountType() == ConstraintMatch.SAME_OR_MORE_LITERAL) {
					return constraint.getCount();
				}
			}
			return 0;
		}
		
		/**
		 * Uses the first constraint whose count type is SAME_OR_LESS or EXACTLY. Returns -1,
		 * meaning unbounded, when none has such a type.
		 */
		public int getMaxCount() {
			Iterator<RelationshipConstraint> iter = constraints.iterator();
			while (iter.hasNext()) {
				RelationshipConstraint constraint = iter.next();
				if (constraint.getCountType() == ConstraintMatch.SAME_OR_LESS_LITERAL ||
						constraint.getCountType() == ConstraintMatch.EXACTLY_LITERAL) {
					return constraint.getCount();
				}
			}
			return -1;
		}
		
		/**
		 * Examples: EXACTLY 2 gives min 2 and max 2, shown as "(2)". SAME_OR_MORE 1 alone gives 1
		 * and -1, shown as "(1+)". SAME_OR_MORE 1 plus SAME_OR_LESS 3 gives "(1..3)". SAME_OR_LESS
		 * 0 gives "(0)".
		 */
		public String getDisplayConstraint() {
			if (getMaxCount() == getMinCount()) {
				return "(" + getMaxCount() + ")";
			}
			else {
				if (getMaxCount() == -1) {
					return "(" + getMinCount() + "+"  + ")";
				}
				else {
					return "(" + getMinCount() + ".." + getMaxCount() + ")";
				}		
			}
		}

		/**
		 * Every grouped constraint shares this relationship, so the first one stands for the row.
		 * Returns "" when the list is empty.
		 */
		public String getRelationshipType() {
			if (constraints.size() > 0) {
				return constraints.get(0).getRelationship();
			} else {
				return ""; //$NON-NLS-1$
			}
		}
				
		public String getRelationshipDisplayName() {
			return relationshipDisplayName;
		}
		
		public String getRequiredAssetTypeName() {
			return requiredAssetTypeName;
		}
		
		public String getAssetType() {
			return getRequiredAssetTypeName();
		}

		/**
		 * Always shows the link when unbounded. Otherwise it shows while the flattened rows, range
		 * children included, are fewer than the maximum. For example, with max 2, one row shows
		 * the link and two rows hide it.
		 */
		public boolean isShowAddLink() {
			if (getMaxCount() == -1) {
				return true;
			} else {
				if (getRelatedAssetTableEntries().size() < getMaxCount()) {
					return true;
				}  else {
					return false;
				}
			}
		}
		
		public boolean isConstraintEntry() {
			return true;
		}
		
		/**
		 * Constraint rows offer no relationship drop-down.
		 */
		public List getRelationshipTypes() {
			return Collections.EMPTY_LIST;
		}
		
		public String getDisplayName() {
			return ""; //$NON-NLS-1$
		}
		
		public void addConstraint(RelationshipConstraint constraint) {
			this.constraints.add(constraint);
		}

	}
	
	/**
	 * Holder pairing a relationship display name with formatted "name version" strings of its
	 * assets.
	 */
	public static class RelatedAssetDisplay {
		private String name = null;		
		private List assets = new ArrayList();
		
		public void addAsset(String asset, String version) {
			assets.add(MessageFormat.format(WebMessages.getString("common_asset_version"), asset, version)); //$NON-NLS-1$
		}
		
		public List getAssets() {
			return assets;
		}
		
		public String getRelationshipDisplayName() {
			return name;
		}
		
		public void setDisplayName(String displayName) {
			this.name = displayName;	
		}
		
		public void addAsset(RelatedAsset ra) {
			this.addAsset(ra.getName(), ra.getAssetVersion());
		}
	}

	
	/**
	 * Constructor.
	 * 
	 * @param handler - reference to the wizard handler
	 */
	public SubmitAssetRelationship(SubmitAssetHandler handler) {
		this.handler = handler;
	}
	
	public UIData getRelatedAssetsTable() {
		return relatedAssetsTable;
	}
	
	public void setRelatedAssetsTable(UIData table) {
		this.relatedAssetsTable = table;
	}

	/**
	 * Row index of the bound data table as a string. It needs setRelatedAssetsTable to have bound
	 * the table.
	 */
	public String getTableIndex() {
		return Integer.toString(relatedAssetsTable.getRowIndex());
	}

	/**
	 * Always renders empty, so the hidden field works as a one-shot command that the setter reads
	 * on submit.
	 */
	public String getDoAddRelatedAsset() {
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Only the value "add" acts. With action type "replace" and id, version and relationship all
	 * present, the matching row is removed first, then the selected search results are added. The
	 * action type is reset afterwards so the next submit does not replace again.
	 */
	public void setDoAddRelatedAsset(String val) {
		if (val.length() > 0) {
			if (val.equals("add")) { //$NON-NLS-1$
				if ("replace".equals(getActionType())) { //$NON-NLS-1$
					if (
							!UtilitiesCommon.isEmptyString(getRelatedAssetID()) &&
							!UtilitiesCommon.isEmptyString(getRelatedAssetVersion()) &&
							!UtilitiesCommon.isEmptyString(getRelationshipType())	) {
						removeRelationship(getRelatedAssetID(), getRelatedAssetVersion(), getRelationshipType());
					}
					addRelationship();
				} else {					
					addRelationship();
				}
				setActionType(""); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Removes the row's range children and its own asset from the manifest. rehydrate then
	 * rebuilds the whole table from the manifest, because the removed row may sit inside a
	 * constraint row.
	 */
	private void removeRelationship(String assetId, String assetVersion, String relationship) {
		RelatedAssetTableEntry entry = getMatchingEntry(assetId, assetVersion, relationship);
		if (entry != null) {
			entry.removeChildren();
			handler.getManifestBuilder().removeRelatedAsset(entry.getRelatedAsset());
			rehydrate();
		}
	}

	/**
	 * Adds the selected results, then resets the search state so the page returns to an empty
	 * search form.
	 */
	private void addRelationship() {
		createRelationships();
		searchResults = null;
		setSortText(getNoSort());
		setRelationshipType(null);
		setRelatedAssetType(null);
		setSearchText(null);
	}
	
	public String getDoRemoveRelatedAsset() {
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Reads id, version and type straight from the posted form fields. Removal needs a non-empty
	 * id and version. The relationship type may be null.
	 */
	public void setDoRemoveRelatedAsset(String val) {
		if (val.length() > 0) {
			if (val.equals("remove")) { //$NON-NLS-1$
				String assetId = null;
				String assetVersion = null;
				String relationshipType = null;
				
				if(UIRequest.getParameter("assetUploadForm:relatedAssetID") != null) { //$NON-NLS-1$
					assetId = (String)UIRequest.getParameter("assetUploadForm:relatedAssetID"); //$NON-NLS-1$
				}
				
				if(UIRequest.getParameter("assetUploadForm:relationshipType") != null) { //$NON-NLS-1$
					relationshipType = (String)UIRequest.getParameter("assetUploadForm:relationshipType"); //$NON-NLS-1$
				}
				
				if(UIRequest.getParameter("assetUploadForm:relatedAssetVersion") != null) { //$NON-NLS-1$
					assetVersion = (String)UIRequest.getParameter("assetUploadForm:relatedAssetVersion"); //$NON-NLS-1$
				}
				
				if (!UtilitiesCommon.isEmptyString(assetId) && !UtilitiesCommon.isEmptyString(assetVersion)) {	
					removeRelationship(assetId, assetVersion, relationshipType);
				}
			}
		}
	}
	
	/**
	 * Maps the empty-option sentinel to an empty type. Any other name goes through the lookup,
	 * which may return null for an unknown name; updateRelationships then falls back to the
	 * display name itself.
	 */
	private String getTypeFromDisplayName(String displayName) {
		String relationshipType = null;
		if(NO_RELATIONSHIP_TYPE.equals(displayName)) {
			relationshipType =  ""; //$NON-NLS-1$
		} else {
			relationshipType = getRelationshipLookup().getNameFromDisplayName(displayName);
		}
		return relationshipType;
	}
	
	/**
	 * Saves and validates first. A hidden URL naming another page navigates there. One naming this
	 * page returns "" so the page stays put. No hidden URL returns "next". The hidden URL is
	 * cleared on every path.
	 */
	public String doNextAction() {
		processPageChanges();
		
		String wizardPage = handler.getHiddenURL();
		if (wizardPage != null && wizardPage.length() > 0 && wizardPage.indexOf("AssetRelationship") == -1) { //$NON-NLS-1$
			handler.setHiddenURL(null);
			return handler.goToPage(wizardPage);
		}

		handler.setHiddenURL(null);
		if (wizardPage != null && wizardPage.length() > 0 && wizardPage.indexOf("AssetRelationship") != -1) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		return "next"; //$NON-NLS-1$
	}
	
	/**
	 * When types changed, it clears review options and lifecycle. It sets displayErrors before
	 * validating so that unset types are checked and failures are raised to error severity, then
	 * queues a summary message followed by each error.
	 */
	private void processPageChanges() {
		updateRelationships();
		
		if (handler.isPageChanges()) {
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
			handler.setPageChanges(false);
		}
		
		// Validate page for errors
		displayErrors = true;
		List errors = getRelationshipConstraintsErrors();
		if (!errors.isEmpty()) {
			// Add summary
			handler.getFacesContext().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("submit_wiz_associate_bean_12"), //$NON-NLS-1$
							null));

			// Add errors
			for (Iterator iter = errors.iterator(); iter.hasNext();) {
				handler.getFacesContext().addMessage(null,
						(FacesMessage) iter.next());
			}
			return;
		}		
	}

	public void doFinishAction() {
		processPageChanges();
	}

	/**
	 * Resolves each row's type from its display name, using the display name itself when the
	 * lookup has no match. The type is written only when it differs, and every write raises the
	 * page-change flag. Range children are forced to the parent's type.
	 */
	private void updateRelationships() {
		Iterator iter = getAllRelatedAssetTableEntries().iterator();
		while (iter.hasNext()) {
			RelatedAssetTableEntry entry = (RelatedAssetTableEntry) iter.next();
			String type = getTypeFromDisplayName(entry.getRelationshipDisplayName());
			if (type == null) {
				type = entry.getRelationshipDisplayName();
			}
			if (!entry.getRelatedAsset().getRelationshipType().equals(type)) {
				entry.getRelatedAsset().setRelationshipType(type);
				handler.setPageChanges(true);
			}
			if (entry.getRangeRelatedAssets() != null && entry.getRangeRelatedAssets().size() > 0) {
				Iterator<RelatedAssetTableEntry> iter2 = entry.getRangeRelatedAssets().iterator();
				while (iter2.hasNext()) {
					RelatedAssetTableEntry childEntry = iter2.next();
					if (!childEntry.getRelatedAsset().getRelationshipType().equals(type)) {
						childEntry.getRelatedAsset().setRelationshipType(type);
						handler.setPageChanges(true);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a list of errors for the page or an empty list if page is complete
	 * 
	 * @return List of errors for the page, as a FacesMessage objects
	 */
	public List getRelationshipConstraintsErrors() {
		// Adds at most one unset-type message, because the loop stops at the first row with an
		// empty type. Constraint failures from the validation manager are always listed, at info
		// severity until displayErrors is set.
		List errors = new ArrayList();
		
		// Check for Relationship type not set
		if (displayErrors) {
			Iterator iter = getAllRelatedAssetTableEntries().iterator();
			while (iter.hasNext()) {
				RelatedAssetTableEntry entry = (RelatedAssetTableEntry) iter.next();
				if (entry.getRelationshipType().equals("")) { //$NON-NLS-1$
					errors.add(new FacesMessage(FacesMessage.SEVERITY_ERROR,
							WebMessages.getString("submit_wiz_associate_bean_14"), null)); //$NON-NLS-1$
					break;
				}
			}
		}
		
		// Check for errors due to failed constraints
		RelationshipConstraintValidationError[] relationshipErrors = handler
				.getValidationManager().validateRelationshipConstraints();
		for (int i = 0; i < relationshipErrors.length; i++) {
			errors.add(new FacesMessage(
					displayErrors ? FacesMessage.SEVERITY_ERROR
							: FacesMessage.SEVERITY_INFO, relationshipErrors[i]
							.getErrorMessage(), null));
		}

		return errors;
	}

	public String doBackAction() {
		processPageChanges();
		return "back"; //$NON-NLS-1$
	}
	
	/**
	 * Counts info-level constraint messages too, so a page with any failed constraint is never
	 * complete.
	 */
	public boolean isCompleted() {
		return getRelationshipConstraintsErrors().isEmpty();
	}
	
	@Override
	public boolean isEnabled() {
		// Enabled in update mode, in submit-like-another mode, or when the submit info page itself
		// is enabled.
		return (handler.isUpdateMode() || handler.isSubmitLikeAnotherMode() || handler.getSubmitAssetInfo().isEnabled()); 
	}
	
	/**
	 * Adds the asset to the manifest builder and returns the new RelatedAsset, so the manifest and
	 * the table row refer to the same object.
	 */
	private RelatedAsset createRelatedAsset(String name, String assetId, String version, String relationshipName) {
		return handler.getManifestBuilder().addRelatedAsset(
				name, assetId, version, relationshipName);
	}
	
	private RelatedAsset createRelatedAsset(IAssetInformation te, String relationshipName) {
		return createRelatedAsset(te.getName(),
				te.getId(), te.getVersion(), relationshipName);
	}
	
	/**
	 * Needs non-empty sguid, sv and sname request values. The relationship type is the one the
	 * lookup gives for the "Depends on" display name. Review options and lifecycle are cleared
	 * directly here rather than through the page-change flag.
	 */
	public String addSuggestedRelationship() {
		String guid = (String) handler.getRequestParam().get("sguid"); //$NON-NLS-1$
		String version = (String) handler.getRequestParam().get("sv"); //$NON-NLS-1$
		String name = (String) handler.getRequestParam().get("sname"); //$NON-NLS-1$
		if (guid != null && guid.length() > 0 && version != null
				&& version.length() > 0 && name != null && name.length() > 0) {
			addRelatedAssetsToTable(new RelatedAssetTableEntry(createRelatedAsset(name, guid,
					version, getRelationshipLookup().getNameFromDisplayName(
							"Depends on")), getRelationshipLookup())); //$NON-NLS-1$
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
		}
		return null;
	}

	/**
	 * Adds each suggestion that isRelated does not find, raising the page-change flag for each.
	 * Afterwards the flag is consumed by clearing review options and lifecycle.
	 */
	public String addAllSuggestedRelationships() {
		for (Iterator iter = handler.getSubmitAssetFile().getXmlParser(null, null)
				.getSuggestedRelationshipList().iterator(); iter.hasNext();) {
			XmlParser.SuggestedRelationship suggestion = (XmlParser.SuggestedRelationship) iter
					.next();
			if (!isRelated(suggestion)) {
				addRelatedAssetsToTable(new RelatedAssetTableEntry(createRelatedAsset(
						suggestion.getAssetName(), suggestion
								.getAssetGuid(), suggestion.getAssetVersion(),
						getRelationshipLookup().getNameFromDisplayName(
								"Depends on")), getRelationshipLookup())); //$NON-NLS-1$
				handler.setPageChanges(true);
			}
		}
		if (handler.isPageChanges()) {
			handler.setPageChanges(false);
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
		}
		return null;
	}
	
	/**
	 * True when the suggestion names the asset being updated, matching both id and version.
	 */
	private boolean isSameAsset(XmlParser.SuggestedRelationship suggestion) {
		IAsset thisAsset = handler.getAssetForUpdate();
		if (thisAsset != null && thisAsset.getId().equals(suggestion.getAssetGuid()) && thisAsset.getVersion().equals(suggestion.getAssetVersion())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches on asset id only, so a suggestion counts as related when any version of it is
	 * already in the manifest.
	 */
	private boolean isRelated(XmlParser.SuggestedRelationship suggestion) {
		List related = handler.getManifestBuilder().getRelatedAssets();
		if (related != null) {
			for (int i = 0; i < related.size(); i++) {
				RelatedAsset rel = (RelatedAsset) related
						.get(i);

				if (rel.getAssetId().equals(suggestion.getAssetGuid())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Rebuilds the table from the manifest. Nulling the cache makes getConstraintsTableEntries
	 * create fresh constraint rows. A range asset whose relationship type and asset id match an
	 * earlier range row becomes that row's child. For example, range entries A 1.0 then A 1.1 with
	 * the same type give one row A 1.0 with child A 1.1.
	 */
	public void rehydrate() {
		constraintsTableEntries = null;  // Force a regeneration of the tables
		List<RelatedAssetTableEntry> relatedAssetEntries = new ArrayList<RelatedAssetTableEntry>();
		if (!handler.getManifestBuilder().getRelatedAssets().isEmpty()) {
			Iterator iter = handler.getManifestBuilder().getRelatedAssets().iterator();
			while (iter.hasNext()) {
				RelatedAsset relatedAsset = (RelatedAsset) iter.next();
				if (RelationshipRangeUtility.isRangeRelationship(relatedAsset)){
					// this is a range asset - verify if the shadow range- related asset is there
					RelatedAssetTableEntry entry = getRangeRelatedAssetEntry(relatedAssetEntries, relatedAsset);
					if (entry == null) {
						relatedAssetEntries.add(new RelatedAssetTableEntry(relatedAsset, getRelationshipLookup()));
					}
					else {
						entry.addRangeRelatedAssets(new RelatedAssetTableEntry(relatedAsset, getRelationshipLookup()));
					}
				}
				else {
					// regular non-shadow range related asset
					relatedAssetEntries.add(new RelatedAssetTableEntry(relatedAsset, getRelationshipLookup()));
				}
			}
		}
		addRelatedAssetsToTable(relatedAssetEntries);
	}

	/**
	 * Finds the first range row in the list that has the same relationship type and asset id,
	 * compared with stringsEqualOrEmpty. Version is ignored.
	 */
	private RelatedAssetTableEntry getRangeRelatedAssetEntry(
			List<RelatedAssetTableEntry> relatedAssetEntries,
			RelatedAsset relatedAsset) {
		Iterator<RelatedAssetTableEntry> iter = relatedAssetEntries
				.iterator();
		while (iter.hasNext()) {
			RelatedAssetTableEntry entry = (RelatedAssetTableEntry) iter.next();
			if (RelationshipRangeUtility.isRangeRelationship(entry.getRelatedAsset()) && UtilitiesCommon
					.stringsEqualOrEmpty(entry.getRelationshipType(), relatedAsset.getRelationshipType())
					&& UtilitiesCommon.stringsEqualOrEmpty(entry.getAssetId(), relatedAsset.getAssetId())) {
				return entry;
			} 
		}
		return null;
	}

	/**
	 * Each constraint row claims the rows whose relationship type equals its own and whose asset
	 * type name equals its required name; a constraint with no required type accepts any asset
	 * type. Claimed rows are removed from the caller's list, so the first matching constraint
	 * wins. Whatever is left is appended to the bottom of the table.
	 */
	private void addRelatedAssetsToTable(List <RelatedAssetTableEntry> relatedAssetEntries) {
		List<ITableEntry> constraintEntries = getConstraintsTableEntries();
		// Check for matching constraints
		Iterator<ITableEntry> iter = constraintEntries.iterator();
		while (iter.hasNext()) {
			ITableEntry entry = (ITableEntry) iter.next();
			if (entry instanceof ConstraintsTableEntry) {
				String relationship = entry.getRelationshipType();
				String assetType = entry.getAssetType();

				ConstraintsTableEntry cte = (ConstraintsTableEntry) entry;
				Iterator<RelatedAssetTableEntry> iter1 = relatedAssetEntries.iterator();
				while (iter1.hasNext()) {
					RelatedAssetTableEntry relatedAssetEntry = iter1.next();
					if ((UtilitiesCommon.isEmptyString(assetType) || relatedAssetEntry
							.getAssetType().equals(assetType))
							&& relatedAssetEntry.getRelationshipType()
									.equals(relationship)) {
						cte.addRelatedAssetTableEntry(relatedAssetEntry);
						iter1.remove();
					}
				}
			}
		}
		// Add the non-matched related assets to the bottom
		Iterator<RelatedAssetTableEntry> iter1 = relatedAssetEntries.iterator();
		while (iter1.hasNext()) {
			constraintEntries.add(iter1.next());
		}
	}
	
	public String getSearchText() {
		return searchText;
	}

	/**
	 * Only an actual change marks the results stale.
	 */
	public void setSearchText(String searchText) {
		if (!UtilitiesCommon.objectsEqual(this.searchText, searchText)) {
			this.searchText = searchText;
			searchResults = null;
		}
	}
	
	public String getNameSort() {
		return AssetManager.SORT_NAME;
	}
	
	public String getVersionSort() {
		return AssetManager.SORT_VERSION;
	}
	
	public String getTypeSort() {
		return AssetManager.SORT_TYPE;
	}
	
	/**
	 * Token meaning no sort column. search() neither toggles the direction nor sets a sort for it.
	 */
	public String getNoSort() {
		return "NO_SORT";
	}
	
	public String getSortText() {
		return sortText;
	}
	
	public List getSuggestedRelationshipMessages() {
		List list = new ArrayList();
		FacesMessage msg = new FacesMessage(WebMessages.getString("submit_wiz_associate_suggestion_msg")); //$NON-NLS-1$
		msg.setSeverity(FacesMessage.SEVERITY_INFO);
		list.add(msg);
		
		return list;
	}
	
	/**
	 * Drops suggestions already related or naming the asset being updated. The rest are sorted by
	 * name, then version, with plain String.compareTo, which is case-sensitive and lexicographic;
	 * "1.10" sorts before "1.9".
	 */
	public List<XmlParser.SuggestedRelationship> getSuggestedRelationships() {
		List<XmlParser.SuggestedRelationship> filteredRelationships = new ArrayList<XmlParser.SuggestedRelationship>();
		for (Iterator iter = handler.getSubmitAssetFile().getXmlParser(null, null)
				.getSuggestedRelationshipList().iterator(); iter.hasNext();) {
			XmlParser.SuggestedRelationship suggestion = (XmlParser.SuggestedRelationship) iter
					.next();
			if (!isRelated(suggestion) && !isSameAsset(suggestion)) {
				filteredRelationships.add(suggestion);
			}
		}
		
		Collections.sort(filteredRelationships, new Comparator() {
			public int compare(Object o1, Object o2) {
				XmlParser.SuggestedRelationship r1 = (XmlParser.SuggestedRelationship) o1;
				XmlParser.SuggestedRelationship r2 = (XmlParser.SuggestedRelationship) o2;
				int result = r1.getAssetName().compareTo(r2.getAssetName());
				if (result == 0) {
					result = r1.getAssetVersion().compareTo(r2.getAssetVersion());
				}
				return result;
			}
			
		});
		return filteredRelationships;
	}
	
	/**
	 * Rebuilds and re-sorts the whole suggestion list on each call.
	 */
	public int getSuggestedRelationshipCount() {
		return getSuggestedRelationships().size();
	}
	
	public void setSortText(String sortText) {
		if (!UtilitiesCommon.objectsEqual(this.sortText, sortText)) {
			this.sortText = sortText;
			searchResults = null;
		}
	}
	
	/**
	 * Returns one image path for descending order, another for ascending order, and a third when
	 * this column is not the active sort. The version and type getters below follow the same rule.
	 */
	public String getNameSortImage() {
        if (getNameSort().equals(getSortText())) {
            if ("desc".equals(sortDir)) {
                return RAMImageRegistry.getImagePath(10);
            }
            else {
                return RAMImageRegistry.getImagePath(9);
            }    
        }
        else {
            return RAMImageRegistry.getImagePath(11);
        } 
    }

	public String getVersionSortImage() {
		if (getVersionSort().equals(getSortText())) {
			if ("desc".equals(sortDir)) {
				return RAMImageRegistry.getImagePath(10);
			} else {
				return RAMImageRegistry.getImagePath(9);
			}
		} else {
			return RAMImageRegistry.getImagePath(11);
		}
	}

	public String getTypeSortImage() {
		if (getTypeSort().equals(getSortText())) {
			if ("desc".equals(sortDir)) {
				return RAMImageRegistry.getImagePath(10);
			} else {
				return RAMImageRegistry.getImagePath(9);
			}
		} else {
			return RAMImageRegistry.getImagePath(11);
		}
	}
	
	/**
	 * Copies any posted search parameters into bean state each time the list is read. A query runs
	 * only when searchText was posted; otherwise the cached list is returned, which may be null.
	 */
	public List getSearchResults() {
		if (UIRequest.getParameter("sortText") != null) { //$NON-NLS-1$
			setSortText((String) UIRequest.getParameter("sortText")); //$NON-NLS-1$
		}
		if (UIRequest.getParameter("relationshipType") != null) { //$NON-NLS-1$
			setRelationshipType((String) UIRequest.getParameter("relationshipType")); //$NON-NLS-1$
		}
		if (UIRequest.getParameter("relatedAssetType") != null) { //$NON-NLS-1$
			setRelatedAssetType((String) UIRequest.getParameter("relatedAssetType")); //$NON-NLS-1$
		}
		if (UIRequest.getParameter("relatedAssetID") != null) { //$NON-NLS-1$
			setRelatedAssetID((String) UIRequest.getParameter("relatedAssetID")); //$NON-NLS-1$
		}
		if (UIRequest.getParameter("relatedAssetVersion") != null) { //$NON-NLS-1$
			setRelatedAssetVersion((String) UIRequest.getParameter("relatedAssetVersion")); //$NON-NLS-1$
		}
		if (UIRequest.getParameter("actionType") != null) { //$NON-NLS-1$
			setActionType((String) UIRequest.getParameter("actionType")); //$NON-NLS-1$
		}
		
		if (UIRequest.getParameter("searchText") != null) { //$NON-NLS-1$
			setSearchText((String) UIRequest.getParameter("searchText")); //$NON-NLS-1$
			search();
		}
		
		return searchResults;
	}
	
	/**
	 * Runs only when the results are stale. Repeating the previous sort key, other than NO_SORT,
	 * flips the direction; any other key resets it to "asc". For example, two searches by name
	 * give "asc", then "desc". The query filters by type facet when one is chosen, includes shadow
	 * assets and caps results at 100. An invalid query posts an error and leaves the results null.
	 */
	public String search() {
			
		SearchResults results = SearchResults.EMPTY_RESULTS;
		if (searchResults == null) {
			if (lastSort != null && lastSort.equals(getSortText()) && !getSortText().equals(getNoSort())) {
				if (sortDir.equals("desc")) //$NON-NLS-1$
					sortDir = "asc"; //$NON-NLS-1$
				else
					sortDir = "desc"; //$NON-NLS-1$
			}
			else {
				sortDir = "asc"; //$NON-NLS-1$
			}
			lastSort = getSortText();
			try {
				List textQueries = new ArrayList();
				if (getSearchText() != null && getSearchText().trim().length() > 0)
					textQueries.add(searchText);

				QueryBuilder qb = new QueryBuilder(handler.getUser());
				BasicQuery query = new BasicQuery(searchText);
				qb.addQuery(query);
				if (!UtilitiesCommon.isEmptyString(getRelatedAssetType())) {
					List<FacetSelection> facetSelections = new ArrayList<FacetSelection>();
					facetSelections.add(new FacetSelection("fType", //$NON-NLS-1$
							FacetConverter.convertFacetValue(getRelatedAssetType())));
					qb.setFacetSelections(facetSelections);
				}
				if (getSortText() != null && !getSortText().equals(getNoSort())) {
					qb.setSort(getSortText());
					qb.setSortDirection(sortDir);
				}
				qb.setCalculateFacetMatches(false);
				qb.setSearchShadowAssets(true);
				qb.setMaxResults(100);
				results = AssetManager.getInstance().searchAssets(qb);
				searchResults = new ArrayList();
				for (int i = 0; i < results.getAssets().length; i++) {
					IAssetInformation asset = results.getAssets()[i];
					searchResults.add(new RelationshipResult(asset));
				}
				return null;

			} catch (InvalidQueryException e) {
				FacesMessage msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("submit_wiz_associate_bean_31")); //$NON-NLS-1$
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				handler.getFacesContext().addMessage(null, msg);
				results = SearchResults.EMPTY_RESULTS;
			}
		}
		return null;
	}
	
	/**
	 * Builds the lookup and sorts relation types by display name with a collator for the handler's
	 * locale. Each type is replaced in place by a SelectItem whose value and label are both the
	 * display name, and the empty-option sentinel is placed first.
	 */
	public List getRelationshipTypes() {
		if (relationshipTypes == null) {
			relLookup = AssetRelationshipManager.getInstance()
					.getLookupTables();
			relationshipTypes = new ArrayList(relLookup
					.getAssetRelationsCollection());
			Collections.sort(relationshipTypes, new Comparator() {
				Collator nlsCollator = Collator.getInstance(handler.getLocale());

				public int compare(Object o1, Object o2) {
					AssetRelationType at1 = (AssetRelationType) o1;
					AssetRelationType at2 = (AssetRelationType) o2;
					return nlsCollator.compare(at1.getDisplayName(), at2
							.getDisplayName());
				}
			});
			for (ListIterator iter = relationshipTypes.listIterator(); iter
					.hasNext();) {
				AssetRelationType relType = (AssetRelationType) iter.next();
				iter.set(new SelectItem(relType.getDisplayName(), relType
						.getDisplayName()));
			}
			
			// Add in the NoRelationshipType option at the top
			relationshipTypes.add(0,new SelectItem(
					NO_RELATIONSHIP_TYPE, NO_RELATIONSHIP_TYPE_DISPLAY)); 
		}
		return relationshipTypes;
	}
	
	/**
	 * Uses the bean's chosen relationship for every selected result, with empty mapped to "". A
	 * result is skipped when a row already has the same id, version and relationship. When the
	 * relationship is empty it is always added. Any addition clears review options and lifecycle
	 * once, after the loop.
	 */
	public String createRelationships() {
		List search_results = getSearchResults();
		if (search_results != null) {
			Iterator iter = getSearchResults().iterator();
			while (iter.hasNext()) {
				RelationshipResult result = (RelationshipResult) iter
						.next();

				if (result.isSelected()) {
					String relationshipName = getRelationshipType();
					if (UtilitiesCommon.isEmptyString(relationshipName)) {
						relationshipName = NO_RELATIONSHIP_TYPE_DISPLAY;
					}
					
					boolean exists = false;
					Iterator iterator = getAllRelatedAssetTableEntries().iterator();
					while (iterator.hasNext()) {
						RelatedAsset ra = ((RelatedAssetTableEntry) iterator.next()).getRelatedAsset();
						if (UtilitiesCommon.objectsEqual(ra.getAssetId(), result.getId()) &&
								UtilitiesCommon.objectsEqual(ra.getAssetVersion(), result.getVersion()) &&
								UtilitiesCommon.objectsEqual(ra.getRelationshipType(), relationshipName)) {
							exists = true;
							break;
						}
					}

					if (!exists || UtilitiesCommon.isEmptyString(relationshipName)) {
						addRelatedAssetsToTable(new RelatedAssetTableEntry(createRelatedAsset(result
								.getName(), result.getId(), result.getVersion(),
								relationshipName), getRelationshipLookup()));
						handler.setPageChanges(true);
					}
				}
			}
			if (handler.isPageChanges()) {
				handler.setPageChanges(false);
				handler.setReviewOptions(null);
				handler.setLifecycle(null);
			}
		}
		return null;
	}
	
	/**
	 * Wraps one row in a list for the list-based matcher.
	 */
	private void addRelatedAssetsToTable(RelatedAssetTableEntry relatedAssetTableEntry) {
		List<RelatedAssetTableEntry> list = new ArrayList<RelatedAssetTableEntry>();
		list.add(relatedAssetTableEntry);
		addRelatedAssetsToTable(list);
	}

	/**
	 * Skips the asset when any row already has this id and version, whatever its relationship. A
	 * new row starts with an empty relationship type. If the asset is not found, the table is left
	 * unchanged.
	 */
	public String createRelationship(IUser user, String guid, String version) {
		boolean exists = false;
		Iterator iterator = getAllRelatedAssetTableEntries().iterator();
		while (iterator.hasNext()) {
			RelatedAsset ra = ((RelatedAssetTableEntry) iterator.next()).getRelatedAsset();
			if (UtilitiesCommon.objectsEqual(ra.getAssetId(), guid) &&
					UtilitiesCommon.objectsEqual(ra.getAssetVersion(), version)) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			try {
				addRelatedAssetsToTable(new RelatedAssetTableEntry(createRelatedAsset(AssetManager.getInstance()
						.getAssetInformation(user, guid, version, false), ""), getRelationshipLookup())); //$NON-NLS-1$
				handler.setPageChanges(true);
			} catch (IRepositoryAccess.AssetNotFoundException e) {
			}
		}
		return null;
	}

	public String createRelationship(IUser user, IAssetInformation assetInfo) {
		return createRelationship(user, assetInfo.getId(), assetInfo.getVersion());
	}

	/**
	 * Snapshot of one search hit plus the checkbox state that createRelationships reads.
	 */
	public static class RelationshipResult {

		private boolean selected;
		private String id;
		private String name;
		private String version;
		private String typeStr;
		private boolean submission;

		public RelationshipResult(IAssetInformation asset) {
			this.id = asset.getId();
			this.name = asset.getName();
			this.version = asset.getVersion();
			this.typeStr = asset.getTypeStr();
			this.submission = asset.isSubmissionAsset();
		}

		public boolean isSubmission() {
			return submission;
		}

		public void setSubmission(boolean submission) {
			this.submission = submission;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getTypeStr() {
			return typeStr;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public String getResourceURI() {
			return "/oslc/assets/" + JAXButil.urlEncode(getId()) + "/" + JAXButil.urlEncode(getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	/**
	 * Iterates over a flattened copy, so iter.remove only affects that copy. The page table itself
	 * is rebuilt by rehydrate after each selected row's children and asset leave the manifest. The
	 * search is rerun only if its results are stale.
	 */
	public void removeRelatedAssets() {
		ManifestBuilder bldr = handler.getManifestBuilder();
		Iterator iter = getAllRelatedAssetTableEntries().iterator();
		while (iter.hasNext()) {
			RelatedAssetTableEntry tableEntry = (RelatedAssetTableEntry) iter.next();
			if (tableEntry.isSelected()) {
				tableEntry.removeChildren();
				bldr.removeRelatedAsset(tableEntry.getRelatedAsset());
				iter.remove();
				rehydrate();
			}
		}	
		handler.setReviewOptions(null);
		handler.setLifecycle(null);
		
		search();
	}
	
	/**
	 * Header text naming the current asset type.
	 */
	public String getConstraintsHeader() {
		return MessageFormat.format(WebMessages
				.getString("submit_wiz_associate_bean_33"), handler //$NON-NLS-1$
				.getSubmitAssetInfo().getAssetType().getName());
	}
	
	/**
	 * With the dummy asset type, a new empty list is returned each call and is not stored.
	 * Otherwise the table is rebuilt when missing or when the asset type object changed. Only the
	 * first RelationshipGrouping supplies constraints and the only-these flag.
	 */
	public List<ITableEntry> getConstraintsTableEntries() {
		AssetType assetType = handler.getSubmitAssetInfo().getAssetType();
		if (assetType == handler.getDummyAssetType()) {
			return new ArrayList<ITableEntry>();
		} else if ((constraintsTableEntries == null)
				|| hasAssetTypeChanged(assetType)) {
			constraintsTableEntries = new ArrayList<ITableEntry>();
			currentAssetType = assetType;
			isOnlyTheseRelationships = false;
			List groupings = handler.getSubmitAssetInfo().getAssetTypeGroupings();
			for (Iterator iter = groupings.iterator(); iter.hasNext();) {
				ConstraintGrouping cg = (ConstraintGrouping) iter.next();
				if (cg instanceof RelationshipGrouping) {
					isOnlyTheseRelationships = ((RelationshipGrouping)cg).isOnlyThese();
					List relationshipConstraints = ((RelationshipGrouping) cg)
							.getConstraints();
					for (Iterator iterator = relationshipConstraints.iterator(); iterator.hasNext();) {
						addConstraint(constraintsTableEntries, (RelationshipConstraint) iterator.next());
					}
					break;
				}
			}
		}
		return constraintsTableEntries;
	}
	
	/**
	 * Merges the constraint into the row with the same relationship and required type URI, or
	 * starts a new row. For example, SAME_OR_MORE 1 and SAME_OR_LESS 3 on one pair share a single
	 * row shown as "(1..3)".
	 */
	private void addConstraint(List<ITableEntry> tableEntries, RelationshipConstraint constraint) {
		boolean added = false;
		Iterator<ITableEntry> iter = tableEntries.iterator();
		while (iter.hasNext()) {
			ITableEntry entry = (ITableEntry) iter.next();
			if (entry instanceof ConstraintsTableEntry) {
				ConstraintsTableEntry constraintsEntry = (ConstraintsTableEntry) entry;
				if (UtilitiesCommon.stringsEqualOrEmpty(constraintsEntry.getRelationshipType(), constraint.getRelationship()) &&
						UtilitiesCommon.stringsEqualOrEmpty(constraintsEntry.getAssetTypeUri(), constraint.getRequiredAssetType())) {
					constraintsEntry.addConstraint(constraint);
					added = true;
					break;
				}
			}
		}
		if (!added) {
			tableEntries.add(new ConstraintsTableEntry(constraint, getRelationshipLookup()));
		}
	}
	
	/**
	 * Identity comparison. A null currentAssetType, as before the first build, counts as
	 * unchanged.
	 */
	private boolean hasAssetTypeChanged(AssetType assetType) {
		if ((currentAssetType != null) && (assetType != currentAssetType))
			return true;
		return false;
	}
	
	/**
	 * relLookup is filled as a side effect of building the drop-down list.
	 */
	private AssetRelationshipManager.AssetRelationTypesLookup getRelationshipLookup() {
		if (relLookup == null) {
			getRelationshipTypes();
		}
		return relLookup;
	}
	
	public boolean isDisplayErrors() {
		return displayErrors;
	}

	public void setDisplayErrors(boolean displayErrors) {
		this.displayErrors = displayErrors;
	}
	
	
	/**
	 * Marker cached for URIs that failed to resolve, so they are not looked up again.
	 * getAssetTypeFromUri turns it back into null.
	 */
	private static final AssetType NO_FOUND_TYPE = SDOFactory.eINSTANCE .createAssetType();

	/**
	 * Resolves the URI through the classification schema of the manifest's resource set. It caches
	 * both hits and misses.
	 */
	private AssetType getAssetTypeFromUri(String typeURI) {
		if (repTypes == null)
			repTypes = new HashMap();
		AssetType t = (AssetType) repTypes.get(typeURI);
		if (t == null) {
			try {
				repTypes.put(typeURI, t = AssetTypeManager.getInstance()
						.getAssetType(
								Utilities.getClassificationSchemaURIString(typeURI, handler.getManifestBuilder().getManifestResourceSet())));
			} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
				repTypes.put(typeURI, t = NO_FOUND_TYPE);
			}
		}
		return (t == NO_FOUND_TYPE) ? null : t;
	}

	/**
	 * Clears the hidden URL first so doNextAction does not navigate elsewhere. Its result is
	 * ignored in favour of the confirm page.
	 */
	public String goToAssetConfirmPage( ) {
		handler.setHiddenURL(null);
		doNextAction();
		return handler.goToAssetConfirmPage();		
	}
	
	/**
	 * Constraint rows contribute their matched rows with range children. Unmatched rows are added
	 * alone, without their children.
	 */
	public List<RelatedAssetTableEntry> getAllRelatedAssetTableEntries() {
		List<RelatedAssetTableEntry> relatedAssetTableEntries = new ArrayList<RelatedAssetTableEntry>();

		List<ITableEntry> entries = getConstraintsTableEntries();
		Iterator<ITableEntry> iter = entries.iterator();
		while (iter.hasNext()) {
			ITableEntry entry = iter.next();
			
			if (entry instanceof ConstraintsTableEntry) {
				Iterator<RelatedAssetTableEntry> raEntryIterator = entry.getRelatedAssetTableEntries().iterator();
				while (raEntryIterator.hasNext()) {
					relatedAssetTableEntries.add(raEntryIterator.next());
				}
			}
			else {
				relatedAssetTableEntries.add((RelatedAssetTableEntry) entry);
			}
		}
		
		return relatedAssetTableEntries;
	}
	
	/**
	 * Needs equal id and version. The relationship may match either the row's current type or the
	 * type of its previous display name, so a request built before a drop-down change still finds
	 * the row.
	 */
	public RelatedAssetTableEntry getMatchingEntry(String assetId, String assetVersion, String relationshipType) {
		List<RelatedAssetTableEntry> entries = getAllRelatedAssetTableEntries();
		Iterator<RelatedAssetTableEntry> iter = entries.iterator();
		while (iter.hasNext()) {
			RelatedAssetTableEntry entry = iter.next();
			if (entry.getAssetId().equals(assetId)
					&& entry.getAssetVersion().equals(assetVersion)
					&& (UtilitiesCommon.stringsEqualOrEmpty(getTypeFromDisplayName(entry.getOldDisplayName()), relationshipType) || entry.getRelationshipType().equals(relationshipType))) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Reads the target and bounds from the form fields. A non-empty range keeps the versions of
	 * the asset that fall in it. If multiplicity is not "Highest", the first match updates the row
	 * and each other match becomes a child with the same range. "Highest" keeps only the first
	 * match and drops children. No versions or no match posts an error. A blank range clears
	 * children and range. Any throwable is logged.
	 */
	public void doEditRange() {
		String raId = getRelatedAssetID();
		String raVersion = getRelatedAssetVersion();
		String relationshipType = getRelationshipType();

		RelationshipRange range = getRange();

		try {
			RelatedAssetTableEntry entry = getMatchingEntry(raId, raVersion, relationshipType);
			if (entry != null) {
				if (!isEmptyRange()) {
					// set the lowest / highest range
					boolean error = false;
					AbstractSearchAsset[] assetInformations = AssetManager.getInstance().getAssetVersions(entry.getAssetId(), handler.getUser());
					if (assetInformations != null  && assetInformations.length > 0) {
						List matchingAssets = getMatchingVersions(assetInformations, range);
						if (matchingAssets.size() > 0) {
							if (!"Highest".equals(getMultiplicity())) {
								entry.removeChildren();
								for (int x = 0; x < matchingAssets.size(); x++) {
									AbstractSearchAsset assetInformation  = (AbstractSearchAsset)matchingAssets.get(x);
									if (x == 0) {
										entry.setAssetVersion(assetInformation.getVersion());
										entry.setName(assetInformation.getName());
										entry.setRange(range);
									} else {
										RelatedAsset ra = createRelatedAsset(assetInformation, entry.getRelationshipType());
										RelatedAssetTableEntry newEntry = new RelatedAssetTableEntry(ra, getRelationshipLookup());
										newEntry.setRange(range);
										entry.addRangeRelatedAssets(newEntry);
									}
								}
							}
							else {
								AbstractSearchAsset assetInformation  = (AbstractSearchAsset)matchingAssets.get(0);
								entry.setAssetVersion(assetInformation.getVersion());
								entry.setName(assetInformation.getName());
								entry.setRange(range);
								entry.removeChildren();
							}
						} else {
							error = true;
						}
					} else {
						error = true;
					}
					if (error) {
						FacesMessage msg = new FacesMessage();
						String returnVal = WebMessages.getString("SubmitAssetRelationship.9");
						msg.setSummary(returnVal);
						msg.setSeverity(FacesMessage.SEVERITY_ERROR);
						handler.getFacesContext().addMessage("uploadAsset:assetUploadForm:validateRange", msg);
						logger.error(returnVal, null);
					}
				} else {
					// clear the range and set the range to null
					entry.removeChildren();
					entry.setRange(null);
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
	}
	
	/**
	 * Assembles a range from the edit-form fields, including blank ones.
	 */
	private RelationshipRange getRange() {
		RelationshipRange range = new RelationshipRange();
		range.setType(getMultiplicity());
		range.setHighestVersion(getMaximumVersionText());
		range.setLowestVersion(getMinimumVersionText());
		range.setHighestVersionType(getMaxVersionType());
		range.setLowestVersionType(getMinimumVersionType());
		return range;
	}
	
	/**
	 * Empty only when both bounds are null or whitespace.
	 */
	private boolean isEmptyRange() {
		if (isEmpty(getMinimumVersionText()) && isEmpty(getMaximumVersionText())) {
			return true;
		}
		return false;
	}
	
	private boolean isEmpty(String string) {
		if (string == null || string.trim().length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the versions that fall inside the range, in their original order.
	 */
	private List getMatchingVersions(AbstractSearchAsset[] assetInformations, RelationshipRange range) {
		List list = new ArrayList();
		for (int x = 0; x < assetInformations.length; x++) {
			if (RelationshipRangeUtility.isVersionInRange(range, assetInformations[x].getVersion())) {
				list.add(assetInformations[x]);
			}
		}
		return list;
	}
	
	/**
	 * Option values match the type strings that the row getters test when building labels.
	 */
	private SelectItem[] minRangeTypes = {
			new SelectItem("GREATER_THAN_OR_EQUAL_TO", WebMessages.getString("SubmitAssetRelationship.10")),  //$NON-NLS-1$
			new SelectItem("GREATER_THAN", WebMessages.getString("SubmitAssetRelationship.11"))  //$NON-NLS-1$
	};

	private SelectItem[] maxRangeTypes = {
			new SelectItem("LESS_THAN_OR_EQUAL_TO", WebMessages.getString("SubmitAssetRelationship.10")),  //$NON-NLS-1$
			new SelectItem("LESS_THAN", WebMessages.getString("SubmitAssetRelationship.13"))  //$NON-NLS-1$
	};
	
	/**
	 * Form-bound state for range editing and for the request-driven add, replace and remove
	 * commands.
	 */
	private String maxVersionType;
    private String maximumVersionText;
    private String minimumVersionType;
    private String minimumVersionText;
    private String relatedAssetID;
    private String relatedAssetVersion;
	private String multiplicity;
	private String actionType;
	
	/**
	 * Set from the first relationship grouping whenever the constraint table is rebuilt.
	 */
	private boolean isOnlyTheseRelationships = false;

	public String getMaxVersionType() {
		return this.maxVersionType;
	}
	
	public void setMaxVersionType(String maxVersionType) {
		this.maxVersionType = maxVersionType;
	}
	
	public String getMaximumVersionText() {
		return this.maximumVersionText;
	}
	
	public void setMaximumVersionText(String maximumVersionText) {
		this.maximumVersionText = maximumVersionText;
	}
	
	public String getMinimumVersionType() {
		return this.minimumVersionType;
	}
	
	public void setMinimumVersionType(String minimumVersionType) {
		this.minimumVersionType = minimumVersionType;
	}
	
	public String getMinimumVersionText() {
		return this.minimumVersionText;
	}
	
	public void setMinimumVersionText(String minimumVersionText) {
		this.minimumVersionText = minimumVersionText;
	}
	
	public String getRelatedAssetID() {
		return this.relatedAssetID;
	}
	
	public void setRelatedAssetID(String relatedAssetID) {
		this.relatedAssetID = relatedAssetID;
	}
	
	public String getRelatedAssetVersion() {
		return this.relatedAssetVersion;
	}
	
	public void setRelatedAssetVersion(String relatedAssetVersion) {
		this.relatedAssetVersion = relatedAssetVersion;
	}
	
	/**
	 * Defaults to "Highest", the same default the row getter uses.
	 */
	public String getMultiplicity() {
		if (multiplicity == null) {
			multiplicity = "Highest"; //$NON-NLS-1$
		}
		return multiplicity;
	}
	
	public void setMultiplicity(String multiplicity) {
		this.multiplicity = multiplicity;
	}
	
	public SelectItem[] getMinRangeTypes() {
		return minRangeTypes;
	}
	
	public SelectItem[] getMaxRangeTypes() {
		return maxRangeTypes;
	}
	
	/**
	 * Takes raid, raver and raType from the request. Each range child loses its range and child
	 * flag and is re-added as an independent row, either matched to a constraint or appended. Its
	 * asset stays in the manifest. The parent's range is then cleared.
	 */
	public String doClearRange() {
		String assetId = (String)UIRequest.getParameter("raid"); 
		String assetVersion = (String)UIRequest.getParameter("raver"); 
		String rType = (String)UIRequest.getParameter("raType"); 
		
		RelatedAssetTableEntry entry = getMatchingEntry(assetId, assetVersion, rType);
		if (entry != null) {
			Iterator iter2 = entry.getRangeRelatedAssets().iterator();
			while (iter2.hasNext()) {
				RelatedAssetTableEntry entry2 = (RelatedAssetTableEntry)iter2.next();
				entry2.setRange(null);
				entry2.childRangeAsset = false;
				addRelatedAssetsToTable(entry2);
				iter2.remove();
			}
			entry.setRange(null);
		}
		
		return null;
	}

	public String getRelatedAssetType() {
		return relatedAssetType;
	}

	public void setRelatedAssetType(String relatedAssetType) {
		this.relatedAssetType = relatedAssetType;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}
	
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}
			
	/**
	 * Common view over constraint rows and related-asset rows, so one data table can render both
	 * kinds.
	 */
	public static interface ITableEntry {
		boolean isRequired();
		public List<RelatedAssetTableEntry> getRelatedAssetTableEntries();
		public boolean isReverseRangeRelationship();
		public String getDisplayName();
		public String getRelationshipType();
		public String getRelationshipDisplayName();
		public String getAssetType();
		public boolean isShowAddLink();
		public boolean isConstraintEntry();
		public List getRelationshipTypes();
		public String getAddLinkText();
		public String getDisplayConstraint();
	}

	public boolean isOnlyTheseRelationships() {
		return isOnlyTheseRelationships;
	}
}
