package com.ibm.ram.repository.core;

import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The types of relationship an asset may have with other assets.
 */
public class AssetRelationshipManager {

	/**
	 * Looks up the relationship types by name.
	 */
	public static class AssetRelationTypesLookup {

		/**
		 * The repository defines no relationship types of its own (with display names), so a
		 * relationship is shown by the name the manifest gives it.
		 * 
		 * @param name the relationship type's name, as the manifest gives it
		 * @return the name to show for it
		 */
		public String getDisplayNameFromName(String name) {
			// Display names are the names themselves.
			return name;
		}

		/**
		 * @param displayName the name shown for a relationship type
		 * @return the name of the relationship type shown so, or null if there is none
		 */
		public String getNameFromDisplayName(String displayName) {
			// Returns the name only if a type with it exists, since display names equal names.
			return getInstance().findAssetRelationType(displayName) == null ? null : displayName;
		}

		/**
		 * @return both ends of every relationship type
		 */
		public Collection<AssetRelationType> getAssetRelationsCollection() {
			return getInstance().getAssetRelationshipTypes();
		}
	}

	/**
	 * The names of the relationships every asset may have, which no library brings.
	 */
	public static final Collection<String> STANDARD_RELATIONSHIPS = Collections.unmodifiableList(Arrays.asList(
			"dependency", "aggregation")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Made eagerly, so the standard types are present from the first call.
	 */
	private static final AssetRelationshipManager instance = new AssetRelationshipManager();

	/**
	 * The ends of the relationship types, by name: the standard ones and those the loaded libraries
	 * brought.
	 */
	private final Map<String, AssetRelationType> relationTypes = new LinkedHashMap<String, AssetRelationType>();

	private final AssetRelationTypesLookup lookupTables = new AssetRelationTypesLookup();

	private AssetRelationshipManager() {
		for (String name : STANDARD_RELATIONSHIPS) {
			// Standard types have no reverse end.
			relationTypes.put(name, new AssetRelationType(name, true));
		}
	}

	public static AssetRelationshipManager getInstance() {
		return instance;
	}

	public AssetRelationTypesLookup getLookupTables() {
		return lookupTables;
	}

	/**
	 * @return both ends of every relationship type
	 */
	public synchronized List<AssetRelationType> getAssetRelationshipTypes() {
		// A copy, so callers can iterate while libraries load or unload.
		return new ArrayList<AssetRelationType>(relationTypes.values());
	}

	/**
	 * @return the end with the name, or null
	 */
	synchronized AssetRelationType findAssetRelationType(String name) {
		return relationTypes.get(name);
	}

	/**
	 * Adds a relationship type a library brings, as its two ends, unless an end with the name is
	 * defined already.
	 * 
	 * @param reverseName the name of the other end, or null if it has none
	 */
	synchronized void loadAssetRelationType(String name, String reverseName) {
		// The first definition of a name wins: a later one with the same name changes nothing, not
		// even the reverse.
		if (!relationTypes.containsKey(name)) {
			AssetRelationType end = new AssetRelationType(name, true);
			relationTypes.put(name, end);
			// If the reverse name is taken, the new end stays unpaired. For example, loading
			// ("uses", "usedBy") and then ("needs", "usedBy") leaves "needs" with no reverse.
			if (reverseName != null && !relationTypes.containsKey(reverseName)) {
				AssetRelationType reverse = new AssetRelationType(reverseName, false);
				AssetRelationType.pair(end, reverse);
				relationTypes.put(reverseName, reverse);
			}
		}
	}

	/**
	 * Adds a relationship type the administrator makes, as a library's is added (see
	 * {@link #loadAssetRelationType(String, String)}).
	 * 
	 * @return the end with the name
	 */
	public synchronized AssetRelationType putAssetRelationType(String name, String reverseName, IUser user) {
		// Checked before anything changes.
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		loadAssetRelationType(name, reverseName);
		// If the name was taken, this is the existing end, whose reverse may differ from the one
		// asked for.
		return relationTypes.get(name);
	}

	/**
	 * Removes a relationship type, both its ends, that no loaded library holds any more. A standard
	 * relationship stays.
	 */
	synchronized void unloadAssetRelationType(String name) {
		AssetRelationType end = relationTypes.get(name);
		// Standard names are never removed.
		if (end != null && !STANDARD_RELATIONSHIPS.contains(name)) {
			relationTypes.remove(name);
			// Naming either end of a pair removes both.
			if (end.getReverse() != null) {
				relationTypes.remove(end.getReverseName());
			}
		}
	}
}
