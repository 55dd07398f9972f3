package com.ibm.ram.repository.core.sdo;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;

import org.apache.log4j.Logger;

/**
 * The repository access: the repository is held in memory, and starts empty each time the server
 * starts.
 */
public class RAMSchemaAccess implements IRepositoryAccess {

	private static final Logger LOGGER = Logger.getLogger(RAMSchemaAccess.class);

	/**
	 * Use {@link IRepositoryAccess#FACTORY}.
	 */
	public RAMSchemaAccess() {
	}

	/**
	 * Cleans up, at server start, what an earlier run left unfinished. The repository is held in
	 * memory and starts empty, so no earlier run has left anything in it.
	 * 
	 * @param user the user to clean up as; null for the server itself
	 */
	public void startupCleanup(IUser user) {
		LOGGER.debug("Repository start-up clean-up: the repository starts empty, nothing to clean"); //$NON-NLS-1$
	}
}
