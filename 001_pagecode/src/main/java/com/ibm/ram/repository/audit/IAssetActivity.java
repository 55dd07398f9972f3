package com.ibm.ram.repository.audit;

import java.sql.Timestamp;

/**
 * Something that happened to an asset, as the activity audit shows it.
 */
public interface IAssetActivity {

	/**
	 * @return when it happened
	 */
	Timestamp getTimestamp();
}
