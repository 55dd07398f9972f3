/*
 * Ant task that changes a single repository asset and sends it to the server. The asset comes from
 * the nested asset element, and the first result of a nested search replaces it when there is one;
 * if neither yields an asset, one is created with the asset's new version. execute then picks an
 * action by name or identifier, casts a vote or posts a comment on the current state history,
 * commits the model and validates. Only when validation passes does it queue and put the asset and
 * publish its GUID. Nested elements get the server session either when added or later through
 * setServer.
 */
package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMAction;
import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.client.RAMAssetValidation;
import com.ibm.ram.client.RAMComment;
import com.ibm.ram.client.RAMStateHistory;
import com.ibm.ram.client.RAMVote;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.Asset;
import com.ibm.ram.internal.client.ant.types.Comment;
import com.ibm.ram.internal.client.ant.types.Search;
import com.ibm.ram.internal.client.ant.types.Server;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ModifyTask extends RAMTask {
	/**
	 * Name of the project property that receives the asset's GUID after a successful put; null or
	 * empty means no property is set.
	 */
	private String guid;
	
	//Asset to modify
	private Asset asset;
	/**
	 * Optional search whose first result, if any, replaces the asset resolved by the asset
	 * element.
	 */
	private Search search;
	/**
	 * The action name is compared ignoring case and the action identifier exactly; the setters log
	 * an error when both are given.
	 */
	private String action;
	private String actionId;
	
	//Vote and/or comment
	private String vote;
	private Comment comment;
	
	/**
	 * Only the first asset element is kept, and later ones just log a warning. The session is
	 * copied now if setServer already ran; otherwise RAMTask.setSession passes it on later through
	 * getChildren.
	 */
	public void add(Asset asset) {
		if (this.asset != null)
			LoggingUtil.warnOnlyOneChildAllowed(this, asset);
		else{
			if (getSession() != null){
				asset.setSession(getSession());
			}
			asset.setTask(this);
			this.asset = asset;
		}
	}

	/**
	 * Only the first comment is kept: it becomes the vote's comment when a vote is set and is
	 * otherwise posted on its own.
	 */
	public void add(Comment comment){
		if (this.comment != null)
			LoggingUtil.warnOnlyOneChildAllowed(this, comment);
		else
			this.comment = comment;
	}
	
	public void add(Search search){
		if (this.search != null){
			LoggingUtil.warnOnlyOneChildAllowed(this, search);
		} else {
			if (getSession() != null){
				search.setSession(getSession());
			}
			search.setTask(this);
			this.search = search;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws BuildException {
		try {
			super.execute();
			// Without a server attribute there is no session to create, validate or put through,
			// so this is checked before any asset work.
			if (getSession() == null){
				LoggingUtil.error(this, 
						MessageFormat.format(ClientMessages.getString("Ant.MustSpecifyAttribute"), //$NON-NLS-1$
								"server", getProject().getElementName(this))); //$NON-NLS-1$
			}
			
			if (asset != null){
		        if (search != null){
                    // Only index 0 is used, so a search yielding three assets modifies just the
                    // first. An empty or null result leaves the asset element's own resolution in
                    // place.
                    if (search.getAssets() != null && search.getAssets().length > 0){
                    	asset.setAsset(search.getAssets()[0]);
                    }
                }
		        
				//No asset resolved yet, so create one with the new version
				if (asset.getAsset() == null){
                    //Reversion the asset using the new version
					String newVersion = asset.getNewVersion();
                    // Creating a new asset needs a version, so a missing newVersion is reported
                    // together with the asset name.
                    if (newVersion == null){
                        LoggingUtil.error(asset, MessageFormat.format(
                                ClientMessages.getString("Ant.ReversionTask.MustSetNewVersion"),
                                new StringBuilder(String.valueOf(asset.getName()))
                                .append(" [") //$NON-NLS-1$
                                .append(newVersion)
                                .append("]").toString())); //$NON-NLS-1$
                    }
                    RAMAsset dup = getSession().createAsset(newVersion);
                    asset.setAsset(dup);
                }
                
				//Determine the action to take
				if (action != null || actionId != null){
					RAMAction[] actions = asset.getAsset().getAvailableActions();
					List results = new ArrayList();
					for (RAMAction next : actions) {
						// With only action set, the identifier test compares against null and is
						// false; with only actionId set, the name test is false for the same
						// reason. This lets one loop serve either attribute.
						if (next.getName().equalsIgnoreCase(action) || next.getIdentifier().equals(actionId)) {
							results.add(next);
						}
					}
					if (results.size() == 1) {
						RAMAction result = (RAMAction) results.get(0);
						LoggingUtil.verbose(this, 
								MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.TakingAction"), result.getName())); //$NON-NLS-1$
						asset.getAsset().setAction(result);
					} else if (results.size() == 0) {
						// When nothing matches, the error lists the available names or
						// identifiers, depending on the attribute given. For example, action Foo
						// checked against Approve and Reject reports "Approve, Reject".
						if (action != null) {
							LoggingUtil.error(this, 
									MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.NoActionFoundForName"), //$NON-NLS-1$
											action,getActionNamesString(Arrays.asList(actions))));
						} else if (actionId != null){
							LoggingUtil.error(this,
									MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.NoActionFoundForId"),
											actionId,getActionIdsString(Arrays.asList(actions))));
						}
					} else {
						// Several matches, such as two actions whose names differ only in case,
						// log an error listing them, and the first match is still set on the
						// asset.
						LoggingUtil.error(this, 
								MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.MultipleActionsFoundForName"), //$NON-NLS-1$
										action,getActionNamesString(results)));
						asset.getAsset().setAction((RAMAction) results.get(0));
					}
				}
				
				//Determine if voting is needed
				if (vote != null){
                    RAMStateHistory history = asset.getAsset().getCurrentStateHistory();
					RAMVote vote = new RAMVote();
					// Approve, APPROVED and RAMVote.APPROVE all map to the approve choice; reject
					// works the same way.
					if (RAMVote.APPROVE.equalsIgnoreCase(this.vote) 
							|| "approved".equalsIgnoreCase(this.vote)){ //$NON-NLS-1$
						vote.setVoteChoice(RAMVote.APPROVE);
					} else if (RAMVote.REJECT.equalsIgnoreCase(this.vote) 
							|| "rejected".equalsIgnoreCase(this.vote)){ //$NON-NLS-1$
						vote.setVoteChoice(RAMVote.REJECT);
					} else {
						LoggingUtil.error(this, 
								MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.InvalidVote"),this.vote)); //$NON-NLS-1$
					}
					// When there is a vote, the comment travels inside the vote instead of as a
					// separate history comment.
					if (comment != null){
						vote.setComment(comment.getValue());
					}
					history.castVote(vote);
				} else if (comment != null){
                    RAMStateHistory history = asset.getAsset().getCurrentStateHistory();
                    RAMComment newComment = new RAMComment();
                    newComment.setBody(comment.getValue());
                    history.comment(newComment);
				}
				
				//Commit the model information to server
				asset.commitModel();
				
				// This is read after commitModel, so it holds the action chosen above or whatever
				// the asset already carried.
				RAMAction action = asset.getAsset().getAction();
				
				//If we're updating a draft, switch to an update action
				if (action == RAMAction.UPDATE_DRAFT){
					action = RAMAction.UPDATE;
					asset.getAsset().setAction(action);
				}
				LoggingUtil.verbose(this,
						MessageFormat.format(ClientMessages.getString("Ant.ModifyTask.ModifyingAsset"), //$NON-NLS-1$
								new StringBuilder(String.valueOf(asset.getAsset().getName()))
									.append(" [")
									.append(asset.getAsset().getIdentification().getVersion())
									.append("]").toString())); //$NON-NLS-1$
				// Any validation message blocks the upload. The messages are joined one per line
				// under a heading and logged as an error, and no put or GUID property follows.
				RAMAssetValidation[] validations = asset.getAsset().validate();
				if (validations != null && validations.length > 0){
					StringBuffer sb = new StringBuffer();
					sb.append("\n"); //$NON-NLS-1$
					sb.append(ClientMessages.getString("Ant.ValidationErrorsExist")); //$NON-NLS-1$
					sb.append("\n"); //$NON-NLS-1$
					for (int i=0;i<validations.length;i++){
						sb.append(validations[i].getMessage());
						sb.append("\n"); //$NON-NLS-1$
					}
					LoggingUtil.error(this, sb.toString());
				} else {
					// The asset is queued on the session and then put on its own, with a progress
					// monitor that reports nothing.
					getSession().queueAssetForPut(asset.getAsset());
					//Stage the file for upload
					getSession().put(asset.getAsset(),new NullProgressMonitor());
					// An empty property name counts as unset, so no blank-named property is
					// created.
					if (getGuidProperty() != null && getGuidProperty().length() > 0)
						getProject().setProperty(getGuidProperty(), asset.getAsset().getIdentification().getGUID());
				}
			}
		} catch (Exception e) {
			LoggingUtil.error(this, e);
		}		
	}
	
	/**
	 * Joins action names with ", " and trims the final separator, so Approve and Reject give
	 * "Approve, Reject". A null or empty list gives an empty string, which is why the trim sits
	 * inside the guard.
	 */
	private String getActionNamesString(List actions){
		StringBuffer sb = new StringBuffer();
		if (actions != null && !actions.isEmpty()) {
			Iterator it = actions.iterator();
			RAMAction action;
			while (it.hasNext()) {
				action = (RAMAction) it.next();
				sb.append(action.getName());
				sb.append(", "); //$NON-NLS-1$
			}
			//Get rid of the trailing separator
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}
	
	private String getActionIdsString(List actions){
		StringBuffer sb = new StringBuffer();
		if (actions != null && !actions.isEmpty()){
			Iterator it = actions.iterator();
			RAMAction action;
			while (it.hasNext()) {
				action = (RAMAction) it.next();
				sb.append(action.getIdentifier());
				sb.append(", "); //$NON-NLS-1$
			}
			//Get rid of the trailing separator
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}
	
    /**
     * {@inheritDoc}
     */
    public List getChildren() {
        // Only elements that exist are returned, so setSession never meets a null child.
        List children = new ArrayList();
        if (asset != null)
        	children.add(asset);
        if (search != null)
        	children.add(search);
        return children;
    }
    
    public String getGuidProperty(){
    	return guid;
    }
    
    public void setGuidProperty(String guid){
    	this.guid = guid;
    }
    
    public String getVote(){
    	return vote;
    }
    
    /**
     * Resolves the id as an Ant reference, reports anything that is not a Server as undefined,
     * then takes its session and hands it to the children.
     */
    public void setServer(String id){
    	Object obj = getProject().getReference(id);
		if (obj == null || !(obj instanceof Server)){
			LoggingUtil.error(this, MessageFormat.format(
					ClientMessages.getString("Ant.ServerNotDefined"),id)); //$NON-NLS-1$
		}
    	setSession(((Server)obj).getSession());
    }
    
    /**
     * Whichever of action and actionId is set second triggers the exclusive-attributes error, and
     * the value is still stored.
     */
    public void setAction(String action) {
		if (actionId != null){
			LoggingUtil.errorExclusiveAttributes(this, "action, actionId"); //$NON-NLS-1$
		} 
		this.action = action;
	}
    
	public void setActionId(String actionId) {
		if (action != null){
			LoggingUtil.errorExclusiveAttributes(this, "action, actionId"); //$NON-NLS-1$
		}
		this.actionId = actionId;
	}

    public void setVote(String vote){
    	this.vote = vote;
    }
}
