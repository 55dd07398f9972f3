package com.ibm.ram.policy;

/**
 * The outcome of publishing an asset to another server: a return code (0 = success, 1 = warning,
 * 2 = failure) and a message (on success, the address under which the server keeps what was
 * published).
 */
public class ResultDetail {

	/**
	 * Any int is kept as given. Callers read 0, 1 and 2 as the class describes.
	 */
	private final int returnCode;

	private final String message;

	public ResultDetail(int returnCode, String message) {
		this.returnCode = returnCode;
		this.message = message;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getMessage() {
		return message;
	}
}
