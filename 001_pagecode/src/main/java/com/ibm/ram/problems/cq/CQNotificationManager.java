package com.ibm.ram.problems.cq;

import org.apache.log4j.Logger;

/**
 * What the repository keeps of ClearQuest's records. The ClearQuest client reads the server each time
 * it is asked (see {@link CQAdminService}) and keeps nothing of it.
 */
public class CQNotificationManager {

	private static final Logger LOGGER = Logger.getLogger(CQNotificationManager.class);

	public static final CQNotificationManager SOLE_INSTANCE = new CQNotificationManager();

	/**
	 * Takes anew what is kept of ClearQuest's records: nothing is kept, so there is nothing to take.
	 */
	public void synchClearQuestEntities() {
		// This only logs. The ClearQuest records are read from the server on each request, so
		// calling it any time changes no state.
		LOGGER.info("The ClearQuest records were synchronized: none is kept"); //$NON-NLS-1$
	}
}
