package com.ibm.ram.repository.web.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the tasks of the session.
 */
public class TaskUtilities {

	/**
	 * @param tasks the tasks, or null
	 * @param taskClass the kind of task to remove
	 * @return the tasks that are not of the kind, in their order; null for null
	 */
	public static ITask[] removeTask(ITask[] tasks, Class taskClass) {
		if (tasks == null) {
			return null;
		}
		List<ITask> kept = new ArrayList<ITask>();
		for (ITask task : tasks) {
			// isInstance matches subclasses of the kind too, and never matches null, so null
			// entries are kept.
			if (!taskClass.isInstance(task)) {
				kept.add(task);
			}
		}
		// Always a new array, empty if every task was of the kind.
		return kept.toArray(new ITask[kept.size()]);
	}
}
