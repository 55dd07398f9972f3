package com.ibm.ram.repository.sdo;

/**
 * A group of the repository, whose members are entitled to act in it.
 */
public interface ResourceGroup {

	/**
	 * @return the name of the group.
	 */
	String getName();
}
