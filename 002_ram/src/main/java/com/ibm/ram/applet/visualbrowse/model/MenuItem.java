package com.ibm.ram.applet.visualbrowse.model;

/**
 * An entry of a sprite's menu: the id of the action it runs and the message key of its text.
 */
public class MenuItem {

	/**
	 * Code that runs the entry tells entries apart by this id. The user menu uses 0 to remove and
	 * 3 to filter.
	 */
	private final int id;

	private final String messageKey;

	public MenuItem(int id, String messageKey) {
		this.id = id;
		this.messageKey = messageKey;
	}

	/**
	 * @return The id of the action the entry runs.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return The key of the entry's text in the applet's messages.
	 */
	public String getMessageKey() {
		return messageKey;
	}
}
