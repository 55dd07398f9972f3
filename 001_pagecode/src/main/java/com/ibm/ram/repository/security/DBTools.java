package com.ibm.ram.repository.security;

import com.ibm.fsearch.index.IndexBuildInProgressException;
import com.ibm.fsearch.index.IndexBuilderException;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.sdo.Entitlement;

import org.apache.log4j.Logger;

/**
 * The administrator's maintenance of what the repository stores.
 */
public class DBTools {

	private static final Logger LOGGER = Logger.getLogger(DBTools.class);

	private static boolean building;

	/**
	 * Builds the search index over all stored assets. Search makes its index from the stored assets
	 * for each query and keeps none, so this checks that every stored asset can be indexed.
	 * 
	 * @param user the administrator
	 * @throws IndexBuildInProgressException if a build is running
	 * @throws IndexBuilderException if the stored assets cannot be indexed
	 */
	public static void buildIndex(IUser user) throws IndexBuilderException {
		// The entitlement is checked before the flag is set, so a refused user never blocks a
		// build.
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		// The flag is set under the class lock and cleared in finally, so a failed build never
		// leaves later ones refused.
		synchronized (DBTools.class) {
			if (building) {
				throw new IndexBuildInProgressException("The search index is being built"); //$NON-NLS-1$
			}
			building = true;
		}
		try {
			// Any RuntimeException from reading the words is logged and turned into an
			// IndexBuilderException.
			int words = AssetManager.getInstance().getIndexedWords().size();
			LOGGER.info("User " + user.getUid() + " built the search index: " + words + " words"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (RuntimeException e) {
			LOGGER.error("The search index cannot be built", e); //$NON-NLS-1$
			throw new IndexBuilderException(e.toString());
		} finally {
			synchronized (DBTools.class) {
				building = false;
			}
		}
	}
}
