/*
 * Backs the page that shows one user's preferences: the resource groups the user belongs to with
 * their roles and user groups, and the OAuth tokens the user holds for friend servers. The user is
 * chosen by getUser, from the "uid" context value or else the page's own user, and every table and
 * save goes through it. Both tables are built lazily on first read and kept in fields. doModify
 * clears the group table and deleteToken clears the token table, so the next render rebuilds them.
 * getOauthTokens also deletes tokens whose friend server no longer exists and saves the user.
 */
package pagecode.myAssets;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.internal.jazz.JazzConnection;
import com.ibm.ram.repository.internal.jazz.OAuthUtil;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_Role;
import com.ibm.ram.repository.sdo.UserGroup_User;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;
import pagecode.admin.group.GroupsHelperTableEntry;
import pagecode.admin.group.RolesHelper;
import pagecode.includes.Preferences;

public class UserPreferences extends PageCodeBase {

    /**
     * Used only to log tokens whose friend server cannot be found.
     */
    private static final Logger logger = Logger.getLogger(UserPreferences.class);

    /**
     * Cached group rows, built by getGroupAndRoles and reset to null by doModify.
     */
    private TableEntry[] groupAndRoles;
    /**
     * Cached token rows, built by getOauthTokens and reset to null by deleteToken.
     */
    private OAuthTableEntry[] oauthTokens;
    /**
     * Set only when a "uid" context value names another user; otherwise it stays null and getUser
     * falls back to the page user.
     */
    private IUser user;

    /**
     * One row of the token table; its status icon and tooltip are worked out once, when the row is
     * built, by contacting the friend server.
     */
    public static class OAuthTableEntry {

        private String connectionName;
        private String serverUrl;
        private String userId;
        /**
         * The transparent image and empty title remain only when the token check ran and did not
         * report expiry.
         */
        private String statusImage = "/theme/images/transparent.gif";
        private String statusImageTitle = "";
        private boolean expired = false;

        public OAuthTableEntry(IRepositoryAccess.OAuthFriendServerInfo friend, IUser user) {
            this.connectionName = friend.getName();
            this.validateToken(friend, user);
            this.userId = user.getUid();
            this.serverUrl = friend.getFriendURL();
        }

        /**
         * Has three outcomes: expired gives the error icon and expired=true; OAuthRequestException
         * gives a "could not be validated" warning; IllegalStateException gives a "server
         * unavailable" warning. In both warning cases expired stays false, so isExpired is true
         * only after a successful check that found expiry. Any other exception leaves the
         * constructor.
         */
        private void validateToken(IRepositoryAccess.OAuthFriendServerInfo friend, IUser user) {
            try {
                JazzConnection connection = new JazzConnection(friend, user);
                if (OAuthUtil.isTokenExpired(connection, user)) {
                    this.statusImage = "/theme/images/icons/obj16/error_obj.gif";
                    this.statusImageTitle = WebMessages.getString("UserPreferences.TokenExpired");
                    this.expired = true;
                }
            }
            catch(OAuthRequestException e) {
                this.statusImage = "/theme/images/icons/obj16/warning_obj.gif";
                this.statusImageTitle = WebMessages.getString("UserPreferences.TokenCouldNotBeValidated");
            }
            catch (IllegalStateException e) {
                this.statusImage = "/theme/images/icons/obj16/warning_obj.gif";
                this.statusImageTitle = WebMessages.getString("UserPreferences.ServerUnavailable");
            }
        }

        public String getConnectionName() {
            return this.connectionName;
        }
        public String getUserId() {
            return this.userId;
        }
        public String getServerUrl() {
            return this.serverUrl;
        }
        public String getStatusImage() {
            return this.statusImage;
        }
        public String getStatusImageTitle() {
            return this.statusImageTitle;
        }
        public boolean isExpired() {
            return this.expired;
        }
    }

    /**
     * A user who is not registered stops rendering with an error message; otherwise the decision
     * is left to the Preferences bean.
     */
    @Override
    public String checkRender() {
        if (!this.getUser().isRegistered()) {
            throw new RAMmessageException((WebMessages.getString("msg_UserPreferences.userNotExist")), true);
        }
        else {
            return (((Preferences) getManagedBean("#{pc_Preferences}"))
                    .checkRender());
        }
    }

    
   /**
    * One row of the group table: a resource group, the user's roles in it, and the user groups
    * bound to it.
    */
   public static class TableEntry{

        private RolesHelper.TableEntry []roles;
        private GroupsHelperTableEntry[] groups;
        private String groupName;
        private String groupDescription;
        private int groupId;

        public TableEntry(ResourceGroup group, User user, List allExplicitRoles, List allUserGroupRoles, GroupsHelperTableEntry[] grps){
            RolesHelper roleHelper = new RolesHelper(group);
            // An empty result here makes getGroupAndRoles drop the whole row.
            roles = roleHelper.createUserRoleEntries(user.getUserid(),allExplicitRoles, allUserGroupRoles, false);
            this.groups = grps;
            this.groupName = group.getName();
            this.groupDescription = group.getDescription();
            this.groupId = group.getId();
        }

        public String getGroupName(){
            return groupName;
        }

        public String getGroupDescription(){
            return groupDescription;
        }

        public int getGroupId(){
            return this.groupId;
        }

        public RolesHelper.TableEntry[] getRoles() {
            return roles;
        }
        public GroupsHelperTableEntry[] getGroups() {
            return groups;
        }
        public void setGroups(GroupsHelperTableEntry[] groups) {
            this.groups = groups;
        }

    }


       /**
        * Saves the edited preferences through the shared Preferences bean. A collision or a
        * synchronisation warning does not propagate; the bean's user is refreshed and the problem
        * is shown as an error message.
        */
       public java.lang.String doModify
       () {
               Preferences preferences = (Preferences)getManagedBean("#{pc_Preferences}");
               try {
            // The status is set before modifyUser so that it is saved with the other changes.
            this.getUser().setUserStatus(UserStatus.CUSTOMIZED_LITERAL);
                           preferences.modifyUser();
               } catch (IRepositoryAccess.CollisionDetectedException e) {
                       preferences.refreshUser();
                       FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages
                                       .getString("msg_UserPreferences.collision"), null);
                       facesContext.addMessage(null, msg);
               } catch (UserSynchronizeWarningException e) {
                       preferences.refreshUser();
                       FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null);
                       facesContext.addMessage(null, msg);
               }
               // Cleared whether or not the save worked, so roles are read again on the next
               // render.
               groupAndRoles = null;
               return "";
       }

       /**
        * Builds the table of the user's OAuth tokens. Tokens whose friend server
        * can no longer be found are removed from the user's preferences. The tokens
        * are read from, and written back to, the user shown (getUser()), as in deleteToken.
        */
       public OAuthTableEntry[] getOauthTokens() throws IRepositoryAccess.CollisionDetectedException,
               UserSynchronizeWarningException {
           if (this.oauthTokens == null) {
               List<OAuthTableEntry> tokenList = new ArrayList<OAuthTableEntry>();
               // Stale keys are only collected during the loop and removed after it, because
               // changing the map while iterating its key set could fail.
               Set childrenToRemove = new HashSet();
               Map tokens = PreferenceManager.getOAuthTokens(this.getUser());
               for (Iterator localIt = tokens.keySet().iterator(); localIt.hasNext();) {
                   Object key = localIt.next();
                   Map<String, String> tokenMap = (Map) tokens.get(key);
                   try {
                       // Each token value is a map of strings; only its "server url" entry is used
                       // to find the friend server.
                       String serverUrl = tokenMap.get("server url");
                       IRepositoryAccess.OAuthFriendServerInfo friend = OAuthProvider.getInstance().getFriendByURL(serverUrl);
                       tokenList.add(new OAuthTableEntry(friend, this.getUser()));
                   } catch (IRepositoryAccess.OAuthNotFoundException e) {
                       childrenToRemove.add(key);
                       logger.error(new StringBuilder().append("A friend server with URL ").append((String) tokenMap.get("server url")).
                               append(" was not found. The OAuth token for user ").append(this.getUser().getLoginid()).
                               append(" will be removed.").toString(), e);
                   }
               }
               // The user is written back only when something was removed. For example, three
               // stored tokens with one unknown server give two rows and a saved map of two
               // entries. If the save throws, oauthTokens stays null and the next call tries
               // again.
               if (!childrenToRemove.isEmpty()) {
                   for (Object child : childrenToRemove) {
                       tokens.remove(child);
                   }
                   PreferenceManager.setOAuthTokens(this.getUser(), tokens);
                   com.ibm.ram.repository.security.SecurityManager.getManager().modifyUser(this.getUser());
               }
               oauthTokens = tokenList.toArray(new OAuthTableEntry[tokenList.size()]);
           }
               return oauthTokens;
       }

       /**
        * Deletes the token named by the "cname" and "furl" context values. If either is null or
        * empty, nothing changes.
        */
       public java.lang.String deleteToken
       () throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
               String connectionName = (String)this.getRAMContext("cname");
               String friendUrl = (String)this.getRAMContext("furl");
               if(connectionName != null && connectionName.length() >0 &&
                               friendUrl != null && friendUrl.length() >0){
            Map tokens = PreferenceManager.getOAuthTokens(this.getUser());
                       // Entries keyed by either the friend URL or the connection name are
                       // removed; a key that is absent is simply ignored by Map.remove.
                       tokens.remove(friendUrl);
                       tokens.remove(connectionName);
                       PreferenceManager.setOAuthTokens(this.getUser(), tokens);
            // The table cache is reset only after the save succeeds; if modifyUser throws, the old
            // rows stay cached.
            com.ibm.ram.repository.security.SecurityManager.getManager().modifyUser(this.getUser());
                       // the table is read again without the token
                       oauthTokens = null;
               } 
               return "";
       }

       /**
        * Resource groups of the user together with the user's roles in them.
        */
       public TableEntry[] getGroupAndRoles() {
                // A resource group is kept unless it is the repository community; the community is
                // kept only for a user with ADMIN entitlement. The HashSet drops duplicate groups,
                // but its order is arbitrary, hence the sort afterwards.
                if(this.groupAndRoles == null) {
                        IUser loggedInUser = this.getUser();
                        ResourceGroup[] memberGroups = loggedInUser.getMemberGroups();
                        Set groups = new HashSet();
                        for(int i = 0; i< memberGroups.length; i++){
                                ResourceGroup group = memberGroups[i];
                                if(!com.ibm.ram.repository.security.SecurityManager.isRepositoryCommunity(group.getId()) || 
                        loggedInUser.isEntitled(group, Entitlement.ADMIN_LITERAL)){
                                        groups.add(group);
                                }
                        }
                        // These role lists are shared by every row, and each TableEntry narrows
                        // them to its own group.
                        List roles = Arrays.asList(loggedInUser.getExplicitRoles());
                        List usergrouproles = Arrays.asList(loggedInUser.getUserGroupRoles());
                        List groupTableEntries = new ArrayList(groups.size());
                        // The cast fails with ClassCastException for an IUser that is not an
                        // IInternalUser; the database user is needed by both TableEntry and
                        // getMemberGroups.
                        User user = ((IInternalUser)loggedInUser).getDBUser();
                        // Fetched once and then filtered per resource group in
                        // createUserGroupEntries.
                        List<UserGroup> userGroups = getMemberGroups(user);
                        for( Iterator iter = groups.iterator(); iter.hasNext();){
                                ResourceGroup gr = (ResourceGroup)iter.next();
                                TableEntry groupTableEntry = new TableEntry(gr, user, roles, usergrouproles, 
                     createUserGroupEntries(gr,userGroups));
                                                // don't display the group if the user has no roles in it
                                                if(groupTableEntry.getRoles().length != 0){
                                                        groupTableEntries.add(groupTableEntry); 
                                                }
                                }
                                sortGroupRoles(groupTableEntries);
                                this.groupAndRoles = (TableEntry[])groupTableEntries.
                    toArray(new TableEntry[groupTableEntries.size()]);
                }
                return this.groupAndRoles;
        }
        
        /**
         * Orders rows by group name with a Collator for the page locale, so names follow that
         * language's rules rather than raw character codes. The collator is made once per sort, in
         * the comparator's initializer.
         */
        private void sortGroupRoles(List groupRoleEntries){

                Collections.sort(groupRoleEntries, new Comparator() {
                        Collator c;

                        {
                                c = Collator.getInstance(getLocale());
                        }

                        public int compare(Object o1, Object o2) {
                                TableEntry e1 = (TableEntry) o1;
                                TableEntry e2 = (TableEntry) o2;
                                return c.compare(e1.getGroupName(), e2.getGroupName());
                        }

                });

        }

        /**
         * The request-access link text is placed into the instruction message through
         * MessageFormat.
         */
        public String getTeamSpaceInstructions(){
                return MessageFormat.format(WebMessages.getString("mam_teamspace_membership_instruction"),
                                                                        WebMessages.getString("mam_request_access_link"));
        }

        /**
         * Fixed navigation outcome used by the group details link.
         */
        public String getDetailsAction(){
                return "communityDetails";
        }
        /**
         * Returns the "action" context value as it is.
         */
        public String getAction(){
                return getRAMContext("action"); 
        }

     /**
      * Keeps only the user groups whose resource group id equals this group's id. For example,
      * with user groups bound to ids 5 and 7, the row for group 5 gets one entry. A null list
      * gives an empty array.
      */
     private GroupsHelperTableEntry[] createUserGroupEntries(ResourceGroup group, List memberGroups) {

             if (memberGroups != null){
                       RolesHelper rolesHelper = new RolesHelper(group);       
                       List entries = new ArrayList(memberGroups.size());
                       for(int i = 0; i < memberGroups.size(); i++){
                               UserGroup ugroup = (UserGroup)memberGroups.get(i);
                               if(ugroup.getResourceGroupId() == group.getId()){
                                       entries.add(new GroupsHelperTableEntry (ugroup.getBindingTypeId(), 
                                                 getRoleHelperTableEntries(ugroup, rolesHelper), 
                                     ugroup.getId(), ugroup.getName(), ugroup.getDescription(), group.getId()));
                               }
                       }
                       return  (GroupsHelperTableEntry[])entries.toArray(new GroupsHelperTableEntry[entries.size()]);
           }
                return new GroupsHelperTableEntry[0];
   }
    /**
     * Hidden roles are left out; each visible role becomes a RolesHelper entry built with a null
     * second argument.
     */
    private  RolesHelper.TableEntry[] getRoleHelperTableEntries(UserGroup userGroup, RolesHelper rolesHelper) {
             
           List rList = userGroup.getUsergroupRoles();
           ArrayList result = new ArrayList(rList.size());
           for( Iterator iter = rList.iterator(); iter.hasNext();){
            RepositoryRole r = ((UserGroup_Role)iter.next()).getRepositoryrole();
              if (!r.isHidden() ){
                 result.add(rolesHelper.createEntry(r, null));
              }
           }
           return (RolesHelper.TableEntry[])result.toArray(new RolesHelper.TableEntry[result.size()]);
   }

   /**
    * Turns each UserGroup_User link into its UserGroup, in link order and without removing
    * duplicates.
    */
   private List<UserGroup> getMemberGroups(User user) {
           List<UserGroup> memberGroups = new ArrayList<UserGroup>();
           for (Iterator iter = user.getUsergroupUsers().iterator(); iter.hasNext();) {
                   UserGroup_User ugu = (UserGroup_User) iter.next();
           memberGroups.add(ugu.getUserGroup());
           }
           return memberGroups;
   }

   /**
    * A "uid" context value lets the page show another user; that lookup is cached in the user
    * field. With no uid, getRAMUser is called on every request and nothing is cached.
    */
   public IUser getUser(){
                if(this.user == null){
                        String userUID = getRAMContext("uid");
                        //might be requesting another user
                        if(userUID == null){
                                return this.getRAMUser();
                        }
                        this.user = com.ibm.ram.repository.security.SecurityManager.getManager().getUser(userUID);
                }
                return this.user;
        }

}
