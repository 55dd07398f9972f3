package com.ibm.ram.repository.util;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.repository.sdo.ResourceGroup;

/**
 * Copies the repository's data objects into the plain objects of common.data.
 */
public class DataUtilities {

	/**
	 * @return the community's number, name and description, or null for null
	 */
	public static CommunityInformation copy(ResourceGroup group) {
		// Null in, null out.
		if (group == null) {
			return null;
		}
		CommunityInformation copy = new CommunityInformation();
		// Only the id, name and description are copied.
		copy.setId(group.getId());
		copy.setName(group.getName());
		copy.setDescription(group.getDescription());
		return copy;
	}
}
