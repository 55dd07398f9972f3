/*
 * Backs a group's user administration page and its role-assignment wizard. getTableEntries builds
 * a sorted table of the group's users from the group helper's user root, filtered by a text filter
 * and by a selected role kept in the view root attributes. The wizard keeps its search results in
 * the session map under RESULT_KEY, derives target users from them, and merges those users' roles
 * with the group's roles in getAllRoles. updateRoles writes the checked roles to every target
 * user, and resetWizard then drops the wizard caches. The clearWizard flag defers that reset until
 * the next read of the search results.
 */
package pagecode.admin.group;

import com.ibm.faces.component.UIRequest;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.util.SDOUtility;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

public class Users extends AdminGroupBase {
       
	/**
	 * Request parameter names that getTableEntries reads. SELECTED_ROLE_KEY is the view root
	 * attribute that keeps the chosen role filter between requests within the same view.
	 */
	private static final String ROLE_FILTER_LIST_PARM_NAME = "roleFilterList";
	private static final String TEXT_FILTER_PARM_NAME = "textFilter";
	private static final String SELECTED_ROLE_KEY = "selectedRole";
	/**
	 * When true, the next getSearchResults call runs resetWizard and lowers the flag;
	 * setClearWizard sets it from a string.
	 */
	private boolean clearWizard = false;
	private boolean searchLDAP = false;
	/**
	 * Select items cached by getRoles; null means they are rebuilt on the next read.
	 */
	private List<SelectItem> roles;
	private RepositoryRole selectedRole;
	private RAMDataRoot groupRoot;
	private RAMDataRoot userRoot;
	/**
	 * Case-insensitive substring matched against translated user names; null or empty disables the
	 * filter.
	 */
	private String txtFilter = null;
	/**
	 * Table cache; setTableEntries(null) forces getTableEntries to rebuild it.
	 */
	private TableEntry[] userEntries;
	/**
	 * Copy of the session entry under RESULT_KEY, which getSearchResults reloads on every call.
	 */
	private SearchUserResultEntry[] resultEntries;
	private RolesHelper.TableEntry[] allRoles;
	private RolesHelper.TableEntry[] assignedRoles;
	private RepositoryRole[] currentUserRoles;
	private RepositoryRole[] currentUserGroupRoles;
	private RepositoryRole[] baseGroupRoles;
 
	/**
	 * Session map keys shared by searchUsers, getSearchResults, setClearWizard and resetWizard.
	 */
	public static final String  RESULT_KEY 			= "userResults";
	public static final String  RESULT_EXCEEDED_KEY = "userResultsExceeded";
	private IUser[] targetUsers;
	
    private RolesHelper roleHelper;
    private GroupsHelper groupHelper;
    private static Logger logger = Logger.getLogger(Users.class);

	
	/**
	 * Static, so one "any" pseudo role is shared by every instance; getTableEntries recognises it
	 * by identity, not by id.
	 */
	private static RepositoryRole anyPseudoRole;
	protected UIComponent roleFilterList;
	private String searchText;
	private boolean maxResultsExceeded = false;
	
	/**
	 * One row of the user table; the system users carry image 1 and cannot be selected.
	 */
	public static class TableEntry
    {
        private String userName;
        private String uid;
        private boolean Selected = false;
        private boolean canSelect = true;
        private RolesHelper.TableEntry[] roles;
        private GroupsHelperTableEntry[] groups;
        private String image;
        private String imageHoverText;
        
		public RolesHelper.TableEntry[] getRoles() {
			return roles;
		}

		public void setRoles(RolesHelper.TableEntry[] roles) {
			this.roles = roles;
		}

        public String getUserName()
        {
            return userName;
        }

        public void setUserName(String userName)
        {
            this.userName = userName;
        }

        public String getUid()
        {
            return uid;
        }

        public void setUid(String uid)
        {
            this.uid = uid;
        }

        public boolean isSelected()
        {
            return Selected;
        }

        public void setSelected(boolean selected)
        {
            Selected = selected;
        }

        public String getImage()
        {
            return image;
        }

        public void setImage(String image)
        {
            this.image = image;
        }
        
        /**
         * Derives the hover text from the image path only when none was set explicitly.
         */
        public String getImageHoverText()
        {
            if(imageHoverText == null)
            {
                imageHoverText = RAMImageRegistry.getImageHoverText(image);
            }
            
            return imageHoverText;
        }
        
        public void setImageHoverText(String imageHoverText)
        {
            this.imageHoverText= imageHoverText;
        }
        
        public boolean isCanSelect()
        {
            return canSelect;
        }
        
        public void setCanSelect(boolean canSelect)
        {
            this.canSelect = canSelect;
        }
        
        /**
         * Lists the uid followed by each role name, each preceded by a comma, e.g. "jdoe:
         * ,Admin,User"; roles must have been set first.
         */
        public String toString()
        {
        	StringBuffer sb = new StringBuffer(getUid());
        	sb.append(": ");

        	final RolesHelper.TableEntry[] roles = getRoles(); 
        	for(int i=0; i < roles.length; i++){
        		sb.append(",");
        		sb.append(roles[i].getRoleName());
        	}
        	
        	return sb.toString();
        }

		public GroupsHelperTableEntry[] getGroups() {
			return groups;
		}

		public void setGroups(GroupsHelperTableEntry[] groups) {
			this.groups = groups;
		}
    }


	/**
	 * Loads the selected group once; if it is not found, an empty data root is used instead, so
	 * getRoles then offers only the "any" item.
	 */
	private RAMDataRoot getGroupRoot()
	{
		if(groupRoot == null)
		{
			try 
			{
				groupRoot = getRAMRepositoryAccess().getResourceGroup(getSelectedGroup().getId(),
								 false);
			} catch (IRepositoryAccess.ResourceGroupNotFoundException e) 
			{
				groupRoot = getRAMRepositoryAccess().createEmptyDataRoot();
			}			
		}
		
		return groupRoot;
	}
	
	/**
	 * Taken from the group helper and cached; setTableEntries(null) clears it so the next table
	 * build fetches it again.
	 */
	private RAMDataRoot getUserRoot()
	{
		if(userRoot == null)
		{
			userRoot = this.getGroupHelper().getUserRoot();
		}
		
		return userRoot;
	}
	
	private RepositoryRole getAllRole()
	{
		if(anyPseudoRole == null)
		{
			anyPseudoRole = SDOFactory.eINSTANCE.createRepositoryRole();
			anyPseudoRole.setName(WebMessages.getString("admin_teamspace_users_any"));
		}
		
		return anyPseudoRole;
	}
	
	/**
	 * Builds the list once: non-hidden group roles, sorted, with the "any" pseudo role inserted at
	 * index 0 after sorting so it always stays first. Building also resets the filter to "any" and
	 * stores that choice in the view root.
	 */
	public List<SelectItem> getRoles()
	{
		if(roles == null)
		{
			RAMDataRoot root = getGroupRoot();
			List<RepositoryRole> rr = root.getRepositoryRoles();
			roles = new ArrayList<SelectItem>(rr.size()+1);
			RepositoryRole all = getAllRole();
			RepositoryRole r;
			for(int i=0; i < rr.size(); i++)
			{
				r = rr.get(i);
				if (!r.isHidden()) {
					roles.add(new SelectItem(r,r.getName()));
				}
			}
			sortItems(roles);
			roles.add(0,new SelectItem(all,all.getName()));	
			selectedRole = all;
		    getFacesContext().getViewRoot().getAttributes().put(SELECTED_ROLE_KEY, selectedRole);
		}		
		
		return roles;
	}
	
	/**
	 * Discards the value, so a submitted list never replaces the one getRoles built.
	 */
	public void setRoles(List roles){}
	
	/**
	 * Drops the role and table caches so the next reads rebuild them from the currently selected
	 * group.
	 */
	protected void clearContext() 
	{
		selectedRole = null;
		roles = null;
		userRoot = null;
		roleHelper = null;
		setTableEntries(null);
	}
	
	/**
	 * Falls back to the view root attribute, so a choice made in an earlier request of the same
	 * view is still seen.
	 */
	public RepositoryRole getSelectedRole()
	{
		if(selectedRole == null){
			selectedRole = (RepositoryRole) getFacesContext().getViewRoot().getAttributes().get(SELECTED_ROLE_KEY);
		}
		return selectedRole;
	}
	
	public void setSelectedRole(RepositoryRole selectedRole)
	{
		// Only a different role id counts as a change; a change stores the role in the view root
		// and clears the table so it is refiltered.
		if(getSelectedRole() == null || getSelectedRole().getId() != selectedRole.getId()){
			this.selectedRole = selectedRole;		
			getFacesContext().getViewRoot().getAttributes().put(SELECTED_ROLE_KEY, selectedRole);
			setTableEntries(null);
		}
	}


	/**
	 * The two system uids get image 1 and are made unselectable; every other user gets image 0.
	 * Roles and groups come from the helpers bound to the selected group.
	 */
	private TableEntry createEntry(User user){
		TableEntry e = new TableEntry();
		final String uid = user.getUserid();  
		e.setUid(uid);
		e.setUserName(SDOUtility.getTranslatedUserName(user,getLocale()));
		if (uid.equals("ram.anyuser") || uid.equals("ram.registereduser")) {
			e.setImage(RAMImageRegistry.getImagePath(1));
            e.setImageHoverText(RAMImageRegistry.getImageHoverText(1));
            e.setCanSelect(false);
		} else{
			e.setImage(RAMImageRegistry.getImagePath(0));
            e.setImageHoverText(RAMImageRegistry.getImageHoverText(0));
		}
		e.setRoles(getRoleHelper().createUserRoleEntries(user));
		e.setGroups(getGroupHelper().createUserGroupEntries(user));
		return e; 
	}
	
	/**
	 * Same as the User variant but for a security-layer user, whose role entries are built through
	 * the IUser overload.
	 */
	private TableEntry createEntry(IUser user){
		TableEntry e = new TableEntry();
		final String uid = user.getUid();  
		e.setUid(uid);
		e.setUserName(user.getName(getLocale()));
		if (uid.equals("ram.anyuser") || uid.equals("ram.registereduser")) {
			e.setImage(RAMImageRegistry.getImagePath(1));
            e.setImageHoverText(RAMImageRegistry.getImageHoverText(1));
            e.setCanSelect(false);
		} else{
			e.setImage(RAMImageRegistry.getImagePath(0));
            e.setImageHoverText(RAMImageRegistry.getImageHoverText(0));
		}
		e.setRoles(getRoleHelper().createUserRoleEntries(user,false));
		e.setGroups(getGroupHelper().createUserGroupEntries(user));
		return e; 
	}
	
	/**
	 * Rebuilds only when the cache is null: applies request filters, adds the two system users,
	 * filters the group's users by text and role, then sorts the result.
	 */
	public TableEntry[] getTableEntries()
	{
		if(userEntries == null)
		{
			RAMDataRoot root = getUserRoot();
			
			List users = root.getUsers();
			
			// take the text and role filters from the request parameters, if set
			if (UIRequest.getParameter(TEXT_FILTER_PARM_NAME) != null) {
				// A text filter sent in the request replaces the stored one and stays in place for
				// later builds.
				setTxtFilter((String) UIRequest.getParameter(TEXT_FILTER_PARM_NAME));
			}

			if (UIRequest.getParameter(ROLE_FILTER_LIST_PARM_NAME) != null) {
				
				// -1 is the "no valid id" value; an unparsable id is logged and the current role
				// selection is kept.
				int roleId = -1;
				try {
					roleId = Integer.parseInt((String)UIRequest.getParameter(ROLE_FILTER_LIST_PARM_NAME));
				} catch (NumberFormatException e) {
					logger.error("Invalid role id passed in ajax request: "+(String)UIRequest.getParameter(ROLE_FILTER_LIST_PARM_NAME));
				}
				
				// An id that matches no role of the group also leaves the selection unchanged; a
				// match goes through setSelectedRole, which clears userEntries and userRoot, but
				// this build already holds its root.
				if (roleId > -1) {
					
					Iterator iter = root.getRepositoryRoles().iterator();
					while (iter.hasNext()) {
						RepositoryRole role = (RepositoryRole)	iter.next();
						if (role.getId() == roleId) {
							setSelectedRole(role);
						}  
					}
				}

			}
	
			// The two system users are always added first, whatever the filters are; the loop
			// below skips them so they do not appear twice.
			List entries = new ArrayList(users.size()+2);
			
			entries.add(createEntry(SecurityManager.getManager().getUser("ram.anyuser")));
			entries.add(createEntry(SecurityManager.getManager().getUser("ram.registereduser")));

			
			for(int i=0; i < users.size(); i++)
			{
				User u = (User) users.get(i);
				
				if(u.getUserid().equals("ram.anyuser") || u.getUserid().equals("ram.registereduser"))
						continue;
				
				// Example: filter "SM" matches "John Smith" because both sides are lowercased
				// before indexOf.
				if(txtFilter != null && txtFilter.length() > 0){
					String cName = SDOUtility.getTranslatedUserName(u,getLocale());
					if(cName.toLowerCase().indexOf(txtFilter.toLowerCase()) < 0)
						continue;
				}
				TableEntry e = createEntry(u);
				RolesHelper.TableEntry[] roles = e.getRoles();
				// A user matches when any of its roles has the selected role's id, so a user with
				// no roles only appears when "any" is selected.
				boolean match = false; 
				for (int j = 0; j < roles.length; j++) {
					match |= (getSelectedRole() == null || roles[j].getRoleId() == getSelectedRole().getId());
				}
				// Identity comparison with the pseudo role lets "any" show every user that passed
				// the text filter.
				if(match || getSelectedRole() == getAllRole())
					entries.add(e);
			}
			
			userEntries = (TableEntry[]) entries.toArray(new TableEntry[entries.size()]);

			// system users first, then by name
			Arrays.sort(userEntries,new Comparator()
					{
						private Collator collator;
						{
							// Locale-aware collation, so names sort by the rules of the page's
							// locale rather than by character codes.
							collator = Collator.getInstance(getLocale());
						}
						public int compare(Object o1, Object o2) {
							TableEntry e1 = (TableEntry)o1;
							TableEntry e2 = (TableEntry) o2;
							
							// System entries carry the icon getImagePath(1), which is built anew on
							// each call, so the paths are compared by value. A plain icon mismatch
							// sorts system entries first, and two system entries fall back to name order.
							if(RAMImageRegistry.getImagePath(1).equals(e1.getImage()))
							{
								if(!RAMImageRegistry.getImagePath(1).equals(e2.getImage()))
									return -1;
								return collator.compare(e1.getUserName(),e2.getUserName());
							} else if(RAMImageRegistry.getImagePath(1).equals(e2.getImage()))
								return 1;
							
							return collator.compare(e1.getUserName(),e2.getUserName());
						}
					
					});
			
		}
		

		return userEntries;
	}
	
	/**
	 * Also clears userRoot, so passing null makes the next getTableEntries reload users from the
	 * group helper.
	 */
	public void setTableEntries(TableEntry[] entries){
		userRoot = null;
		userEntries = entries;
	}
	
	
	public String getTxtFilter()
	{
		return txtFilter;
	}
	
	public void setTxtFilter(String txtFilter){
		this.txtFilter = txtFilter;
	}

	/**
	 * Resolves the "userId" request parameter through the security manager before removing it.
	 */
	public String removeUser()
	{
		String uid = (String)UIRequest.getParameter("userId");
        IUser user = SecurityManager.getManager().getUser(uid);
		return removeUser(user);
	}

	/**
	 * Removes only the roles the user holds explicitly in the selected group, acting as the
	 * current user. Returning null keeps JSF on the same view, and the table is rebuilt on the
	 * next read.
	 */
	private String removeUser(IUser user)
	{
	    RepositoryRole[] rr = user.getExplicitRolesInGroup(user, getSelectedGroup());
	    user.removeGroupRoles(getRAMUser(), rr);
		setTableEntries(null);
		return null;
	}
	
	/**
	 * Ignores the value; the page holds no image of its own.
	 */
	public void setImage(String image) {
		
	}
	
    /**
     * Bound to the group selected at first use; clearContext drops it so a later call binds to the
     * new group.
     */
    private RolesHelper getRoleHelper()
    {
        if(roleHelper == null)
        {
            roleHelper = new RolesHelper(getSelectedGroup());
        }
        
        return roleHelper;
    }
    
	private GroupsHelper getGroupHelper()
	{
		if(groupHelper == null)
			groupHelper = new GroupsHelper(getSelectedGroup());

		return groupHelper;
	}

    /**
     * The session is the source of truth: results are reloaded from it on every call, and a
     * missing exceeded flag leaves the previous value. A search runs only when nothing is stored
     * and the search text is non-empty.
     */
    public SearchUserResultEntry[] getSearchResults()
    {
    	if (clearWizard) {
    		resetWizard();
    		clearWizard = false;
    	}
    	resultEntries = (SearchUserResultEntry[])getFacesContext().getExternalContext().getSessionMap().get(RESULT_KEY);
    	Boolean max = (Boolean)getFacesContext().getExternalContext().getSessionMap().get(RESULT_EXCEEDED_KEY);
    	if (max != null) {
    		maxResultsExceeded = max.booleanValue();
    	} 
    	if (resultEntries == null && getSearchText() != null && !getSearchText().equals("")) {
    		searchUsers();
    	}
        return resultEntries;
    }
    
    /**
     * Collects results until the iterator ends or reports the maximum was hit; results gathered
     * before that are kept, and the iterator is closed either way. The sorted array is then
     * published to the session.
     */
    private SearchUserResultEntry[] searchUsers()
    {
      	maxResultsExceeded = false;
    	ClosableIterator<UserResultEntry> ci = UserSearchUtilities.searchSpecificUsers(getSearchText(),getSearchLDAP());
    	List<SearchUserResultEntry> sur = new ArrayList<SearchUserResultEntry>();
    	try {
        	while (ci.hasNext()) {	
				SearchUserResultEntry res = (SearchUserResultEntry) ci.next();
				sur.add(res);
			}
    	}
    	catch (CustomUserInformationFactory.MaximumResultsHitException m) {
    		maxResultsExceeded = true;
    	}
    	finally {
    		ci.close();
    	}
    	resultEntries = sur.toArray(new SearchUserResultEntry[sur.size()]);
    	UserSearchUtilities.sortResults(resultEntries, SessionHandler.getSessionHandler().getLocale());
    	getFacesContext().getExternalContext().getSessionMap().put(RESULT_KEY, resultEntries);
    	// only add the search exceeds flag to the session state if it exceeded results
    	if (maxResultsExceeded) {
    		getFacesContext().getExternalContext().getSessionMap().put(RESULT_EXCEEDED_KEY, Boolean.valueOf(maxResultsExceeded));
    	} else {
    		getFacesContext().getExternalContext().getSessionMap().remove(RESULT_EXCEEDED_KEY);
    	}
    	return resultEntries;
    }
    
    public String getSearchText()
    {    	
        return searchText;
    }
    
    /**
     * Only replaces the text; stored results stay in the session, so a new text starts a search
     * only after the results are cleared.
     */
    public void setSearchText(String text)
    {
      if(searchText == null || !searchText.equals(text))
        {
        	searchText = text;
        }
    }
    
    public boolean getSearchLDAP(){
    	return searchLDAP;
    }
    
    public void setSearchLDAP(boolean scope){
    	searchLDAP = scope;
    }
    
    /**
     * The scope choice is only offered when custom user information is configured.
     */
    public boolean isShowSearchScopeOption(){
    	return CustomUserInformationManager.isValidCustomUserInformation();
    }
    
    private FacesMessage anonymousMsg = null;
    
    /**
     * Built once per wizard run, and resetWizard clears it. The info message is attached to the
     * dialog only when a target user is ram.anyuser, but the summary is returned in every case.
     */
    public String getAnonymousMsg() {
    	if (anonymousMsg == null) {
    		anonymousMsg = new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("help_dialog_assign_roles_2_msg"), WebMessages.getString("help_dialog_assign_roles_2_msg"));
    		IUser[] users = getTargetUsers();

    		for(int i=0; i < users.length; i++){
    			if (users[i].getUid().equals("ram.anyuser")) {
    				getFacesContext().addMessage("userSearchForm:userSearchDialog", anonymousMsg);
    				break;
    			}
    		}
    	}
		return  anonymousMsg.getSummary();
    }
    
    public boolean isShowFindUsersPanel()
    {
		// Resets here without lowering the flag; the getSearchResults call below then sees the
		// flag, resets once more and lowers it.
		if (clearWizard) {
			resetWizard();
		}
		// show the user search panel only while no search results are selected
		if (getSelectedUserResults().size() == 0) {
			return true;
		}
		return false;
    }

    /**
     * Each call to getSearchResults reloads resultEntries from the session, and the loop reads
     * that refreshed field.
     */
    private List getSelectedUserResults()
	{
		List selectedTypes = new ArrayList();
		// no search results yet
		if (getSearchResults() == null) return selectedTypes; 
		for (int i = 0; i < getSearchResults().length; i++) {
			if (resultEntries[i].isSelected()) {
				selectedTypes.add(resultEntries[i]);
			}
		}
		return selectedTypes;
	}
    
    public boolean isAnonymousUser()
    {
    	// With no target users the wizard treats the target as anonymous.
    	return getTargetUsers().length > 0 ? getTargetUsers()[0].isAnonymous() : true;
    }
    
    /**
     * Cached until resetWizard, so later changes to the search results do not change the targets
     * until then.
     */
    public IUser[] getTargetUsers(){
        
        if(targetUsers == null)
        {
            targetUsers = UserSearchUtilities.getTargetUsers(getSearchResults());
        }
        return targetUsers;
    }
    
    /**
     * Names at most three users; with five targets the "4_or_more" pattern still gets only the
     * first three names.
     */
    public String getSelectedUsersString()
    {    
        IUser[] users = getTargetUsers();
        
        switch(users.length)
        {
            case 0:
                return "";
            case 1:
                return MessageFormat.format(WebMessages.getString("dialog_admin_usersRoles_users_1"), users[0].getName());
            case 2:
                return MessageFormat.format(WebMessages.getString("dialog_admin_usersRoles_users_2"), users[0].getName(), users[1].getName()); 
            case 3:
                return MessageFormat.format(WebMessages.getString("dialog_admin_usersRoles_users_3"), users[0].getName(), users[1].getName(), users[2].getName());  
            default:  
                return MessageFormat.format(WebMessages.getString("dialog_admin_usersRoles_users_4_or_more"), users[0].getName(), users[1].getName(), users[2].getName());
        }
    }
    
    /**
     * Only the first target user's roles are used. Its direct roles start checked, while inherited
     * and user-group roles start unchecked. Each visible, non-asset-relationship group role that
     * is not already a checked entry is added. Example: explicit A, user-group B, group roles A,
     * B, C give A checked, B from the user group, and new entries for B and C.
     */
    public RolesHelper.TableEntry[] getAllRoles()
	{
		if(allRoles == null)
		{
			IUser[] users = getTargetUsers();
			if (users.length > 0){
				String currentUserId = users[0].getUid();
				RolesHelper.TableEntry[] assignedEntries = getUserRoleTableEntries();
				for(int i=0; i < assignedEntries.length; i++){
					assignedEntries[i].setSelected(!assignedEntries[i].isInherited() && !assignedEntries[i].isUserGroup());
				}
				List allEntries = new ArrayList(Arrays.asList(assignedEntries));
			
				RepositoryRole[] gr = getBaseGroupRoles();
				for (int j=0; j < gr.length; j++) {
					RepositoryRole groupRole = gr[j]; 
					if(!groupRole.isAssetRelationship() && !groupRole.isHidden()){
						boolean exist = false;
						for(int i=0; i < assignedEntries.length && !exist; i++){
							if(assignedEntries[i].isSelected() && assignedEntries[i].getRoleId() == groupRole.getId())
								exist = true;
						}
						if(!exist){
							RolesHelper.TableEntry e = getRoleHelper().createEntry(groupRole,currentUserId);
							e.setInherited(false);
							allEntries.add(e);
						}
					}
				}
				getRoleHelper().sortRoles(allEntries);
				allRoles = (RolesHelper.TableEntry[]) allEntries.toArray(new RolesHelper.TableEntry[allEntries.size()]);
			} else {
				allRoles = new RolesHelper.TableEntry[0];
			}
			
		}
		return allRoles;
	}
    
    /**
     * Stays null when there are no target users; getAllRoles only calls this when there is at
     * least one.
     */
    private RolesHelper.TableEntry[] getUserRoleTableEntries(){
    	if(assignedRoles == null){
			IUser[] users = getTargetUsers();
			if (users.length > 0) {
				assignedRoles =	getRoleHelper().createUserRoleEntries(users[0].getUid(),Arrays.asList(getCurrentUserRoles()),Arrays.asList(getCurrentUserGroupRoles()),false);
			}
    	}
    	return assignedRoles;
    }
    
    /**
     * Explicit roles of the first target user, fetched once.
     */
    private RepositoryRole[] getCurrentUserRoles(){
    	if(currentUserRoles == null){
			IUser[] users = getTargetUsers();
			if (users.length > 0) {
				currentUserRoles = users[0].getExplicitRoles();
			}
    	}
    	return currentUserRoles;
    }
    
    /**
     * Roles the first target user gets through user groups, fetched once.
     */
    private RepositoryRole[] getCurrentUserGroupRoles(){
    	if(currentUserGroupRoles == null){
			IUser[] users = getTargetUsers();
			if (users.length > 0) {
				currentUserGroupRoles = users[0].getUserGroupRoles();
			}
    	}
    	return currentUserGroupRoles;
    }
    
    /**
     * Every role defined for the selected group, fetched once; getAllRoles offers these as
     * choices.
     */
    private RepositoryRole[] getBaseGroupRoles(){
    	
    	if(baseGroupRoles == null){
    	    baseGroupRoles = SecurityManager.getManager().getRoles(getSelectedGroup());
    	}
    	return baseGroupRoles;
    }
    
    /**
     * Resolves each checked role id to its role, logging and skipping ids that are not found. It
     * then registers each target user and replaces that user's roles in the group. A registration
     * warning or the no-roles error stops the loop, and users already updated keep their changes.
     */
    public String updateRoles()
    {
    	IRepositoryAccess repositoryAccess = IRepositoryAccess.FACTORY.getInstance();
        long start = System.currentTimeMillis();
    	RolesHelper.TableEntry[] entries = getAllRoles();
    	List<RepositoryRole> assignedRoles = new ArrayList<RepositoryRole>();
    	for (int i = 0; i < entries.length; i++) {
    		if (entries[i].isSelected()) {
    			try {
    				RAMDataRoot root = repositoryAccess.getRole(entries[i].getRoleId(), false, false);
					// getRole returns a data root whose first repository role is the one
					// requested.
					assignedRoles.add(root.getRepositoryRoles().get(0));
    			} catch (IRepositoryAccess.RoleNotFoundException e) {
    				logger.error("Unable to update role with id "+entries[i].getRoleId(), e);
				}

    		}
    	}
    	
    	// Targets are derived again from the search results rather than from the targetUsers
    	// cache.
    	IUser[] users = UserSearchUtilities.getTargetUsers(getSearchResults()); 
    	for (int i = 0; i < users.length; i++) {
    		IUser user = users[i];
            try
            {
                // register (or update) the user before assigning roles
                user = UserSearchUtilities.registerUser(user);
            }
            catch (UserSynchronizeWarningException e)
            {
            	getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
            															  e.getMessage(), null));
                resetWizard();
    			return null;    
            }
            
    		RepositoryRole[] currentRoles = user.getExplicitRolesInGroup(user,getRAMGroup());
    		// With nothing checked, a user who has roles in the group is removed from the group,
    		// and the loop goes on with the next target, so every target is updated.
    		if (assignedRoles.isEmpty() && currentRoles != null && currentRoles.length != 0) {
    			removeUser(user);
    			continue;
    		}

			// Reached with nothing checked only when the user holds no explicit roles here; a
			// non-repository user must then be in one of the group's user groups, or the update
			// stops with an error.
			if (assignedRoles.isEmpty() && !user.isRepositoryUser()) {
				UserGroup[] groups = user.getUserGroups();
				boolean found = false;
				for (int j = 0; j < groups.length; j++) {
					if (groups[j].getResourceGroupId() == getSelectedGroup().getId())
						found = true;
				}
				if (!found) {
					getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
					WebMessages.getString("errorMessage_user_no_roles"), null));
					resetWizard();
		  			return null;
				}
			}

			// Replaces the user's roles in the group with the checked set, which may be empty for
			// a user who is present through a user group.
			user.updateGroupRoles(getRAMUser(), getSelectedGroup(), assignedRoles.toArray(new RepositoryRole[assignedRoles.size()]));
    	}
        // The elapsed time since start is logged only at debug level.
        if (logger.isDebugEnabled()) {
          logger.debug("Finish updateRoles() in: "+(System.currentTimeMillis()-start)+" ms");
        }
    	resetWizard();  	
    	return "success";
    }
    
    /**
     * Clears the wizard caches and both session entries, so the next read of the search results
     * starts from an empty search.
     */
    private void resetWizard() {
        allRoles = null;
        assignedRoles = null;
        currentUserRoles = null;
        resultEntries = null;
    	getFacesContext().getExternalContext().getSessionMap().remove(RESULT_KEY);
    	getFacesContext().getExternalContext().getSessionMap().remove(RESULT_EXCEEDED_KEY);
    	searchText = null;
        targetUsers = null;
        anonymousMsg = null;
    }
    
	/**
	 * Returns the flag as "true" or "false".
	 */
	public String getClearWizard() {
		return String.valueOf(clearWizard);
	}

	public void setClearWizard(String clear) {
		// "true" or "false" set the flag; any other value is taken as a user id
		// whose results are put into the session
		if (clear.equals("true") || clear.equals("false")) {
			clearWizard = clear.equals("true") ? true : false;
		}
		else {
			resetWizard();
			// Results built for that single user go into the session, where getSearchResults picks
			// them up; the flag is lowered so the next read does not wipe them.
			resultEntries = com.ibm.ram.repository.security.UserSearchUtilities.createResultsForUser(clear);
			getFacesContext().getExternalContext().getSessionMap().put(RESULT_KEY, resultEntries);
			clearWizard = false;
		}
	}
	
	public boolean isMaxResultsExceeded() {
		return maxResultsExceeded;
	}
	
	/**
	 * Builds a new list with one warning message on every call.
	 */
	public List getResultsExceededMessage() {
		List l = new ArrayList();
		String message = WebMessages.getString("message_user_search_too_many_results");
		l.add(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
		return l;
	}

}
