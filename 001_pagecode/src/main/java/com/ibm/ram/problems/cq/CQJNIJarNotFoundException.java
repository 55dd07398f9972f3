package com.ibm.ram.problems.cq;

/**
 * Thrown when this server does not find the ClearQuest JNI jar (the ClearQuest client's Java
 * classes), which it needs to reach ClearQuest.
 */
public class CQJNIJarNotFoundException extends CQInstallException {

	private static final long serialVersionUID = 1L;

	public CQJNIJarNotFoundException(String message, String detailedHelp) {
		// The help text stays apart from the message and is read through getDetailedHelp.
		super(message, detailedHelp);
	}
}
