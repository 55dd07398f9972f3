/*
 * Converts one forum search hit into display values: the constructor reads the SearchDoc fields
 * once, parses the ids and post date, formats localized forum and user lines, and stores a snippet
 * of the post text. The getters only return what was stored.
 */
package pagecode.assetDetail;

import com.ibm.fsearch.search.SearchDoc;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForumSearchUIWrapper {

	private boolean topic;
	private String forumName;
	private int forumID;
	private long postID;
	private int topicID;
	private String topicName;
	private String userInfo;
	private String message;
	
	/**
	 * A type of "t" or "f" is treated as a topic titled by "title", with postID left at 0; any
	 * other type is a post with a parsed pid and its "storedTitle". A missing or non-numeric id or
	 * date throws NumberFormatException.
	 */
	public ForumSearchUIWrapper(SearchDoc result, String searchString) {
	
		if("t".equals(result.getField("type")) || "f".equals(result.getField("type"))) {
			topic = true;
			topicName = result.getField("title");
			
		} else {
			topic = false;
			postID = Long.parseLong(result.getField("pid"));
			topicName = result.getField("storedTitle");
		}
		
		forumID = Integer.parseInt(result.getField("fid"));
		forumName = MessageFormat.format(WebMessages.getString("link_forum_result"), result.getField("forum"));
	
		topicID = Integer.parseInt(result.getField("tid"));
		
		// postDate is read as epoch milliseconds and formatted as MEDIUM date and time in the
		// default locale.
		long time = Long.parseLong(result.getField("postDate"));
		
		userInfo = MessageFormat.format(WebMessages.getString("text_forum_result_user"), SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM).format(new Date(time)), result.getField("author"));
		
		setMessage(searchString, result.getField("postText"));
	}

	public boolean isTopic() {
		return topic;
	}

	public String getForumName() {
		return forumName;
	}

	public int getForumID() {
		return forumID;
	}
	
	public long getPostID() {
		return postID;
	}

	public int getTopicID() {
		return topicID;
	}

	public String getTopicName() {
		return topicName;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String searchString, String message) {
		// Splits the search string into terms on whitespace or the ideographic space U+3000 for
		// Utilities.getSnip.
		this.message = Utilities.getSnip(searchString.split("\\s|\u3000"), message, "<b>", "</b>", 15, 15, true, 100);
	}
	
}
