package com.ibm.ram.problems.admin;

/**
 * A field of a record type of a problem tracker (such as a ClearQuest record type): the name it is
 * shown under, and whether it may be written.
 */
public class ProblemsConfigFieldDef {

	private final String headerName;
	/**
	 * As CQAdminServiceImpl reads it, only the exact text "true" makes a field read-only. A
	 * missing or any other value leaves it writable.
	 */
	private final boolean readonly;

	public ProblemsConfigFieldDef(String headerName, boolean readonly) {
		this.headerName = headerName;
		this.readonly = readonly;
	}

	public String getHeaderName() {
		return headerName;
	}

	/**
	 * @return true if the field cannot be written
	 */
	public boolean isReadonly() {
		return readonly;
	}
}
