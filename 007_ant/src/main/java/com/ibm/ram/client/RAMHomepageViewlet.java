package com.ibm.ram.client;

/**
 * A viewlet (a box of HTML) on a community's home page.
 */
public class RAMHomepageViewlet {

	/**
	 * Gson reads and writes these fields by name for the server's JSON, so renaming one changes
	 * what is sent and read.
	 */
	private String id;
	private String title;
	/**
	 * Counted from 1, so 0 means the column was never set.
	 */
	private int column;
	private String colspan;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the page column, counted from 1
	 */
	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public String getColspan() {
		return colspan;
	}

	public void setColspan(String colspan) {
		this.colspan = colspan;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
