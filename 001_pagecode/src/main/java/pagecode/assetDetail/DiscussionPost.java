/*
 * Backs a page showing one discussion post on an asset's forum, and lets the user create a reply,
 * edit the post or delete it. The post is named by the "post" context parameter; getDiscussionPost
 * loads it once and caches it in post, and the edit and delete actions then work on that cached
 * object. The action methods validate the message text, turn an optional upload into an
 * Attachment, commit through the ProblemService and then add, update or remove the matching Jazz
 * resource links. Resource links arrive from the page script as JSON through
 * setEditPostResourceLinksAsJson before an action runs. On a failed validation they are stashed in
 * the session, and getEditPostResourceLinksAsJson takes them back out once.
 */
package pagecode.assetDetail;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.common.util.AssetUtil;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.problems.ForumImpl;
import com.ibm.ram.problems.JazzConfig;
import com.ibm.ram.problems.Post;
import com.ibm.ram.problems.PostImpl;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.ProblemService;
import com.ibm.ram.problems.ProblemServiceFactory;
import com.ibm.ram.problems.ResourceLink;
import com.ibm.ram.problems.ResourceLinkList;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.sdo.Attachment;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jazz.ResourceLinkUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

public class DiscussionPost extends AssetDetailBase {
 
	private Logger logger = Logger.getLogger(DiscussionPost.class);
	private String userImage;
	private Post post;
	private String message;
	/**
	 * Only a value above zero counts: doEditPost then drops the existing attachment, but only when
	 * no new file was uploaded.
	 */
	private int deleteAttachment = 0;
	
	/**
	 * Created on first use by getProblemService and reused for the life of this bean.
	 */
	private ProblemService fProblemService;
	
	// CSS styles for panels
	private static String VISBALE_STYLE = "width:100%; text-align: right";
	/**
	 * This matches the visible style plus display:none. The two panel style fields below swap
	 * between these values so that only one button group shows, starting with the create group
	 * visible.
	 */
	private static String NOT_VISIBLE_STYLE = "width:100%; text-align: right; display: none";
	private String createButtonGroupPanelStyle = VISBALE_STYLE;
	private String editButtonGroupPanelStyle = NOT_VISIBLE_STYLE;
	
	// File upload component
	protected HtmlFileupload feedbackUpload;
	
	// Resource links variables
	private ResourceLinkList resourceLinks; 
	/**
	 * Session key under which doMakePost and doEditPost put the submitted links after a validation
	 * failure. getEditPostResourceLinksAsJson reads this key and removes it.
	 */
	private static final String RESOURCE_LINKS = "RESOURCE_LINKS";
	/**
	 * Caches the icon path from getMaterialIcon. It stays null, and is worked out again on each
	 * call, while the post has no attachment.
	 */
	private String img = null;
	private JazzConfig jazzConfig;
	
	protected ProblemService getProblemService() {
	    if (fProblemService == null) {
	        fProblemService = ProblemServiceFactory.soleInstance.createProblemService();
	    }
	    return fProblemService;
	}
	

	/**
	 * Scans the OAuth friend servers and returns at the first one whose type is a Jazz server. The
	 * finally block closes the iterator on that early return as well as after a full scan.
	 */
	public boolean isJazzConnectionsAvailable() {
		ClosableIterator<IRepositoryAccess.OAuthFriendServerInfo> friends = OAuthProvider.getInstance().getFriends(true);
		try {
			Iterator iterator = friends.iterator();
			while (iterator.hasNext()) {
				IRepositoryAccess.OAuthFriendServerInfo friend = (IRepositoryAccess.OAuthFriendServerInfo) iterator.next();
				if (friend.getServerType() == IRepositoryAccess.OAuthFriendServerInfo.FriendServerType.jazzServer) {
					return true;
				}
			}
		} finally {
			friends.close();
		}
		return false;
	}

	public JazzConfig getJazzConfig() {
		// Read from the forum on first call and cached. It relies on getForum returning a
		// ForumImpl, since the cast would otherwise throw.
		if (jazzConfig== null) {
			jazzConfig= ((ForumImpl)getForum()).getJazzConfig();
		}
		return jazzConfig;
	}
	

	/**
	 * Retrieve edit post resource links
	 * @return JSON string containing the resource links
	 */
	public String getEditPostResourceLinksAsJson() {
	
		// Stays null when nothing was stashed, and the list below is built with null links.
		List<ResourceLink> links = null;
		if (getSessionScope().containsKey(RESOURCE_LINKS)) {
			
			// remove both reads and clears the entry, so links restored after a failed validation
			// reach the page on one render only.
			@SuppressWarnings("unchecked")
			List<ResourceLink> l = (List<ResourceLink>)getSessionScope().remove(RESOURCE_LINKS);
			links = l;
		}
	
		// Wraps the links with the asset's group id and the current user's uid, then serializes
		// the whole list to JSON with Gson.
		ResourceLinkList list = new ResourceLinkList(links, getAsset().getGroup().getId(), getUser().getUid(), null);
		// Set the resource links in the page and pass back to the JS
		return JsonUtil.getGson().toJson(list, ResourceLinkList.class);		
	}
	
	/**
	 * Store the edit post resource links
	 * @param json
	 * @throws UnsupportedEncodingException
	 */
	public void setEditPostResourceLinksAsJson(String json) throws UnsupportedEncodingException {
		
		// The script sends URL-encoded JSON, so it is decoded as UTF-8 before Gson parses it.
		json = URLDecoder.decode(json, "UTF-8");
		resourceLinks = JsonUtil.getGson().fromJson(json, ResourceLinkList.class);
		// A null parse result leaves resourceLinks null. The later actions then keep whatever
		// links the post already has.
		if (resourceLinks != null) {
			resourceLinks.assignUser();
		}
	}
	
	/**
	 * Get the resource links for the current post
	 * @return JSON string containing the resource links
	 */
	public String getResourceLinksAsJson() {

		List<ResourceLink> links = null;
		if (getDiscussionPost() != null) {
		  links = getDiscussionPost().getResourceLinks();
		}
		// Same JSON shape as the edit getter, but filled from the stored post's own links rather
		// than the session.
		ResourceLinkList list = new ResourceLinkList(links, getAsset().getGroup().getId(), getUser().getUid(), null);
		// Set the resource links in the page and pass back to the JS
		return JsonUtil.getGson().toJson(list, ResourceLinkList.class);	
	}
	
	/**
	 * Set the resource links for the current post
	 * @param json is the set of resource links coming from the JS
	 */
	public void setResourceLinksAsJson(String json) {
	}
	
	/**
	 * Parses the "post" context value as a long. A missing or non-numeric value, for example
	 * "abc", throws inside the try, leaves postInt at -1 and ends in a not-found error that quotes
	 * the raw value. The fetched post is cached, so later calls skip the lookup.
	 */
	public Post getDiscussionPost(){
		if (post == null) {
			String postParam = getRAMContext("post");
			long postInt = -1;
			try {
				postInt = Long.parseLong(postParam);
			}catch(Exception e) {//its not an long
			}

			if (postInt == -1) {
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("error_not_found_post"), new Object[]{postParam}));
			}
			
			post = getProblemService().fetchPostById(postInt);
			// A well-formed id with no matching post also ends in the not-found message.
			if(post == null) {
				throw new RAMmessageException(MessageFormat.format(WebMessages.getString("error_not_found_post"), new Object[]{postParam}));
			}
		}
		return post;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Puts error messages on the faces context rather than throwing. An empty value, null or a
	 * lone "<br>" marks the post invalid, but checking goes on to the length rule.
	 */
	private boolean validatePost() {
		boolean ret = true;
		String emptyMessageError = WebMessages.getString("error_provide_post_text");
		if (getMessage() == null || getMessage().length() == 0 || "<br>".equals(getMessage())) {
			FacesMessage msg = new FacesMessage(
					FacesMessage.SEVERITY_ERROR, emptyMessageError, emptyMessageError);
			facesContext.addMessage(null, msg);
			ret = false;
		}
		
		String comments = getMessage();	
		String commentsIgnoreHTML = Utilities.stripHTML(comments);
		
		
		// The 4000 limit applies to the stripHTML result, not the raw message. A stripped length
		// of 4500 yields a message built from 4000 and 4500, and the method returns false at once.
		if(commentsIgnoreHTML.length() > 4000) {
			FacesMessage msg = new FacesMessage();
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			msg.setSummary(MessageFormat.format(WebMessages.getString("errorMessage_post_too_long"), new Object[]{
					4000, new Integer(commentsIgnoreHTML.length())}));
			facesContext.addMessage(null, msg);
			return false;
		}
		
		return ret;
	}
	
	/**
	 * Checks the discuss permission on the forum asset before any validation or upload handling.
	 */
	public String doMakePost() {		
		AssetManager.getInstance().assertDiscuss(getUser(),getForumAsset());
		
		if(!validatePost()) {
			// restore the resource links if failure validating
			if(resourceLinks != null) {
				getSessionScope().put(RESOURCE_LINKS, resourceLinks.getLinks()); 
			 }
			return "";
		}
		
		InputStream uploadedContent = null;
		String fileName = null;
		File uploadedFile = null;
		try {
			Object localValue = getFeedbackUpload().getLocalValue();
			if (localValue instanceof ContentElement) {
				ContentElement ce = (ContentElement) localValue;
				String value = ce.getContentValueAsString();
				
				// the content value may name an uploaded file
				uploadedFile = new File(value);
				if (uploadedFile.exists()) {
					// read the content from the uploaded file
					if (getFeedbackUpload().getFilename() != null && uploadedFile.length() == 0) {
						throw new ProblemException(MessageFormat.format(WebMessages.getString("error_invalid_file"), getFeedbackUpload().getFilename()));
					}
					try {
						uploadedContent = new FileInputStream(uploadedFile);
					} catch (FileNotFoundException e) {
						throw new RAMmessageException(e.getLocalizedMessage());
					}
				} else {
					// no uploaded file - use the content bytes
					byte[] contentValueBytes = ce.getContentValue();
					// With no file on disk, a ContentElement carrying no bytes also fails the
					// whole post.
					if (contentValueBytes == null || contentValueBytes.length <= 0) {
						throw new ProblemException(MessageFormat.format(WebMessages.getString("error_invalid_file"), getFeedbackUpload().getFilename()));
					}
					uploadedContent = new ByteArrayInputStream(contentValueBytes);
				}
				fileName = com.ibm.ram.defaultprofile.util.Utilities.normalizeFilename(getFeedbackUpload().getFilename());
			}
			Attachment attachment = null;
			// An attachment is built only when both a stream and a normalized file name exist, so
			// a post without an upload carries a null attachment.
			if (uploadedContent != null && fileName != null) {
				attachment = SDOFactory.eINSTANCE.createAttachment();
				attachment.setName(fileName);
				attachment.setFileInputStream(uploadedContent);
			}
			
			PostImpl response = new PostImpl();
			response.setDescription(getMessage());
			response.setAttachment(attachment);
			response.setTopic(getTopic());
			if(resourceLinks != null) {
				response.setResourceLinks(resourceLinks.getLinks());
			}
			// set the asset for the topic's forum before the post is created
			((ForumImpl)response.getTopic().getForum()).setAssets(new IAsset[]{getForumAsset()});
			Post newPost = getProblemService().commitNewPost(getForumAsset(), getUser(), response, null);
			// Jazz links are added only after the commit succeeds. The post URL is built from the
			// asset id and version plus the new topic and post ids.
			ResourceLinkUtil.addJazzLinks(newPost.getResourceLinks(), newPost.getTopic().getTitle(), ResourceLinkUtil.getPostUrl(getServerRequestPath(), getAsset().getId(), getAsset().getVersion(), newPost.getTopic().getID(), newPost.getID()),getCommunityId());
		} catch (Exception e) {
			String invalidComment = e.getMessage();
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, invalidComment, invalidComment);
			facesContext.addMessage(null, msg);
			return null;
		} finally {
			if (uploadedContent != null) {
				try {
					uploadedContent.close();
				} catch (IOException e) {
					logger.warn("Error closing content input stream: " + e.getMessage());
				}
				uploadedContent = null;
			}
			/* delete the uploaded file */
			if(uploadedFile != null) {
				uploadedFile.delete();
				uploadedFile = null;
			}
		}
		return null;
	}
	
	public String doDeletePost() {
		try {
			
			// getDiscussionPost runs first in this condition and loads this.post, which the lines
			// below use directly. Only the post's author or a moderator may delete.
			if (getUser().getUid().equals(getDiscussionPost().getUser().getUserid()) || isModerator()) {
								
				// If it's the last post in the topic, delete it.
				if(this.post.getID() == this.getLastUpdated().getID()) {
					// Jazz links are removed before the post itself is deleted, while its topic
					// and ids are still at hand.
					ResourceLinkUtil.removeJazzLinks(this.post.getResourceLinks(), this.post.getTopic().getTitle(), ResourceLinkUtil.getPostUrl(getServerRequestPath(), getAsset().getId(), getAsset().getVersion(), this.post.getTopic().getID(), this.post.getID()),getCommunityId());
				    getProblemService().deletePost(getForumAsset(), this.post, getUser());
				    String success = WebMessages.getString("message_post_delete_successful");
					FacesMessage msg = new FacesMessage(
			                FacesMessage.SEVERITY_INFO, success, success);
			        facesContext.addMessage(null, msg);		 
			        // Clears the cached post and topic so that the "discussionTopic" view loads
			        // fresh data.
			        this.post = null;
			        this.setTopic(null);
				    return "discussionTopic";
				} else {
					
					        // Replaces the text with "** " + the formatted modified-by message +
					        // the repository time in medium date-time form + " **". It also clears
					        // the last-updated date and any attachment, and removes the Jazz
					        // links, which here use the post title.
					        StringBuffer modifiedMessage = new StringBuffer();
					        modifiedMessage.append("** ");
				            modifiedMessage.append(MessageFormat.format(WebMessages.getString("text_modified_post_message"), new Object[]{this.getUser().getName()}));
				            modifiedMessage.append(SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(IRepositoryAccess.FACTORY.getInstance().getCurrentRepositoryTime()));
				            modifiedMessage.append(" **");
				            ((PostImpl)this.post).setDescription(modifiedMessage.toString());
				            ((PostImpl)this.post).setLastUpdatedDate(null);
					        if(this.post.getAttachment() != null) {
					        	((PostImpl)this.post).setAttachment(null);
					        }
					        ResourceLinkUtil.removeJazzLinks(this.post.getResourceLinks(), this.post.getTitle(), ResourceLinkUtil.getPostUrl(getServerRequestPath(), getAsset().getId(), getAsset().getVersion(), this.post.getTopic().getID(), this.post.getID()),getCommunityId());
					       
					       try {
			    				// Saves the changed post with a null attachment. A collision adds
			    				// an error but goes to the same "discussionTopic" outcome as
			    				// success.
			    				getProblemService().updatePost(getForumAsset(), this.post, null, getUser());
					       } catch(IRepositoryAccess.CollisionDetectedException e) {
							
									String message = MessageFormat.format(WebMessages.getString("errorMessage_discussion_collision"), 
											new String[]{WebMessages.getString("navigation_asset_details_post"), WebMessages.getString("link_delete")});
									FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message);
									facesContext.addMessage(null, msg);
									return "discussionTopic";
				           }
					       return "discussionTopic";
				}
			} else {
				String error = WebMessages.getString("error_delete_post_permission");
				FacesMessage msg = new FacesMessage(
		                FacesMessage.SEVERITY_ERROR, error, error);
		        facesContext.addMessage(null, msg);
				if (logger.isDebugEnabled()) {
					logger.debug("User does not have permission to delete post with id: " + getRAMContext("post"));
				}
			}
		} catch (ProblemException e) {
		} catch (IRepositoryAccess.UserNotFoundException e) {
			// A missing user for the post is only logged at debug level, and null is returned.
			logger.debug("Cannot find user associated with post id: " + this.post.getID());
		}
		return null;
	}
	
	public String doEditPost() {
		
		InputStream uploadedContent = null;
		String fileName = null;
		File uploadedFile = null;
		try {
			// Same author-or-moderator rule as delete, checked before validation.
			if (getUser().getUid().equals(getDiscussionPost().getUser().getUserid()) || isModerator()) {
				if(!validatePost()) {
					// restore the resource links if failure validating
					if(resourceLinks != null) {
						getSessionScope().put(RESOURCE_LINKS, resourceLinks.getLinks());
					 }
					// After a failed validation the edit button group stays visible instead of the
					// create group.
					setEditButtonGroupPanelStyle(VISBALE_STYLE);
					setCreateButtonGroupPanelStyle(NOT_VISIBLE_STYLE);
					return "";
				}
				
				// Keeps the user's text without the modified marker so the collision handler can
				// put it back.
				String origMessage = getMessage();
				// The stored text becomes the message + "<br>** " + the formatted modified-by
				// message + the repository time + " **". The message field holds this marked text
				// from here on.
				StringBuffer modifiedMessage = new StringBuffer(getMessage());
		        modifiedMessage.append("<br>");
		        modifiedMessage.append("** ");
	            modifiedMessage.append(MessageFormat.format(WebMessages.getString("text_modified_post_message"), new Object[]{this.getUser().getName()}));
	            modifiedMessage.append(SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(IRepositoryAccess.FACTORY.getInstance().getCurrentRepositoryTime()));
	            modifiedMessage.append(" **");
	            this.message = modifiedMessage.toString();
	            ((PostImpl)this.post).setDescription(this.message);
	            
	            // clear the last updated date before updating the post
	            ((PostImpl)this.post).setLastUpdatedDate(null);
	        	// Save previous links
	            List<ResourceLink> oldResourceLinks = this.post.getResourceLinks();
				// Update the info in the new post object 
				if (resourceLinks != null) {
					// Null resourceLinks means the page sent none, so the post keeps its current
					// links.
					this.post.setResourceLinks(resourceLinks.getLinks());
				}
	            
				// Upload handling matches doMakePost: an existing file is streamed, otherwise the
				// non-empty bytes are used, and empty content is rejected.
				Object localValue = getFeedbackUpload().getLocalValue();
				if (localValue instanceof ContentElement) {
					
					ContentElement ce = (ContentElement) localValue;
					String value = ce.getContentValueAsString();
					
					// the content value may name an uploaded file
					uploadedFile = new File(value);
					if (uploadedFile.exists()) {
						// read the content from the uploaded file
						if (getFeedbackUpload().getFilename() != null && uploadedFile.length() == 0) {
							throw new ProblemException(MessageFormat.format(WebMessages.getString("error_invalid_file"), getFeedbackUpload().getFilename()));
						}
						try {
							uploadedContent = new FileInputStream(uploadedFile);
						} catch (FileNotFoundException e) {
							throw new RAMmessageException(e.getLocalizedMessage());
						}
					} else {
						// no uploaded file - use the content bytes
						byte[] contentValueBytes = ce.getContentValue();
						if (contentValueBytes == null || contentValueBytes.length <= 0) {
							throw new ProblemException(MessageFormat.format(WebMessages.getString("error_invalid_file"), getFeedbackUpload().getFilename()));
						}
						uploadedContent = new ByteArrayInputStream(contentValueBytes);
					}
					
					fileName = com.ibm.ram.defaultprofile.util.Utilities.normalizeFilename(getFeedbackUpload().getFilename());
				}
	
				// A new upload takes priority. Failing that, deleteAttachment above zero clears
				// the attachment; otherwise the existing attachment is passed back unchanged.
				Attachment attachment = null;
				if (uploadedContent != null && fileName != null) {
					attachment = SDOFactory.eINSTANCE.createAttachment();
					attachment.setName(fileName);
					attachment.setFileInputStream(uploadedContent);
				} else if (getDeleteAttachment() > 0) {
					
					if(this.post.getAttachment() != null) {
						((PostImpl)this.post).setAttachment(null);
					}
					attachment = null;
				} else {
					attachment = this.post.getAttachment();
				}
				
				try {
					// Jazz links are updated only after updatePost succeeds, so a collision leaves
					// the Jazz side as it was.
					getProblemService().updatePost(getForumAsset(), this.post, attachment, getUser());
					ResourceLinkUtil.updateJazzLinks(this.post.getResourceLinks(), oldResourceLinks, this.post.getTopic().getTitle(), ResourceLinkUtil.getPostUrl(getServerRequestPath(), getAsset().getId(), getAsset().getVersion(), this.post.getTopic().getID(), this.post.getID()),getCommunityId());
	            } catch(IRepositoryAccess.CollisionDetectedException e) {
	
					// Display alert and reload the post
					String message = MessageFormat.format(WebMessages.getString("errorMessage_discussion_collision"), 
					         new String[] {WebMessages.getString("navigation_asset_details_post"),  WebMessages.getString("common_edit")});
					FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message);
					facesContext.addMessage(null, msg); 
					// On a collision the post is fetched again, the unmarked text is restored and
					// the edit panel stays shown, so the user can retry on current data.
					this.post = getProblemService().fetchPostById(this.post.getID());
					this.setMessage(origMessage);
					setEditButtonGroupPanelStyle(VISBALE_STYLE);
					setCreateButtonGroupPanelStyle(NOT_VISIBLE_STYLE);
		        }
			} else {
				String error = WebMessages.getString("error_edit_post_permission");
				FacesMessage msg = new FacesMessage(
		                FacesMessage.SEVERITY_ERROR, error, error);
		        facesContext.addMessage(null, msg);
				if (logger.isDebugEnabled()) {
					logger.debug("User does not have permission to edit post with id: " + getRAMContext("post"));
				}
			}
		} catch (IRepositoryAccess.UserNotFoundException e) {
			logger.debug("Cannot find user associated with post id: " + this.post.getID());
		} finally {
			if (uploadedContent != null) {
				try {
					uploadedContent.close();
				} catch (IOException e) {
					logger.warn("Error closing content input stream: " + e.getMessage());
				}
				uploadedContent = null;
			}
			/* delete the uploaded file */
			if(uploadedFile != null) {
				uploadedFile.delete();
				uploadedFile = null;
			}
		}	
		return null;
	}
	
	/**
	 * Takes the text after the last dot as the file type: "report.pdf" gives "pdf". A name with no
	 * dot, or whose only dot comes first such as ".profile", is passed whole to the image
	 * registry.
	 */
	public String getMaterialIcon() {
		if (img == null) {
			if (getDiscussionPost().getAttachment() == null) {
				return null;
			}
			String type = getDiscussionPost().getAttachment().getName();
			if (type == null) {
				return null;
			}
			// find the last index of . in the file name
			int lastDot = type.lastIndexOf("."); //$NON-NLS-1$
			if (lastDot > 0) {
				type = type.substring(lastDot + 1);
			}
			img = RAMImageRegistry.getFileImagePath(type);
		}
		return img;
	}

	
	public HtmlFileupload getFeedbackUpload() {
		return feedbackUpload;
	}
	public void setFeedbackUpload(HtmlFileupload file) {
		this.feedbackUpload = file;
	}
	

	public String getCreateButtonGroupPanelStyle() {
		return createButtonGroupPanelStyle;
	}

	public void setCreateButtonGroupPanelStyle(
			String createButtonGroupPanelStyle) {
		this.createButtonGroupPanelStyle = createButtonGroupPanelStyle;
	}

	public String getEditButtonGroupPanelStyle() {
		return editButtonGroupPanelStyle;
	}

	public void setEditButtonGroupPanelStyle(String editButtonGroupPanelStyle) {
		this.editButtonGroupPanelStyle = editButtonGroupPanelStyle;
	}

	/**
	 * Looks up the post author's image URL once and caches it. If the author can't be found, the
	 * error is logged and the default user image is used instead.
	 */
	public String getUserImage(){
		if(userImage == null){
			try {
				
				userImage = PreferenceManager.getUserImageURL(com.ibm.ram.repository.security.SecurityManager.getManager().getUserUpdate(getDiscussionPost().getUser().getUserid()));
				
			} catch (IRepositoryAccess.UserNotFoundException e) {
								
				logger.error("Error retreiving user for post: " + getTopic().getID());
				userImage = PreferenceManager.getDefaultUserImage();
			}
		}
		return userImage;
	}
	
	/** Returns the most recently updated post in this topic.
	 * Useful for determinining if the post can be edited/deleted by the current user.
	 * @return the first post of the topic, or null if there is none
	 */
	public Post getLastUpdated() {
	    // Returns the first element of the topic's posts, or null for a null or empty array.
	    // doDeletePost compares ids with this to choose between a full delete and a text
	    // replacement.
	    Post[] posts = getTopic().getPosts();
	    if(posts != null && posts.length > 0) {
	        return posts[0];
	    }
	    return null;
	}

	public int getDeleteAttachment() {
		return deleteAttachment;
	}

	public void setDeleteAttachment(int deleteAttachment) {
		this.deleteAttachment = deleteAttachment;
	}

    /**
     * Renders only when there is a forum asset whose management style allows forums; otherwise it
     * adds an entitlement error and returns "entitlementError". The read-discussion check runs
     * next, and the base class checks run last.
     */
    @Override
    public String checkRender() { 
        if(getForumAsset() == null || !AssetUtil.allowsForums(getForumAsset().getManagementStyle())) {
        	facesContext.addMessage(null,new FacesMessage(FacesMessage.SEVERITY_ERROR,WebMessages.getString("errorMessage_entitlement_forum_for_readonly_asset"),null));
			return "entitlementError";
		}
		
		AssetManager.getInstance().assertReadDiscussion(getUser(), getForumAsset());
        
        return super.checkRender();
    }
}
