/*
 * Backs an admin page that edits one user group inside a team space: its members, its roles, its
 * name and its binding to an external group registry. getUserGroup resolves the group lazily from
 * the "ugid" context value. It tries a session entry keyed by the group id first, then the
 * security manager, and otherwise creates a new group; it stores the group with its new-group flag
 * in session so edits survive across requests. Most actions change that session copy, call
 * persistSession and then clearContext, so the lazily built member, role and search lists are
 * rebuilt on the next render. doUpdateUserGroup validates the name and binding before saving, and
 * external group search results are cached in view-root attributes.
 */
package pagecode.admin.group;

import com.ibm.faces.component.html.HtmlDataTableEx;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.CollisionDetectedException;
import com.ibm.ram.repository.core.IRepositoryAccess.ResourceGroupNotFoundException;
import com.ibm.ram.repository.core.IRepositoryAccess.UserGroupNotFoundException;
import com.ibm.ram.repository.sdo.BindingType;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationFactory.CustomGroupInformation;
import com.ibm.ram.repository.security.CustomUserInformationFactory.MaximumResultsHitException;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserGroupInstance;
import com.ibm.ram.repository.security.UserGroupInstance.IllegalRole;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import pagecode.includes.UserSearchDialog;

public class UserGroupDetail extends AdminGroupBase {
    /**
     * Session keys are this prefix followed by the group id, so each group being edited has its
     * own entry; the value is a two-slot array holding the group instance and its new-group flag.
     */
    public static final String SESSION_USER_GROUP_KEY = "admin.group.usergroupdetail.usergroup";

    /**
     * View-root attribute that holds the external group search result list, so the list survives
     * postbacks of the same view without searching again.
     */
    private static final String GROUP_SEARCH_RESULT_KEY = "admin.group.grpusergroupdetail.GSRslt";

    /**
     * Set to TRUE only when the last group search stopped at the result limit; otherwise the
     * attribute is removed.
     */
    private static final String GROUP_SEARCH_RESULT_EXCEEDED_KEY = GROUP_SEARCH_RESULT_KEY + ".exceeded";

    static final Logger logger = Logger.getLogger(UserGroupDetail.class);

    /**
     * Cap on rows in the member table; getGroupUsers stops reading members once this many entries
     * have passed the filter.
     */
    public static final int MAX_GROUP_USERS_TO_DISPLAY = 500;

    /**
     * Limit passed to the external registry group search; reaching it raises
     * MaximumResultsHitException, which sets the exceeded flag.
     */
    public static final int MAX_GROUPS_TO_DISPLAY = 500;

    /**
     * Context parameter holding the member filter text; doSearchCurrentGroupUsers also uses it as
     * the query parameter in its redirect.
     */
    public static final String CURRENT_GROUP_USERS_SEARCH_TERM_KEY = "search";

    /**
     * Row of the external group search table; doBindToSearchGroups reads the selected flag, and
     * the hover text is the registry group name.
     */
    public static class GroupSearchResultEntry {
        private CustomGroupInformation info;
        private boolean selected = false;
        private String hover;

        private GroupSearchResultEntry(CustomGroupInformation info) {
            this.info = info;
            this.hover = info.getGroupName();
        }

        public String getHover() {
            return hover;
        }

        public CustomGroupInformation getInfo() {
            return info;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    };

    /**
     * Row of the member table, pairing user information with an icon path and hover text chosen
     * from the uid.
     */
    public static class UserTableEntry {
        private IUserInformation info;
        private String image;
        private String hover;
        private boolean selected = false;

        private UserTableEntry(IUserInformation info) {
            this.info = info;
            // the built-in pseudo users get the group image, all others the user image
            if (info.getUid().equals("ram.anyuser") || info.getUid().equals("ram.registereduser")) {
            	image = RAMImageRegistry.getImagePath(1);
            	hover = RAMImageRegistry.getImageHoverText(1);
            } else {
            	image = RAMImageRegistry.getImagePath(0);
            	hover = RAMImageRegistry.getImageHoverText(0);
            }
        }

        public String getImage() {
            return image;
        }

        public IUserInformation getInfo() {
            return info;
        }

        public String getHover() {
            return hover;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    /**
     * Non-static so each row can reach the enclosing page's group and current user; changing the
     * selected flag edits the group's roles at once.
     */
    public class RoleTableEntry {
        private RepositoryRole role;
        private String image;
        private String hover;
        private boolean selected = false;

        private RoleTableEntry(RepositoryRole role, boolean selected) {
            this.role = role;
            this.selected = selected;
            // Admin and asset-relationship roles get one image and all other roles get another.
            if (role.isAdmin() || role.isAssetRelationship()) {
            	image = RAMImageRegistry.getImagePath(3);
            } else {
                image = RAMImageRegistry.getImagePath(2);
            }
        }

        public String getImage() {
            return image;
        }

        public RepositoryRole getRole() {
            return role;
        }

        public void setRole(RepositoryRole role) {
            this.role = role;
        }

        public String getHover() {
            return hover;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setImage(String image) {
            this.image = image;
        }

        /**
         * Besides storing the flag, this adds the role to or removes it from the session group, so
         * a checkbox bound to this property edits the group directly; an IllegalRole on add is
         * only logged and the setter returns normally.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            if (selected) {
                try {
                    getUserGroup().addRole(getRAMUser(), this.role);
                } catch (IllegalRole e) {
                    logger.error(e);
                }
            } else {
                getUserGroup().removeRole(getRAMUser(), this.role);
            }
        }
    }

    /**
     * Group being edited; null until getUserGroup resolves it, and reset by clearContext.
     */
    private UserGroupInstance userGroup;
    /**
     * Lazily built member rows; null until getGroupUsers runs and reset by clearContext.
     */
    private List<UserTableEntry> groupUsers;
    private List<RoleTableEntry> groupRoles;
    private List<RoleTableEntry> selectedGroupRoles;
    private List<SelectItem> teamSpaceRoles;
    /**
     * TRUE when getUserGroup created a fresh group, FALSE when it loaded an existing one; stored
     * in and restored from session together with the group.
     */
    private Boolean newGroup;
    /**
     * Role chosen in the add-role dropdown; getSelectedTeamSpaceRole defaults it to the first
     * addable role.
     */
    private RepositoryRole selectedTeamSpaceRole;
    private boolean searchExternalRegistry;
    private List<GroupSearchResultEntry> groupSearchResult;
    private String groupSearchTerm;
    /**
     * Bound member data table; doRemoveUser reads the clicked row from it.
     */
    private HtmlDataTableEx userTable;
    private boolean maxDisplayUsersExceeded = false;
    private boolean maxDisplayGroupsExceeded = false;
    private String currentGroupUsersSearchTerm;

    /**
     * Drops the session copy of the group, discarding unsaved edits; called after a successful
     * update and on cancel.
     */
    protected void clearSession() {
        getSessionScope().remove(SESSION_USER_GROUP_KEY + getUserGroup().getId());
    }

    /**
     * Clears both the field and the view-root cache, so the next getGroupSearchResult call runs a
     * fresh search instead of returning the cached list.
     */
    private void clearSearch() {
        groupSearchResult = null;
        getFacesContext().getViewRoot().getAttributes().remove(GROUP_SEARCH_RESULT_KEY);
        getFacesContext().getViewRoot().getAttributes().remove(GROUP_SEARCH_RESULT_EXCEEDED_KEY);
    }

    /**
     * Nulls the lazily built state so the next render rebuilds it, but leaves the session entry
     * alone; actions call persistSession first, because afterwards getUserGroup reloads the group
     * from session or the manager.
     */
    protected void clearContext() {
    	clearSearch();
        userGroup = null;
        newGroup = null;
        groupUsers = null;
        teamSpaceRoles = null;
        groupRoles = null;
        selectedGroupRoles = null;
    }

    public String getTeamSpaceName() {
        return getTeamSpace().getName();
    }

    /**
     * Reads the two-slot array written by persistSession and, as a side effect, restores newGroup
     * so the flag stays in step with the group it belongs to.
     */
    private UserGroupInstance getSessionGroup(int id) {
        Object[] store = (Object[]) getSessionScope().get(SESSION_USER_GROUP_KEY + id);
        if (store != null) {
            newGroup = (Boolean) store[1];
            return (UserGroupInstance) store[0];
        }
        return null;
    }

    /**
     * Slot 0 holds the group and slot 1 the flag, the layout getSessionGroup expects.
     */
    private void persistSession() {
        Object[] store = new Object[2];
        store[0] = getUserGroup();
        store[1] = newGroup;
        getSessionScope().put(SESSION_USER_GROUP_KEY + getUserGroup().getId(), store);
    }

    /**
     * Returns -1 when ugid is missing or not an integer, for example "42" gives 42 and "abc" gives
     * -1; getUserGroup treats -1 as "no existing group".
     */
    private int getGroupID() {
        String groupId = getRAMContext("ugid");
        if (groupId != null) {
            try {
                int id = Integer.parseInt(groupId);
                return id;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public ResourceGroup getTeamSpace() {
        return getRAMGroup();
    }

    /**
     * Lookup order: cached field, then session, then the manager, then a new group. For example,
     * ugid=42 with no session entry loads group 42, sets newGroup FALSE and saves both in session;
     * a missing ugid, or an id the manager cannot find, creates a new group in the team space with
     * newGroup TRUE.
     */
    public UserGroupInstance getUserGroup() {
        if (userGroup == null) {
            int gid = getGroupID();
            userGroup = getSessionGroup(gid);
            if (userGroup == null) {
                if (gid != -1) {
                    try {
                        userGroup = SecurityManager.getManager().getUserGroup(gid);
                    } catch (UserGroupNotFoundException e) {
                        userGroup = null;
                    }
                }
                if (userGroup == null) {
                    userGroup = SecurityManager.getManager().createUserGroup(getRAMUser(), getTeamSpace());
                    newGroup = Boolean.TRUE;
                } else {
                    newGroup = Boolean.FALSE;
                }
                persistSession();
            }
        }
        return userGroup;
    }
    
    /**
     * True for any binding other than local, such as a registry binding.
     */
    public boolean isGroupBounded(){
    	if (getUserGroup().getBindingType() != BindingType.LOCAL_LITERAL){
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Whether an external user information registry is configured; the external group search and
     * binding depend on it.
     */
    public boolean isHasExternalGroupRegistry() {
        return CustomUserInformationManager.isValidCustomUserInformation();
    }

    /**
     * Builds the member rows once per context: compile an optional filter, read members up to the
     * cap, record whether more remain, then sort.
     */
    public List/* <UserTableEntry> */getGroupUsers() {
        if (groupUsers == null) {
            UserGroupInstance group = getUserGroup();
            int userCount = 0;
            String searchTerm = getRAMContext(CURRENT_GROUP_USERS_SEARCH_TERM_KEY);
            Pattern matchPattern = null;
            // The term is regex-escaped, each whitespace character becomes ".*", and the result is
            // wrapped in ".*" and matched case-insensitively against the whole uid, name or email;
            // for example "jo sm" becomes ".*jo.*sm.*", which matches the name "John Smith".
            if ((searchTerm != null) && searchTerm.length() > 0) {
                StringBuilder sb = new StringBuilder(".*");
                searchTerm = Utilities.escapeRegexChars(searchTerm);
                searchTerm = searchTerm.replaceAll("\\s", ".*");
                sb.append(searchTerm);
                sb.append(".*");

                matchPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
            }

            // The iterator must be closed, which the finally block does even if building a row
            // throws.
            ClosableIterator<IUserInformation> memberItrs = group.getAllUsers(-1);
            try {
                groupUsers = new ArrayList<UserTableEntry>(MAX_GROUP_USERS_TO_DISPLAY);
                // Members rejected by the filter do not count toward the cap, so up to 500
                // matching rows are collected while more members may be scanned.
                while (memberItrs.hasNext() && userCount < MAX_GROUP_USERS_TO_DISPLAY) {
                    IUserInformation u = memberItrs.next();
                    UserTableEntry entry = new UserTableEntry(u);
                    boolean addUser = true;
                    if (matchPattern != null && entry != null && entry.getInfo() != null){
                        boolean uidMatch = (UtilitiesCommon.isEmptyString(entry.getInfo().getUid())) ? false : matchPattern.matcher(entry.getInfo().getUid()).matches();
                        boolean nameMatch = (UtilitiesCommon.isEmptyString(entry.getInfo().getName())) ? false : matchPattern.matcher(entry.getInfo().getName()).matches();
                        boolean emailMatch = (UtilitiesCommon.isEmptyString(entry.getInfo().getEmail())) ? false : matchPattern.matcher(entry.getInfo().getEmail()).matches();
                        addUser = uidMatch || nameMatch || emailMatch;
                    }
                    if (addUser){
                        groupUsers.add(entry);
                        userCount += 1;
                    }
                }
                // True when the iterator still has members after the loop stopped at the cap.
                maxDisplayUsersExceeded = memberItrs.hasNext();
            } finally {
                memberItrs.close();
            }

            // Sorts by name with a locale collator; on equal names it compares emails, and an
            // entry with an email sorts before one without, e.g. two "Ann Lee" rows where only one
            // has an email put that one first.
            Collections.sort(groupUsers, new Comparator<UserTableEntry>() {
                private Collator collator;

                {
                    collator = Collator.getInstance(getLocale());
                }

                public int compare(UserTableEntry e1, UserTableEntry e2) {
                    int retVal = collator.compare(e1.getInfo().getName(), e2.getInfo().getName());
                    if (retVal == 0) {
                        if (e1.getInfo().getEmail() != null) {
                            if (e2.getInfo().getEmail() != null) {
                                retVal = collator.compare(e1.getInfo().getEmail(), e2.getInfo().getEmail());
                            } else {
                                retVal = -1;
                            }
                        } else {
                            if (e2.getInfo().getEmail() != null) {
                                retVal = 1;
                            }
                        }
                    }
                    return retVal;
                }
            });
        }
        return groupUsers;
    }
    
    /**
     * Only locally bound groups let members be added or removed here; this is the opposite of
     * isGroupBounded.
     */
    public boolean isCanChangeGroupUsers() {
		if (getUserGroup().getBindingType() == BindingType.LOCAL_LITERAL){
			return true;
		}
		return false;
	}

    /**
     * Callback from the user search dialog: each chosen result is turned into a user, registered,
     * and added to the session group by the current user.
     */
    public class SearchResultHandler implements UserSearchDialog.UserSearchDialogHandler {
        public String handleSearchResults(SearchUserResultEntry[] results, boolean replace) throws Exception {
            IUser[] users = UserSearchUtilities.getTargetUsers(results);
            boolean useFactory = CustomUserInformationManager.isValidCustomUserInformation();
            CustomUserInformationFactory factory = null;
            if (useFactory) {
                factory = CustomUserInformationManager.getCustomUserFactory();
                // Sharing is started before the loop and stopped in finally, so it ends even when
                // registering or adding a user throws.
                factory.startSharing();
            }
            try {
                for (int i = 0; i < users.length; ++i) {
                    IUser user = UserSearchUtilities.registerUser(users[i]);
                    getUserGroup().addUser(getRAMUser(), user);
                }
            } finally {
                if (useFactory) {
                    factory.stopSharing();
                }
            }
            // Persisting then clearing makes the member table rebuild with the added users on the
            // next render.
            persistSession();
            clearContext();
            return "";
        }
    }

    /**
     * Returns a fresh handler each time; being an inner class, it acts on this page's group.
     */
    public SearchResultHandler getUserSearchDialogHandler() {
        return new SearchResultHandler();
    }

    public boolean isSearchExternalRegistry() {
        return searchExternalRegistry;
    }

    public void setSearchExternalRegistry(boolean searchExternalRegistry) {
        this.searchExternalRegistry = searchExternalRegistry;
    }

    /**
     * Removes the member in the clicked row by uid; on a collision it queues a global error and
     * returns without persisting or clearing, so the page stays as it was.
     */
    public String doRemoveUser() {
        UserTableEntry e = (UserTableEntry) userTable.getRowData();
        try {
            getUserGroup().removeUser(getRAMUser(), e.getInfo().getUid());
        } catch (CollisionDetectedException exp) {
            logger.error("Collision", exp);
            return doError(null, "error.msg1");
        }

        persistSession();
        clearContext();
        return null;
    }

    /**
     * Matches by role id rather than by object, scanning the values of the group's role map; an
     * empty map returns false at once.
     */
    private boolean isRoleInGroup(RepositoryRole role) {
        if (!getUserGroup().getRoles().isEmpty()) {
            Collection<RepositoryRole> roles = getUserGroup().getRoles().values();
            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                RepositoryRole r = (RepositoryRole) iterator.next();
                if (r.getId() == role.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists every team-space role valid for this group, each row pre-selected when the group
     * already has it, sorted by name; its rows are cached until clearContext.
     */
    public List<RoleTableEntry> getGroupRoles() {
        if (groupRoles == null) {
            ResourceGroup rg = getSelectedGroup();

            RepositoryRole[] l = SecurityManager.getManager().getRoles(rg);
            groupRoles = new ArrayList<RoleTableEntry>(l.length);
            for (int i = 0; i < l.length; ++i) {
                if (getUserGroup().isValidRole(l[i])) {
                    groupRoles.add(new RoleTableEntry(l[i], isRoleInGroup(l[i])));
                }
            }

            Collections.sort(groupRoles, new Comparator<RoleTableEntry>() {
                private Collator collator;

                {
                    collator = Collator.getInstance(getLocale());
                }

                public int compare(RoleTableEntry e1, RoleTableEntry e2) {
                    int retval = collator.compare(e1.getRole().getName(), e2.getRole().getName());
                    return retval;
                }
            });
        }
        return groupRoles;
    }

    /**
     * Same as getGroupRoles but keeps only roles the group already has, so every row starts
     * selected.
     */
    public List<RoleTableEntry> getSelectedGroupRoles() {
        if (selectedGroupRoles == null) {
            ResourceGroup rg = getSelectedGroup();
            RepositoryRole[] l = SecurityManager.getManager().getRoles(rg);
            selectedGroupRoles = new ArrayList<RoleTableEntry>();
            for (int i = 0; i < l.length; ++i) {
                boolean roleInGroup = isRoleInGroup(l[i]);
                if (getUserGroup().isValidRole(l[i]) && roleInGroup) {
                    selectedGroupRoles.add(new RoleTableEntry(l[i], roleInGroup));
                }
            }
            
            Collections.sort(selectedGroupRoles, new Comparator<RoleTableEntry>() {
                private Collator collator;
                
                {
                    collator = Collator.getInstance(getLocale());
                }
                
                public int compare(RoleTableEntry e1, RoleTableEntry e2) {
                    int retval = collator.compare(e1.getRole().getName(), e2.getRole().getName());
                    return retval;
                }
            });
        }
        return selectedGroupRoles;
    }
    
    /**
     * Removes the roles whose cached rows are checked, reading the field directly so setSelected's
     * own add or remove is not triggered again.
     */
    public String doRemoveGroupRoles() {
        List<RoleTableEntry> l = getGroupRoles();
        for (RoleTableEntry e : l) {
            if (e.selected) {
                getUserGroup().removeRole(getRAMUser(), e.getRole());
            }
        }
        persistSession();
        clearContext();
        return null;
    }
    
    /**
     * A role is addable when it is valid for the group and its id is not already a key of the
     * group's role map.
     */
    private boolean canAddRole(RepositoryRole r) {
        if (!getUserGroup().isValidRole(r)) {
            return false;
        }
        return !getUserGroup().getRoles().containsKey(r.getId());
    }
    
    /**
     * Dropdown of addable roles with the role object as value and its name as label; cached until
     * clearContext.
     */
    public List<SelectItem> getTeamSpaceRoles() {
        if (teamSpaceRoles == null) {
            ResourceGroup rg = getSelectedGroup();
            RepositoryRole[] l = SecurityManager.getManager().getRoles(rg);
            teamSpaceRoles = new ArrayList<SelectItem>(l.length);
            for (int i = 0; i < l.length; ++i) {
                if (canAddRole(l[i])) {
                    teamSpaceRoles.add(new SelectItem(l[i], l[i].getName()));
                }
            }
        }
        return teamSpaceRoles;
    }
    
    /**
     * Defaults to the first addable role; stays null when none is addable, for example when every
     * valid role is already assigned.
     */
    public RepositoryRole getSelectedTeamSpaceRole() {
        if (selectedTeamSpaceRole == null) {
            List<SelectItem> l = getTeamSpaceRoles();
            if (l.size() > 0) {
                selectedTeamSpaceRole = (RepositoryRole) l.get(0).getValue();
            }
        }
        return selectedTeamSpaceRole;
    }

    public void setSelectedTeamSpaceRole(RepositoryRole r) {
        selectedTeamSpaceRole = r;
    }
    
    /**
     * An IllegalRole is only logged; the session is persisted and the context cleared either way.
     */
    public String doAddGroupRole() {
        try {
            getUserGroup().addRole(getRAMUser(), getSelectedTeamSpaceRole());
        } catch (IllegalRole e) {
            logger.error(e);
        }
        persistSession();
        clearContext();
        return null;
    }
    
    /**
     * Unboxes newGroup, which is set only by getUserGroup or getSessionGroup, so the group must
     * have been resolved first.
     */
    public boolean isCreate() {
        return newGroup;
    }

    /**
     * Chooses the create label for a new group and the update label for an existing one.
     */
    public String getUpdateButtonValue() {
        if (isCreate()) {
            return WebMessages.getString("button_create");
        } else {
            return WebMessages.getString("button_update");
        }
    }

    /**
     * Queues an error for the given component id, or a global one when it is null, and returns
     * null so the action stays on the same page.
     */
    private String doError(String clientId, String key) {
        getFacesContext().addMessage(clientId, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString(key), null));
        return null;
    }

    /**
     * Validation failure or a collision keeps the session copy and stays on the page; only success
     * drops the session copy and navigates to "communityUsers".
     */
    public String doUpdateUserGroup() {
        if (!verifyUserGroup(getUserGroup())){
            return null;
        }
        try {
            getUserGroup().update(getRAMUser());
        } catch (CollisionDetectedException e) {
            logger.error(e);
            return doError(null, "error.msg1");
        }

        clearSession();
        clearContext();
        return "communityUsers";

    }

    /**
     * verifies name and binding of given group
     * @param ugToVerify the group to verify
     * @return true if given group has valid name and binding
     */
    private boolean verifyUserGroup(UserGroupInstance ugToVerify) {
        try {
            String ugName = ugToVerify.getDefinedName();
            if (UtilitiesCommon.isEmptyStringTrimmed(ugName)) {
                doError("topForm:inputGroupName", "admin_teamspace_group_detail_invalid");
                return false;
            }
            // Binding clashes are checked only when the group is bound to a registry; local groups
            // are checked for duplicate names alone.
            boolean doingBinding = ugToVerify.getBindingType() == BindingType.REGISTRY_LITERAL;
            String binding  = ugToVerify.getBindingId();
            // Reloads the team space's groups from the repository, so the check sees groups saved
            // by others as well as this one's saved state.
            List<UserGroup> currentGroups = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(getTeamSpace().getId(), true).getUsergroups();
            for (UserGroup g : currentGroups){
                // Same name with a different id is a duplicate; a group with the same name and the
                // same id is this group itself and is skipped. For example, editing group 7 named
                // "Dev" while group 9 is also "Dev" fails as a duplicate.
                if (g.getName().equals(ugName)){
                    if (ugToVerify.getId() != g.getId()){
                        doError(null, "admin_teamspace_group_duplicated");
                        return false;
                    }
                } else {
                    // A differently named group already bound to the same registry id blocks the
                    // binding, and its name is placed into the message.
                    if (doingBinding && UtilitiesCommon.objectsEqual(binding,g.getBindingId())){
                        getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("admin_teamspace_group_already_bound"),g.getName()), null));
                        return false;
                    }
                }
            }
        } catch (ResourceGroupNotFoundException e) {
            // A missing team space is reported with the same message as an empty name.
            doError(null, "admin_teamspace_group_detail_invalid");
            return false;
        }

        return true;
    }

    /**
     * Discards edits by dropping the session copy, without saving.
     */
    public String doCancel() {
        clearSession();
        return "communityUsers";
    }

    /**
     * Never returns null, so length checks in getGroupSearchResult are always possible.
     */
    public String getGroupSearchTerm() {
        if (groupSearchTerm == null) {
            groupSearchTerm = "";
        }
        return groupSearchTerm;
    }

    public void setGroupSearchTerm(String groupSearchTerm) {
        this.groupSearchTerm = groupSearchTerm;
    }

    /**
     * Drops the cached results and searches at once, so the new list is stored in the view root
     * before rendering.
     */
    public String doSearchGroup() {
    	clearSearch();
        getGroupSearchResult();
        return null;
    }

    /**
     * Looks in the field first, then in the view-root cache (restoring the exceeded flag), and
     * only searches when both are empty.
     */
    public List<GroupSearchResultEntry> getGroupSearchResult() {
        // triggers a search as needed.
        if (groupSearchResult == null) {
            groupSearchResult = (List) getFacesContext().getViewRoot().getAttributes().get(GROUP_SEARCH_RESULT_KEY);
            Boolean mg = (Boolean) getFacesContext().getViewRoot().getAttributes().get(GROUP_SEARCH_RESULT_EXCEEDED_KEY);
            maxDisplayGroupsExceeded = (mg == null)?false:mg.booleanValue();
        }
        if (groupSearchResult == null) {
            maxDisplayGroupsExceeded = false;
            // Without a configured registry or with an empty term no search runs; an empty list is
            // cached instead, so later calls in the view do not retry.
            if (CustomUserInformationManager.isValidCustomUserInformation() && getGroupSearchTerm().length() > 0) {
                String term = getGroupSearchTerm();
                ClosableIterator<CustomGroupInformation> groups = CustomUserInformationManager.searchGroups(term, MAX_GROUPS_TO_DISPLAY);
                try {
                    groupSearchResult = new ArrayList<GroupSearchResultEntry>();
                    try {
                        while (groups.hasNext()) {
                            groupSearchResult.add(new GroupSearchResultEntry(groups.next()));
                        }
                    } catch (MaximumResultsHitException e) {
                        maxDisplayGroupsExceeded = true;
                    }
                } finally {
                    groups.close();
                }
                Collections.sort(groupSearchResult, new Comparator<GroupSearchResultEntry>() {
                    // Sorts by group name using the session handler's locale for the collator.
                    private Collator collator = Collator.getInstance(SessionHandler.getSessionHandler().getLocale());

                    public int compare(GroupSearchResultEntry o1, GroupSearchResultEntry o2) {
                        return collator.compare(o1.getInfo().getGroupName(), o2.getInfo().getGroupName());
                    }
                });
            } else {
                groupSearchResult = Collections.emptyList();
            }
            // Caches the list for later postbacks; the exceeded key exists only when the flag is
            // true.
            getFacesContext().getViewRoot().getAttributes().put(GROUP_SEARCH_RESULT_KEY, groupSearchResult);
            if (maxDisplayGroupsExceeded) {
                getFacesContext().getViewRoot().getAttributes().put(GROUP_SEARCH_RESULT_EXCEEDED_KEY, Boolean.TRUE);
            } else {
                getFacesContext().getViewRoot().getAttributes().remove(GROUP_SEARCH_RESULT_EXCEEDED_KEY);
            }
        }
        return groupSearchResult;
    }

    /**
     * Names a blank group after the registry group, sets the registry binding and verifies it; on
     * verification failure the errors are already queued and an empty list is returned. Otherwise
     * it synchronizes the group from the registry, persists the session and returns the sync
     * warnings.
     */
    private Collection<UserSynchronizeWarningException> bindToExternalGroup(GroupSearchResultEntry entry) throws CollisionDetectedException {
        UserGroupInstance group = getUserGroup();
        if (UtilitiesCommon.isEmptyStringTrimmed(group.getName())){
            group.setName(entry.getInfo().getGroupName());
        }
        group.setBindingType(BindingType.REGISTRY_LITERAL);
        group.setBindingId(entry.getInfo().getGroupID());
        if (!verifyUserGroup(group)){
            return Collections.<UserSynchronizeWarningException>emptyList();
        }
        HttpSession session = (HttpSession)getFacesContext().getExternalContext().getSession(true);
        // The start and end calls bracket the registry sync, and the finally block ends the
        // operation even when the sync throws.
        RAMServletFilter.startLongRunningOperation(session);
        try {
            Collection<UserSynchronizeWarningException> conflicts = CustomUserInformationManager.updateRAMGroup(
                    getRAMUser(), group, CustomUserInformationManager.getCustomUserFactory().getGroupInfoByID(entry.getInfo().getGroupID()), null);
            persistSession();
            return conflicts;
        } finally {
            RAMServletFilter.endLongRunningOperation(session);
        }
    }

    /**
     * Binds the group for each checked search row, showing sync warnings and collision errors as
     * page messages, then clears the context so every list is rebuilt.
     */
    public String doBindToSearchGroups() {
        List<GroupSearchResultEntry> groups = getGroupSearchResult();
        for (GroupSearchResultEntry gresult : groups) {
            if (gresult.isSelected()) {
                try {
                    Collection<UserSynchronizeWarningException> conflicts = bindToExternalGroup(gresult);
                    if (!conflicts.isEmpty()){
                        // More than ten warnings add one info notice; only the first ten are
                        // shown, but all are logged. For example, 13 warnings give one notice, 10
                        // page warnings and 13 log lines.
                        if (conflicts.size() > 10) {
                            getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("message_user_group_too_many_conflicts"), null));
                        }
                        int msgcount = 0;
                        for (UserSynchronizeWarningException conflict : conflicts) {
                            if (++msgcount <= 10) {
                                getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, new StringBuilder("->").append(conflict.getMessage()).toString(), null));
                            }
                            logger.warn(conflict.getMessage());
                        }
                    }
                } catch (CollisionDetectedException e) {
                    getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
                }
            }
        }
        clearContext();
        return null;
    }

    /**
     * Reverts to a local binding with no binding id; only the session copy changes until the group
     * is updated.
     */
    public String doRemoveExternalBinding() {
        UserGroupInstance group = getUserGroup();
        group.setBindingType(BindingType.LOCAL_LITERAL);
        group.setBindingId(null);
        persistSession();
        clearContext();
        return null;
    }
    
	public HtmlDataTableEx getUserTable() {
		return userTable;
	}

	public void setUserTable(HtmlDataTableEx userTable) {
		this.userTable = userTable;
	}
	
	/**
	 * The flag is set as a side effect of getGroupUsers, so the list is built first if needed.
	 */
	public boolean isMaxDisplayUsersExceeded(){
	    if (groupUsers == null){
	        getGroupUsers();
	    }
	    return maxDisplayUsersExceeded;
	}
	
	/**
	 * Formats the warning with the display cap as its argument.
	 */
	public List<FacesMessage> getMaxDisplayUsersExceededMessage(){
	    String message = MessageFormat.format(WebMessages.getString("message_user_group_too_many_users"), MAX_GROUP_USERS_TO_DISPLAY); 
        return Collections.singletonList(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
	}
	
    /**
     * The flag is set as a side effect of getGroupSearchResult, so the search result is resolved
     * first.
     */
    public boolean isMaxDisplayGroupsExceeded(){
        if (groupSearchResult == null){
            getGroupSearchResult();
        }
        return maxDisplayGroupsExceeded;
    }
    
    public List<FacesMessage> getMaxDisplayGroupsExceededMessage(){
        String message = MessageFormat.format(WebMessages.getString("message_user_group_search_many_groups"), MAX_GROUPS_TO_DISPLAY);
        return Collections.singletonList(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
    }
    
    /**
     * A value in the request context takes precedence over the value bound from the form.
     */
    public String getCurrentGroupUsersSearchTerm(){
        return (getRAMContext(CURRENT_GROUP_USERS_SEARCH_TERM_KEY) != null) ? getRAMContext(CURRENT_GROUP_USERS_SEARCH_TERM_KEY) : currentGroupUsersSearchTerm;
    }
    
    public void setCurrentGroupUsersSearchTerm(String currentGroupUsersSearchTerm){
        this.currentGroupUsersSearchTerm = currentGroupUsersSearchTerm;
    }
    
    /**
     * Redirects back to this page with community id, group id and the URL-encoded term, so the
     * filter lives in the URL and getGroupUsers reads it from context; for example "jo sm" is sent
     * as "search=jo+sm". If encoding fails, the raw term is appended and the error logged.
     */
    public void doSearchCurrentGroupUsers(){
        StringBuilder sb = new StringBuilder("admin/group/userGroupDetail.faces?gid=");
        sb.append(getUserGroup().getCommunityId());
        sb.append("&ugid=");
        sb.append(getUserGroup().getId());
        sb.append("&");
        sb.append(CURRENT_GROUP_USERS_SEARCH_TERM_KEY);
        sb.append("=");
        try {
            sb.append(URLEncoder.encode(getCurrentGroupUsersSearchTerm(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(getCurrentGroupUsersSearchTerm());
            logger.error("Unable to encode search term", e);
        }

        redirectToPage(sb.toString());
    }
	
}
