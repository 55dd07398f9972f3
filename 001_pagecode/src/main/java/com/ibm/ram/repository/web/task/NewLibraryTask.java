package com.ibm.ram.repository.web.task;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;

/**
 * The library being created or given a new version in the session: the library page keeps one
 * such task while its export is being edited.
 */
public class NewLibraryTask implements ITask {

	/**
	 * Every field is taken as given, nulls included. The export input is held by reference, so
	 * later edits to it are seen through this task.
	 */
	private final ImportExportManager.ExportInput exportInput;
	private final IRepositoryAccess repositoryAccess;
	private final String action;
	private final String libraryId;
	private final String libraryVersion;

	/**
	 * @param exportInput the library being edited
	 * @param action the library page's action (create or createnewversion)
	 * @param libraryId the GUID in the library page's address ("-1" for a new library)
	 * @param libraryVersion the version in the library page's address
	 */
	public NewLibraryTask(ImportExportManager.ExportInput exportInput, IRepositoryAccess repositoryAccess, String action,
			String libraryId, String libraryVersion) {
		this.exportInput = exportInput;
		this.repositoryAccess = repositoryAccess;
		this.action = action;
		this.libraryId = libraryId;
		this.libraryVersion = libraryVersion;
	}
}
