package pagecode.assetDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The assets an asset is related to by one type of relationship, as the general details show them.
 */
public class RelationshipTableEntry {

	private final String relationshipName;

	/**
	 * Rows stay in the order added. The list itself is handed out, so sorting it in place changes
	 * the order shown.
	 */
	private final List<RelatedAssetTableEntry> relatedAssetEntries = new ArrayList<RelatedAssetTableEntry>();

	/**
	 * @param relationshipName the name shown for the relationship type
	 */
	public RelationshipTableEntry(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	/**
	 * Each call adds a row, with no check for duplicates or null.
	 */
	public void addRelatedAssetTableEntry(RelatedAssetTableEntry entry) {
		relatedAssetEntries.add(entry);
	}

	/**
	 * @return the related assets; changes to the list (such as sorting) change them
	 */
	public List<RelatedAssetTableEntry> getRelatedAssetEntries() {
		return relatedAssetEntries;
	}
}
