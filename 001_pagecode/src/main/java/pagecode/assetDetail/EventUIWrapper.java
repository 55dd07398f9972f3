/*
 * Wraps an audit IActivity for an asset detail page and passes its IActivity getters through to
 * the wrapped object, returning null or 0 when that object is null. It also derives three display
 * values keyed on the activity type id: a CSS class string, an HTML sentence built from
 * WebMessages patterns, and a state icon URL. Each derived value is cached in a field when it is
 * first computed. Timestamps are formatted in the session's locale and time zone.
 */
package pagecode.assetDetail;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.repository.audit.AssetCreateVersionActivity;
import com.ibm.ram.repository.audit.AssetDiscussionActivity;
import com.ibm.ram.repository.audit.AssetFeedbackActivity;
import com.ibm.ram.repository.audit.AssetStateChangeActivity;
import com.ibm.ram.repository.audit.AssetUpdateActivity;
import com.ibm.ram.repository.audit.IActivity;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public class EventUIWrapper implements IActivity {

	/**
	 * The wrapped activity; it may be null, and then the pass-through getters return null or 0.
	 */
	private IActivity activity;
	/**
	 * Lazy caches for the derived values, where null means not yet computed; once filled, a value
	 * is reused for the wrapper's lifetime.
	 */
	private String style;
	private String sentenceDescription;
	private String icon;
	
	
	public EventUIWrapper(IActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds the class list from a shared background-image class plus one class per known type id;
	 * several rating ids share a class, as do the forum ids. An unknown id, including 0 from a
	 * null activity, replaces the whole string with noIconEvent and drops the prefix. For example,
	 * 610 gives "assetActivityLabelBackgroundImage assetDownloadEvent", while 220 gives just
	 * "noIconEvent".
	 */
	public String getEventStyle() {
		if(style == null) {
			style = "assetActivityLabelBackgroundImage ";
			switch(getActivityTypeId()) {
				case 675: // asset submitted
					style += "assetSubmitEvent";
					break;
				case 700: // asset published
					style += "assetPublishEvent";
					break;
				case 680: // asset updated
					style += "assetUpdateEvent";
					break;
				case 685: // new asset version
					style += "assetNewVersionEvent";
					break;
				case 690: // asset deleted
					style += "assetDeleteEvent";
					break;
				case 630: // subscribed
					style += "subscribeEvent";
					break;
				case 310 :
				case 350 :
				case 380 : // ratings
					style += "rateEvent";
					break;
				case 430 :
				case 460:
				case 480: // topic, post and forum created
					style += "assetForumEvent";
					break;
				case 610: // downloaded
					style += "assetDownloadEvent";
					break;
				case 151: // about to expire
					style += "assetAboutToExpireEvent";
					break;
				default:
					style = "noIconEvent";
			}

		}
		return style;
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getDescription()
	 */
	public String getDescription() {
		if(activity != null) {
			return activity.getDescription();
		} else {
			return null;
		}	
	}

	/**
	 * Picks a WebMessages pattern by type id and fills it with the user profile link, the
	 * HTML-escaped user name, any type-specific values, and the session-formatted timestamp. Types
	 * with no case leave the field null, so the method returns null and checks the type again on
	 * each call.
	 */
	public String getSentenceDescription() {
		if(sentenceDescription == null && activity != null) {
			
			switch(getActivityTypeId()) {
				case 675 : // asset submitted
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_submitted"), 
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()),
							getTimestampString());
					break;
				case 630 : // subscribed
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_subscribe"), 
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()),
							getTimestampString());
					break;
				case 680 : // asset updated
					
					// Each case casts to the concrete class its type id implies; an activity of
					// another class throws ClassCastException.
					AssetUpdateActivity updateActivity = (AssetUpdateActivity) activity;
					Object[] args = getAssetUpdateFormatArguments(updateActivity);
					
					// count the filled arguments to pick the matching message
					int size = 3;

					// Slots 0-2 always hold the link, name and timestamp, so the count starts at 3
					// and stops at the first null or at 10. For example, changed bits 0x10 and 4
					// fill slots 3 and 4, size becomes 5, and the key is
					// activity_update_no_comment_5; with no bits set, the key ends in _3.
					while(size < args.length && args[size] != null) {
						size++;
					}
					
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_update_no_comment_" + size), args);
					break;
				case 430 : // topic created
					AssetDiscussionActivity topicActivity = (AssetDiscussionActivity) activity;
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_topic_created"),  
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()), 
							topicActivity.getLink(),
							StringEscapeUtils.escapeHtml(topicActivity.getDiscussionName()),
							getTimestampString());	
					break;
				case 480 : // forum created
					AssetDiscussionActivity forumActivity = (AssetDiscussionActivity) activity;
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_forum_created"),  
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()), 
							forumActivity.getLink(),
							StringEscapeUtils.escapeHtml(forumActivity.getDiscussionName()),
							getTimestampString());
					
					break;
				case 460 : // post created
					AssetDiscussionActivity postActivity = (AssetDiscussionActivity) activity;
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_post_created"),  
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()), 
							postActivity.getLink(),
							StringEscapeUtils.escapeHtml(postActivity.getDiscussionName()),
							getTimestampString());					
					break;
				case 220 : // state changed
					AssetStateChangeActivity stateActivity = (AssetStateChangeActivity) activity;
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_change_state"), 
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()), 
							StringEscapeUtils.escapeHtml(stateActivity.getToState()), 
							getTimestampString());
					break;
				case 310 :
				case 350 : // rated by a user
					AssetFeedbackActivity rateActivity = (AssetFeedbackActivity) activity;
					// Empty feedback selects a pattern without a feedback link; otherwise getLink
					// is inserted before the timestamp.
					if(UtilitiesCommon.isEmptyString(rateActivity.getFeedback())) {
						sentenceDescription = MessageFormat.format(WebMessages.getString("activity_rate_no_feedback"), 
								getUserLink(rateActivity.getUser()), 
								StringEscapeUtils.escapeHtml(rateActivity.getUser().getName()), 
								new Integer(rateActivity.getRating()),
								getTimestampString());
					} else {
						sentenceDescription = MessageFormat.format(WebMessages.getString("activity_rate_feedback"), 
								getUserLink(rateActivity.getUser()), 
								StringEscapeUtils.escapeHtml(rateActivity.getUser().getName()), 
								new Integer(rateActivity.getRating()),
								rateActivity.getLink(),
								getTimestampString());
					}
					break;
					
				case 685 : // new asset version
					AssetCreateVersionActivity versionActivity = (AssetCreateVersionActivity) activity;
					sentenceDescription = MessageFormat.format(WebMessages.getString("activity_new_version"),  
							getUserLink(activity.getUser()), 
							StringEscapeUtils.escapeHtml(activity.getUser().getName()), 
							versionActivity.getLink(),
							StringEscapeUtils.escapeHtml(versionActivity.getNewVersion()),
							getTimestampString());					
					break;
					
				case 380 : // anonymous rating
					// Anonymous ratings carry no user link or name, so the rating is argument 0
					// and the timestamp comes right after it or after the link.
					AssetFeedbackActivity anonRateActivity = (AssetFeedbackActivity) activity;
					if(UtilitiesCommon.isEmptyString(anonRateActivity.getFeedback())) {
						sentenceDescription = MessageFormat.format(WebMessages.getString("activity_rate_no_feedback_anon"), 
								new Integer(anonRateActivity.getRating()),
								getTimestampString());
					} else {
						sentenceDescription = MessageFormat.format(WebMessages.getString("activity_rate_feedback_anon"), 
								new Integer(anonRateActivity.getRating()),
								anonRateActivity.getLink(),
								getTimestampString());
					}
					break;
				
			}
		}
		return sentenceDescription;
	}
	
	/**
	 * Fills a ten-slot array with the link, escaped name and timestamp, then one CoreMessages
	 * section label per set bit of the changed map, packed from slot 3 with no gaps. Bits are
	 * tested in the order 0x10, 0x20, 0x40, 1, 2, 4, 8, which fixes the order of sections in the
	 * sentence. The seven bits plus three fixed slots fit the array exactly, and other bits are
	 * ignored.
	 */
	private Object[] getAssetUpdateFormatArguments(
			AssetUpdateActivity updateActivity) {
		Object[] sb = new Object[10];
		
		sb[0] = getUserLink(updateActivity.getUser());
		sb[1] = StringEscapeUtils.escapeHtml(updateActivity.getUser().getName());
		sb[2] = getTimestampString(updateActivity.getTimestamp());
		int i = 3;
		long changeMap = updateActivity.getChangedMap();
		if((changeMap & 0x10L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.general.info");
			i++;
		}
		if((changeMap & 0x20L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.version");
			i++;
		}
		if((changeMap & 0x40L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.owners");
			i++;
		}
		if((changeMap & 1L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.categorization");
			i++;
		}
		if((changeMap & 2L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.related.assets");
			i++;
		}
		if((changeMap & 4L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.content");
			i++;
		}
		if((changeMap & 8L) != 0) {
			sb[i] = CoreMessages.getString("event.update.section.usage");
			i++;
		}
		return sb;
	}


	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getDescription(java.util.Locale)
	 */
	public String getDescription(Locale locale) {
		if(activity != null) {
			return activity.getDescription(locale);
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getLink()
	 */
	public String getLink() {
		if(activity != null) {
			return activity.getLink();
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getActivityTypeId()
	 */
	public int getActivityTypeId() {
		if(activity != null) {
			return activity.getActivityTypeId();
		} else {
			return 0;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getActivityId()
	 */
	public long getActivityId() {
		if(activity != null) {
			return activity.getActivityId();
		} else {
			return 0;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getName()
	 */
	public String getName() {
		if(activity != null) {
			return activity.getName();
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getName(java.util.Locale)
	 */
	public String getName(Locale locale) {
		if(activity != null) {
			return activity.getName(locale);
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getTarget()
	 */
	public String getTarget() {
		if(activity != null) {
			return activity.getTarget();
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getTimestamp()
	 */
	public Timestamp getTimestamp() {
		if(activity != null) {
			return activity.getTimestamp();
		} else {
			return null;
		}	
	}

	/**
	 * Formats this activity's own timestamp; the result is null when there is no activity or no
	 * timestamp.
	 */
	public String getTimestampString() {
		return getTimestampString(getTimestamp());
	}

	public String getTimestampString(Timestamp timestamp) {

		if(timestamp != null) {
				
			// A new SHORT date and time formatter is built on each call from the session locale,
			// so no formatter instance is shared between callers.
			DateFormat format = SimpleDateFormat.getDateTimeInstance(
			                                                         DateFormat.SHORT,
			                                                         DateFormat.SHORT,
							SessionHandler.getSessionHandler().getLocale());
			// use the time zone of the user's session
			format.setTimeZone(SessionHandler.getSessionHandler().getTimeZone());
			return format.format(timestamp);
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getTitle(java.util.Locale)
	 */
	public String getTitle(Locale locale) {
		if(activity != null) {
			return activity.getTitle(locale);
		} else {
			return null;
		}	
	}

	/**
	 * @see com.ibm.ram.repository.audit.IActivity#getTitle()
	 */
	public String getTitle() { 
		if(activity != null) {
			return activity.getTitle();
		} else {
			return null;
		}	
	}
	
	public IUserInformation getUser() {
		if(activity != null) {
			return activity.getUser();
		} else {
			return null;
		}	
	}
	
	/**
	 * Starts from the configured ram.serverPath property and lets CoreUtilities append the profile
	 * path for the user's uid to the same buffer. Unlike the name passed beside it, the link is
	 * not HTML-escaped.
	 */
	private String getUserLink(IUserInformation user) {
		StringBuffer linkBuff = 
			new StringBuffer(ConfigurationManager.getInstance().
					getProperty("ram.serverPath"));
		CoreUtilities.createUserProfileLink(user.getUid(), linkBuff);
		
		return linkBuff.toString();
	}

	/**
	 * Only type 220 gets an icon: the JAXBLinksUtil URL for the target state id. Every other type
	 * caches an empty string. If a 220 activity has an empty target id, icon stays null and is
	 * evaluated again on the next call.
	 */
	public String getIcon() {
		if(icon == null) {
			switch(getActivityTypeId()) {
				case 220: // state changed
					AssetStateChangeActivity stateActivity = (AssetStateChangeActivity) activity ;
					
					if(stateActivity.getToStateId().length() > 0) {
						icon = JAXBLinksUtil.getStateIconURL(stateActivity.getToStateId());
					}
					break;
				default:
					icon = "";	
				
			}
		}
		return icon;
	}
	
	/**
	 * True when getIcon returns a non-empty string; the primitive result is autoboxed to Boolean.
	 */
	public Boolean getIconAvailable() {
		if(getIcon().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
