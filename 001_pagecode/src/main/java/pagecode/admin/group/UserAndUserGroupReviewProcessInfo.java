/*
 * Backs a review-configuration page whose reviewers are individual user ids or user groups chosen
 * from a teamspace. Entry classes wrap the review groups of a UserAndUserGroupConfiguration, and
 * each add, remove or threshold choice writes straight back into that configuration, then rebuilds
 * the threshold picker of the affected entry. A negative stored threshold is shown as the current
 * reviewer count. Picker state is shared: the teamspace list is cached once per instance, and
 * choosing a teamspace clears the chosen user group, so the next read picks a new one from that
 * teamspace, leaving out groups already configured.
 */
package pagecode.admin.group;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.AbstractReviewGroup;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.CustomReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserGroupReviewGroup;
import com.ibm.ram.repository.review.ramdefault.UsersReviewGroup;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.util.SDOUtility;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import pagecode.review.ReviewGroupWrapper;

/**
 * Holds the individual reviewers and reviewer user groups of a review
 * configuration and provides methods for adding and removing them. This class
 * also contains the fields backing the UI pickers so their selections can be
 * added as reviewers through this class's methods.
 */
public abstract class UserAndUserGroupReviewProcessInfo {

    /**
     * Review kinds held in fReviewType and tested by the is*Review predicates at the end of the
     * class.
     */
    public static final int TYPE_BUILTIN_REVIEW = 0;
    public static final int TYPE_CLEARQUEST_REVIEW = 1;
    public static final int TYPE_ASIS_REVIEW = 2;
    public static final int TYPE_CUSTOM_REVIEW = 3;
    public static final int TYPE_POLICY_REVIEW = 4;
    
    private int fReviewType;
    
    /**
     * Resource group whose id decides which teamspace getSelectedReviewTeamspace picks by default;
     * it must be set before that getter first runs.
     */
    private ResourceGroup group;

    public ResourceGroup getGroup() {
        return group;
    }

    public void setGroup(ResourceGroup group) {
        this.group = group;
    }
    
	/**
	 * Table row wrapping either a user-group review group or the individual-users review group,
	 * plus the threshold picker state for that row.
	 */
	public static abstract class AbstractReviewerGroupEntry extends ReviewGroupWrapper {
		
		private Integer selectedThreshold;
		
		private List/*SelectItem*/ thresholdOptions;
		
		public AbstractReviewerGroupEntry(UserGroupReviewGroup rg) {
			super(rg);
		}
		
		public AbstractReviewerGroupEntry(UsersReviewGroup rg) {
			super(rg);
		}
		
		/**
		 * Overridden so that swapping the wrapped group also rebuilds the picker options and the
		 * selected threshold.
		 */
		protected void setUserGroupReviewGroup(UserGroupReviewGroup userGroupReviewGroup) {
			super.setUserGroupReviewGroup(userGroupReviewGroup);
			refreshThresholdOptions();
		}
		
		protected void setUsersReviewGroup(UsersReviewGroup usersReviewGroup) {
			super.setUsersReviewGroup(usersReviewGroup);
			refreshThresholdOptions();
		}
		
		/**
		 * Label for the row: the user group's display name, a fixed "Invalid User Group" text when
		 * that group cannot be resolved, or the localized individual-reviewers label.
		 */
		public String getGroupName() {
			if (isUserGroupGroup()) {
				if (getUserGroup() != null) {
					return Utilities.getReviewUserGroupDisplayName(getUserGroup());
				} else {
					return "Invalid User Group";
				}
			} else {
				return WebMessages.getString("individual_reviewers");
			}
		}
		
		/**
		 * Uses the users group when there is one, else the user-group group. A negative threshold
		 * is replaced by the reviewer count. Example: 3 users with threshold -1 gives a selected
		 * value of 3 and options 1, 2, 3. With 0 users the options list is empty and the selection
		 * is 0.
		 */
		protected void refreshThresholdOptions() {
			AbstractReviewGroup rg = getUsersReviewGroup();
			if (rg == null) {
				rg = getUserGroupReviewGroup();
			}
			if (rg != null) {
				int actualUsersCount = getActualUsersCount();
				if (rg.getThreshold() < 0) {
					// setSelectedThreshold also stores the value in the wrapped group, so after
					// this call the group holds the count rather than the negative value.
					setSelectedThreshold(new Integer(actualUsersCount));
				}
				else {
					setSelectedThreshold(new Integer(rg.getThreshold()));
				}
				thresholdOptions = new ArrayList/*SelectItem*/();
				for (int c = 1; c <= actualUsersCount; c++) {
					Integer integer = new Integer(c);
					thresholdOptions.add(new SelectItem(integer,integer.toString()));
				}
			}
		}
		 
	    public Integer getSelectedThreshold() {
			return selectedThreshold;
		}
		
		/**
		 * A null value is ignored. Otherwise the choice is pushed into the wrapped review group at
		 * once, so a picker selection changes the configuration without any further save step
		 * here.
		 */
		public void setSelectedThreshold(Integer selectedThreshold) {
			if (selectedThreshold != null) {
				this.selectedThreshold = selectedThreshold;
				if (isUserGroupGroup()) {
					getUserGroupReviewGroup().setThreshold(getSelectedThreshold());
				}
				else {
					getUsersReviewGroup().setThreshold(getSelectedThreshold());
				}
			}
		}
		
		public List getThresholdOptions() {
			return thresholdOptions;
		}
	}

	public static class UserGroupReviewGroupEntry extends AbstractReviewerGroupEntry {
		public UserGroupReviewGroupEntry(UserGroupReviewGroup rg) {
			super(rg);
		}
	}
	
	public static class UsersReviewGroupEntry extends AbstractReviewerGroupEntry {
		public UsersReviewGroupEntry(UsersReviewGroup rg) {
			super(rg);
		}
		
		/**
		 * The count is the number of stored uids, 0 when none are set.
		 */
		public int getActualUsersCount() {
			return getUsersReviewGroup().getUids() != null ? getUsersReviewGroup().getUids().length : 0;
		}
	}
	
	/**
	 * Reviewer groups for one named state, tied to either a ClearQuest or a custom configuration,
	 * set by whichever constructor was used.
	 */
	public static class StateSpecificReviewerGroupEntry {
		private UsersReviewGroupEntry fIndividualReviewersGroup;
		private UserGroupReviewGroupEntry[] fUserGroupReviewGroups;
		private String fStateName;
		private ClearQuestReviewConfiguration fClearQuestReviewConfiguration;
		private CustomReviewConfiguration fCustomReviewConfiguration;

		public StateSpecificReviewerGroupEntry(String stateName, ClearQuestReviewConfiguration config) {
			fStateName = stateName;
			fClearQuestReviewConfiguration = config;
		}
		
		public StateSpecificReviewerGroupEntry(String stateName, CustomReviewConfiguration config) {
			fStateName = stateName;
			fCustomReviewConfiguration = config;
		}
		
		/**
		 * Same ordering as the outer getReviewerGroups: individual reviewers first, then the user
		 * groups in stored order.
		 */
		public AbstractReviewerGroupEntry[] getReviewerGroups() {
			UsersReviewGroupEntry usersEntry = getIndividualReviewersGroup();
			UserGroupReviewGroupEntry[] userGroupEntries = getUserGroupReviewGroups();
			List/*AbstractReviewerGroupEntry*/ all = new ArrayList/*AbstractReviewerGroupEntry*/();
			if (usersEntry != null) {
				all.add(usersEntry);
			}
			if (userGroupEntries != null) {
				for (int rc = 0; rc < userGroupEntries.length; rc++) {
					all.add(userGroupEntries[rc]);					
				}
			}
			return (AbstractReviewerGroupEntry[]) all.toArray(new AbstractReviewerGroupEntry[all.size()]);
		}
		
		
		public UsersReviewGroupEntry getIndividualReviewersGroup() {
			return fIndividualReviewersGroup;
		}
		
		public UserGroupReviewGroupEntry[] getUserGroupReviewGroups() {
			return fUserGroupReviewGroups;
		}
		
		/**
		 * Same as the outer setter, but writes to the ClearQuest or custom configuration given to
		 * the constructor.
		 */
		public void setUserGroupReviewGroups(UserGroupReviewGroupEntry[] reviewers) {
			fUserGroupReviewGroups = reviewers;
		    UserGroupReviewGroup[] reviewGroups = null;
		    if (reviewers != null) {
		      reviewGroups = new UserGroupReviewGroup[reviewers.length];
		      for (int rc = 0; rc < reviewGroups.length; rc++) {
		        reviewGroups[rc] = reviewers[rc].getUserGroupReviewGroup();
		      }
		    }
		    (getCQConfiguration() != null ? getCQConfiguration() : getCustomConfiguration()).setUserGroupReviewerGroups(reviewGroups);
		}
		
		protected ClearQuestReviewConfiguration getCQConfiguration() {
			return fClearQuestReviewConfiguration;
		}
		
		protected CustomReviewConfiguration getCustomConfiguration() {
			return fCustomReviewConfiguration;
		}
		
		public String getStateName() {
			return fStateName;
		}
	
		public void setStateName(String stateName) {
			fStateName = stateName;
		}
	}
	
	private UserGroupReviewGroupEntry[] userGroupReviewGroups = null;
	private UsersReviewGroupEntry individualReviewersGroup = null;
	private UserAndUserGroupConfiguration configuration = null;
	private IUserInformation selectedNewReviewer = null;
	private boolean changed = false;
	private List allTeamspaces = null;
	private UserGroup selectedReviewUserGroup;
	private ResourceGroup selectedReviewTeamspace;

	/**
	 * Wraps each review group in a row entry, in the same order. Null input yields null, not an
	 * empty array.
	 */
	static UserGroupReviewGroupEntry[] getReviewerTableEntries(UserGroupReviewGroup[] reviewerGroups) {
		UserGroupReviewGroupEntry[] userEntries = null;
		if (reviewerGroups != null) {
			userEntries = new UserGroupReviewGroupEntry[reviewerGroups.length];
			for (int ruc = 0; ruc < reviewerGroups.length; ruc++) {
				userEntries[ruc] = new UserGroupReviewGroupEntry(reviewerGroups[ruc]);
			}
			return userEntries;
		}
		return userEntries;
	}
	  
	/**
	 * The configuration must be stored first because the next two lines read from it. The
	 * user-group setter then writes the same wrapped groups back into the configuration.
	 */
	public UserAndUserGroupReviewProcessInfo(int reviewType, UserAndUserGroupConfiguration configuration) {
		fReviewType = reviewType;
		setConfiguration(configuration);
		setIndividualReviewersGroup(new UsersReviewGroupEntry(getConfiguration().getUsersReviewerGroup()));
		setUserGroupReviewGroups(getReviewerTableEntries(getConfiguration().getUserGroupReviewerGroups()));
	}

	public UserGroupReviewGroupEntry[] getUserGroupReviewGroups() {
		return userGroupReviewGroups;
	}
	
	/**
	 * Returns the individual-reviewers row first, then each user-group row. The result is an empty
	 * array, never null, when neither is set.
	 */
	public AbstractReviewerGroupEntry[] getReviewerGroups() {
		UsersReviewGroupEntry usersEntry = getIndividualReviewersGroup();
		UserGroupReviewGroupEntry[] userGroupEntries = getUserGroupReviewGroups();
		List/*AbstractReviewerGroupEntry*/ all = new ArrayList/*AbstractReviewerGroupEntry*/();
		if (usersEntry != null) {
			all.add(usersEntry);
		}
		if (userGroupEntries != null) {
			for (int rc = 0; rc < userGroupEntries.length; rc++) {
				all.add(userGroupEntries[rc]);					
			}
		}
		return (AbstractReviewerGroupEntry[]) all.toArray(new AbstractReviewerGroupEntry[all.size()]);
	}
	
	/**
	 * Builds the same array, in the same order, as getReviewerGroups.
	 */
	public AbstractReviewerGroupEntry[] getStateSpecificReviewerGroups() {
		UsersReviewGroupEntry usersEntry = getIndividualReviewersGroup();
		UserGroupReviewGroupEntry[] userGroupEntries = getUserGroupReviewGroups();
		List/*AbstractReviewerGroupEntry*/ all = new ArrayList/*AbstractReviewerGroupEntry*/();
		if (usersEntry != null) {
			all.add(usersEntry);
		}
		if (userGroupEntries != null) {
			for (int rc = 0; rc < userGroupEntries.length; rc++) {
				all.add(userGroupEntries[rc]);					
			}
		}
		return (AbstractReviewerGroupEntry[]) all.toArray(new AbstractReviewerGroupEntry[all.size()]);
	}


	/**
	 * Keeps the entry array and the configuration in step: the unwrapped groups are passed to the
	 * configuration in the same order, and a null array clears them there.
	 */
	public void setUserGroupReviewGroups(UserGroupReviewGroupEntry[] reviewers) {
		userGroupReviewGroups = reviewers;
	    UserGroupReviewGroup[] reviewGroups = null;
	    if (reviewers != null) {
	      reviewGroups = new UserGroupReviewGroup[reviewers.length];
	      for (int rc = 0; rc < reviewGroups.length; rc++) {
	        reviewGroups[rc] = reviewers[rc].getUserGroupReviewGroup();
	      }
	    }
	    getConfiguration().setUserGroupReviewerGroups(reviewGroups);
	}

	public UserAndUserGroupConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(UserAndUserGroupConfiguration configuration) {
		this.configuration = configuration;
	}
	  
	/**
	 * One option for each value from 1 to the number of individual reviewers. Example: 3 uids give
	 * options 1, 2, 3, and 0 uids give an empty list.
	 */
	public List/*SelectItem*/ getReviewUsersThresholdOptions() {
		List list = new ArrayList();
		int total = getIndividualReviewersCount();
		for (int i = 1; i <= total; i++) {
			list.add(new SelectItem(new Integer(i), Integer.toString(i)));
	    }
	    return list;
	}
	  
	private int getIndividualReviewersCount() {
		String[] uids = getConfiguration().getUsersReviewerGroup().getUids();
		int count = 0;
		if (uids != null) {
			count = uids.length;
		}
		return count;
	}
	  
	/**
	 * A negative stored threshold is reported as the reviewer count, matching what
	 * refreshThresholdOptions selects.
	 */
	public Integer getReviewUsersThreshold() {
		Integer val = new Integer(getConfiguration().getUsersReviewerGroup().getThreshold());
		if (val.intValue() < 0) {
			val = new Integer(getIndividualReviewersCount());
		}
		return val;
	}
	  
	/**
	 * A null choice is ignored so the stored threshold is kept.
	 */
	public void setReviewUsersThreshold(Integer thresholdOption) {
		if (thresholdOption != null) {
			getConfiguration().getUsersReviewerGroup().setThreshold(thresholdOption);
	    }
	}
	  
	/**
	 * Returns false and changes nothing when the uid is already present. Otherwise the uid is
	 * appended and the threshold goes up by one. Example: 2 uids with threshold 2 become 3 uids
	 * with threshold 3. A negative threshold becomes 1. The reviewer must not be null, since its
	 * uid is read.
	 */
	public boolean addReviewer(IUserInformation reviewer) {
		String[] reviewers = getConfiguration().getUsersReviewerGroup().getUids();
		int currentLength = reviewers == null ? 0 : reviewers.length;
	    for (int i = 0; i < currentLength; i++) {
	        if (reviewer.getUid().equals(reviewers[i])) {
	        	return false;
	        }
	    }
	    String[] newReviewers = new String[currentLength+1];
	    if (currentLength > 0) {
	    	System.arraycopy(reviewers, 0, newReviewers, 0, currentLength);
	    }
   	    newReviewers[currentLength] = reviewer.getUid();
   	    getConfiguration().getUsersReviewerGroup().setUids(newReviewers);

   	    int currentThreshold = getConfiguration().getUsersReviewerGroup().getThreshold();
   	    getConfiguration().getUsersReviewerGroup().setThreshold((currentThreshold < 0) ? 1 : currentThreshold + 1);
   	    setChanged(true);
		// Rebuilds the picker so it offers the new count and shows the updated threshold.
		individualReviewersGroup.refreshThresholdOptions();
   	    return true;
	}
	  
	/**
	 * Reading the selection may choose a default group from the current teamspace. Nothing is
	 * added or marked changed when that teamspace offers no unassigned group.
	 */
	public void addReviewUserGroup() throws IRepositoryAccess.ResourceGroupNotFoundException {
		UserGroup selected = getSelectedReviewUserGroup();
		if (selected != null) {
			addReviewerUserGroup(selected);
			setChanged(true);
		}
	}
	  
	/**
	 * Matches rows by display id and drops every match. The configuration is rewritten and the
	 * page marked changed only when at least one row was removed. groupID must be non-null.
	 */
	public void removeReviewerGroup(String groupID) {
		boolean removed = false;
		List newReviewerUserGroupList = new ArrayList();
		UserGroupReviewGroupEntry[] userGroups = getUserGroupReviewGroups();
		if (userGroups != null) {
			for (int rc = 0; rc < userGroups.length; rc++) {
				if (!groupID.equals(userGroups[rc].getDisplayID())) {
					newReviewerUserGroupList.add(userGroups[rc]);
				} else {
					removed = true;
				}
			}
		}
		
		if (removed) {
			setUserGroupReviewGroups((UserGroupReviewGroupEntry[]) newReviewerUserGroupList.toArray(new UserGroupReviewGroupEntry[newReviewerUserGroupList.size()]));
			setChanged(true);
		}
	}
	  
	/**
	 * Drops every occurrence of uid, then sets the threshold to the remaining count. Example: 3
	 * uids, remove 1, threshold 2. The reset and the changed flag happen even when the uid was not
	 * present.
	 */
	public void removeReviewer(String uid) {
	    List newReviewerList = new ArrayList();
	    String[] reviewers = getConfiguration().getUsersReviewerGroup().getUids();
	    if (reviewers != null) {
	    	for (int rc = 0; rc < reviewers.length; rc++) {
	    		if (!uid.equals(reviewers[rc])) {
	    			newReviewerList.add(reviewers[rc]);
	    		}
	    	}
	    }
	    getConfiguration().getUsersReviewerGroup().setUids((String[]) newReviewerList.toArray(new String[newReviewerList.size()]));
	    getConfiguration().getUsersReviewerGroup().setThreshold(newReviewerList.size());
	    setChanged(true);

	    individualReviewersGroup.refreshThresholdOptions();
	}
	  
	public IUserInformation getSelectedNewReviewer() {
		return selectedNewReviewer;
	}
	  
	public void setSelectedNewReviewer(IUserInformation selectedNewUser) {
		selectedNewReviewer = selectedNewUser;
	}

	public boolean isChanged() {
		return changed;
	}
	  
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	  
	/**
	 * Built once from the repository and cached. Each item's value is the ResourceGroup and its
	 * label is the group name. The local list shadows the field only inside the block, so the
	 * cached field is what gets returned.
	 */
	public List getNewReviewUserGroupTeamspaceList() {
		if (allTeamspaces == null) {
			IRepositoryAccess ram = IRepositoryAccess.FACTORY.getInstance();
			List allTeamspaces = ram.getResourceGroups();
			this.allTeamspaces = new ArrayList();
			if (allTeamspaces != null) {
				for (int gc = 0; gc < allTeamspaces.size(); gc++) {
					ResourceGroup rg = (ResourceGroup) allTeamspaces.get(gc);
					this.allTeamspaces.add(new SelectItem(rg, rg.getName()));
				}
			}
		}
		return allTeamspaces;
	}
	   
	/**
	 * Queries the repository for the selected teamspace on every call and keeps only user groups
	 * not already configured as reviewers, labelled with their translated names. An empty list
	 * means every group is already used or the teamspace has none.
	 */
	private List fetchNewReviewUserGroupsList() throws IRepositoryAccess.ResourceGroupNotFoundException {
		IRepositoryAccess ram = IRepositoryAccess.FACTORY.getInstance();
		RAMDataRoot rdr = ram.getResourceGroup(getSelectedReviewTeamspace().getId(), true);
		List userGroups =rdr.getUsergroups();
		List allTeamspaceUserGroups = new ArrayList();
		if (userGroups != null) {		    
			for (int userGroupCount = 0; userGroupCount < userGroups.size(); userGroupCount++) {
				UserGroup ug = (UserGroup) userGroups.get(userGroupCount); 
				if(!existingUserGroup(ug)) {
					allTeamspaceUserGroups.add(new SelectItem(ug, SDOUtility.getTranslatedUserGroupName(ug, null)));

				}
			}
		    return allTeamspaceUserGroups;
	    }
		return allTeamspaceUserGroups;
	}
	  
	/**
	 * Matches by id against the configured user-group rows. Returns false when there are none.
	 */
	public boolean existingUserGroup(UserGroup ug){
		for(int i=0; (userGroupReviewGroups != null) && (i<userGroupReviewGroups.length); i++){
			if(ug.getId() == userGroupReviewGroups[i].getUserGroupReviewGroup().getUserGroupID()){
				return true;
			} 
		}
		return false;
	}


	/**
	 * The previously chosen user group belongs to the old teamspace, so it is cleared and
	 * getSelectedReviewUserGroup picks again.
	 */
	public void setSelectedReviewTeamspace(ResourceGroup selectedReviewTeamspace) {
		this.selectedReviewTeamspace = selectedReviewTeamspace;
		selectedReviewUserGroup = null;
	}


	/**
	 * Defaults first to the first teamspace, then to the one whose id equals getGroup()'s id, with
	 * the last match winning. The cached list must be non-empty and the group must be set.
	 */
	public ResourceGroup getSelectedReviewTeamspace() {
		if (selectedReviewTeamspace == null) {
			selectedReviewTeamspace = (ResourceGroup) ((SelectItem) getNewReviewUserGroupTeamspaceList().get(0)).getValue();
			for (int i = 0; i < getNewReviewUserGroupTeamspaceList().size(); i++) {
				if (((ResourceGroup) ((SelectItem) getNewReviewUserGroupTeamspaceList().get(i)).getValue()).getId() == getGroup().getId()) {
					selectedReviewTeamspace = (ResourceGroup) ((SelectItem) getNewReviewUserGroupTeamspaceList().get(i)).getValue();
				}
			}
		}
		return selectedReviewTeamspace;
	  }
	  
	  public void setSelectedReviewUserGroup(UserGroup selectedReviewUserGroup) {
			this.selectedReviewUserGroup = selectedReviewUserGroup;
	 }
	  
	  /**
	   * Re-selects when nothing is chosen or the choice is from another teamspace, taking the
	   * first unassigned group. If the teamspace offers none, the current value is returned
	   * unchanged. The list is fetched twice here, so two repository queries run.
	   */
	  public UserGroup getSelectedReviewUserGroup() throws IRepositoryAccess.ResourceGroupNotFoundException {
			if (selectedReviewUserGroup == null ||
					selectedReviewUserGroup.getResourceGroup().getId() != getSelectedReviewTeamspace().getId()) {
				if (fetchNewReviewUserGroupsList().size() > 0) {
					selectedReviewUserGroup = (UserGroup) ((SelectItem) fetchNewReviewUserGroupsList().get(0)).getValue();
				}
			}
			return selectedReviewUserGroup;
	 }
	
	  /**
	   * Appends a row whose threshold is -1, which the row then shows as its member count. There
	   * is no duplicate check here. The picker list leaves out configured groups through
	   * existingUserGroup. The changed flag is not set. addReviewUserGroup sets it.
	   */
	  public void addReviewerUserGroup(UserGroup reviewerUserGroup) {
		    UserGroupReviewGroupEntry[] reviewerUserGroups = getUserGroupReviewGroups();
		    int currentLength = reviewerUserGroups == null ? 0 : reviewerUserGroups.length;
		    UserGroupReviewGroupEntry[] newReviewerUserGroups = new UserGroupReviewGroupEntry[currentLength+1];
		    if (currentLength > 0) {
		      System.arraycopy(reviewerUserGroups, 0, newReviewerUserGroups, 0, currentLength);
		    }
		    newReviewerUserGroups[currentLength] = new UserGroupReviewGroupEntry(new UserGroupReviewGroup(reviewerUserGroup.getId(), -1));
		    setUserGroupReviewGroups(newReviewerUserGroups);
		  }

	public UsersReviewGroupEntry getIndividualReviewersGroup() {
		return individualReviewersGroup;
	}

	/**
	 * Private, so only the constructor sets this row, which addReviewer and removeReviewer assume
	 * is non-null.
	 */
	private void setIndividualReviewersGroup(UsersReviewGroupEntry individualReviewersGroup) {
		this.individualReviewersGroup = individualReviewersGroup;
	}

	public int getReviewType() {
		return fReviewType;
	}

	public void setReviewType(int reviewType) {
		fReviewType = reviewType;
	}

	/**
	 * Each predicate compares the stored type with one TYPE_ constant.
	 */
	public boolean isClearQuestReview() {
		if (getReviewType() == TYPE_CLEARQUEST_REVIEW) {
			return true;
		}
		return false;
	}	
	
	public boolean isCustomReview() {
		if (getReviewType() == TYPE_CUSTOM_REVIEW) {
			return true;
		}
		return false;
	}	

	public boolean isDefaultReview() {
		if (getReviewType() == TYPE_BUILTIN_REVIEW) {
			return true;
		}
		return false;
	}	
	
	public boolean isAsIsReview() {
		if (getReviewType() == TYPE_ASIS_REVIEW) {
			return true;
		}
		return false;
	}	

	public boolean isPolicyReview() {
		if (getReviewType() == TYPE_POLICY_REVIEW) {
			return true;
		}
		return false;
	}	
}
