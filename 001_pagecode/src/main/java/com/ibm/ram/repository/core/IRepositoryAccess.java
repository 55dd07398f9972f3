package com.ibm.ram.repository.core;

import com.ibm.ram.repository.core.sdo.RAMSchemaAccess;

/**
 * Access to the repository's data. There is one implementation, which holds the repository in memory;
 * {@link #FACTORY} hands it out.
 */
public interface IRepositoryAccess {

	/**
	 * Hands out the repository access.
	 */
	public static class Factory {

		private RAMSchemaAccess instance;

		Factory() {
		}

		/**
		 * @return the repository access, made on the first call.
		 */
		public synchronized IRepositoryAccess getInstance() {
			if (instance == null) {
				instance = new RAMSchemaAccess();
			}
			return instance;
		}
	}

	/**
	 * The factory of the repository access.
	 */
	public static final Factory FACTORY = new Factory();

	/**
	 * Thrown when the repository cannot be reached.
	 */
	public static class RepositoryDown extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public RepositoryDown(String message) {
			super(message);
		}
	}
}
