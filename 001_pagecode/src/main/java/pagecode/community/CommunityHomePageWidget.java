package pagecode.community;

/**
 * A widget of a community's home page: a titled box of a kind (its type) that shows its content.
 * The home page keeps its widgets in columns (see {@link WidgetFactory}).
 */
public class CommunityHomePageWidget {

	/**
	 * These are plain holders. WidgetFactory fills them from a widget element's attributes and
	 * text and writes them back. An attribute the element lacks reads as "", not null.
	 */
	private String id;
	private String type;
	private String title;
	private String content;

	/**
	 * @return the widget's id on its page, or null for a widget not yet on a page
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the kind of widget
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return what the widget shows
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
