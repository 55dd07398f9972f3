package com.ibm.ram.problems.cq;

/**
 * Thrown when this server does not find the ClearQuest client's native libraries, which it needs
 * to reach ClearQuest.
 */
public class CQDLLsNotFoundException extends CQInstallException {

	private static final long serialVersionUID = 1L;

	public CQDLLsNotFoundException(String message, String detailedHelp) {
		// The help text stays apart from the message and is read through getDetailedHelp.
		super(message, detailedHelp);
	}
}
