package com.ibm.ram.repository.web.task;

/**
 * A task the user works on across pages, kept in the session (under "TASK_KEY", as an array of
 * tasks): a library being built, an asset being submitted or a bulk operation. The pages offer
 * the task's actions ({@link ActionType}).
 */
public interface ITask {
}
