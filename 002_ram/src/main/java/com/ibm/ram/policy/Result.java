package com.ibm.ram.policy;

/**
 * The answer of a policy run: a return code (0 = success, 1 = warning, 2 = failure) and a message.
 */
public class Result {

	private Policy policy;
	private String message;
	/**
	 * The return code starts at 0 (success) until setReturnCode is called; the message stays null
	 * unless it is set.
	 */
	private int returnCode;

	public Result(Policy policy) {
		this.policy = policy;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
