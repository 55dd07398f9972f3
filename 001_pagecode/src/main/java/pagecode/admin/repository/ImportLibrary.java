package pagecode.admin.repository;

import com.ibm.ram.repository.core.ImportExportManager;

/**
 * The import of a library from the Tools page: the library imported is kept in the session (under
 * <code>import_lib_import_input</code>) for the import library page, which shows it and leads to
 * the library's page.
 */
public class ImportLibrary {

	/**
	 * The library imported.
	 */
	public static class ImportLibraryInput {
		private final ImportExportManager.ImportInput importInput;

		/**
		 * The input is kept exactly as given. A null input is not checked and is returned by
		 * getImportInput.
		 */
		public ImportLibraryInput(ImportExportManager.ImportInput importInput) {
			this.importInput = importInput;
		}

		public ImportExportManager.ImportInput getImportInput() {
			return importInput;
		}
	}
}
