package pagecode.admin;

import com.ibm.faces.component.html.HtmlDataTableEx;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import pagecode.PageCodeBase;

/**
 * bean for the main community page
 */
public class AdminCommunities extends PageCodeBase
{
   /**
    * wrapper for listing in the community list (repository summary table)
    */
   public static class CommunityEntry
   {
      private final ResourceGroup community;

      private final boolean admin;

      /**
       * @param community The community
       * @param admin Whether the user is a community admin
       */
      public CommunityEntry(ResourceGroup community, boolean admin)
      {
         this.community = community;
         this.admin = admin;
      }

      public ResourceGroup getCommunity()
      {
         return community;
      }

      public boolean isAdmin()
      {
         return admin;
      }
   }

   // map keys and constants
   private final static String NOT_SET = "not set"; //$NON-NLS-1$

   //the repository group list
   private List<CommunityEntry> repositoryGroups;

   private User selectedUser;

   // strings
   private String groupName = NOT_SET;

   private String groupDescription = NOT_SET;

   private String selectedGroupId = "-1"; //$NON-NLS-1$

   //selection for assets
   private static String DELETE_ASSETS = "delete"; //$NON-NLS-1$

   private static String DO_NOT_DELETE_ASSETS = "donotdelete"; //$NON-NLS-1$

   private String deleteAssets = DO_NOT_DELETE_ASSETS;

   private ResourceGroup selectedTargetAssetGroup;

   // used in Create Community wizard
   private boolean searchLDAP = false;

   private boolean clearWizard = false;

   private SearchUserResultEntry[] resultEntries;

   private String searchText;

   private boolean editShowing = false;

   private boolean maxResultsExceeded = false;

   public static final String RESULT_KEY = "communityAdminResults";

   public static final String RESULT_EXCEEDED_KEY = "communityAdminResultsExceed";

   private HtmlDataTableEx communitiesTable;
   
   private String searchTerm;

   private List assetTargetGroups;

   public AdminCommunities()
   {
      searchTerm = getRAMContext("search"); //$NON-NLS-1$
   }

   /**
    * returns the communities the user administers, filtered by the search term.
    * @return list of community entries sorted by name
    */
   public List getRepositoryGroups()
   {
      // Built once and cached. clearCache resets it to null so the next call rebuilds it.
      if (repositoryGroups == null)
      {

         List groups = null;
         groups = Arrays.asList(getRAMUser().getEntitledGroups(
               new Entitlement[] {
                     Entitlement.ADMIN_LITERAL,
                     Entitlement.FORUM_ADMIN_LITERAL},
               false));

         repositoryGroups = new ArrayList(groups.size());
         //now lets get the list of communities
         Iterator iter = groups.iterator();
         while (iter.hasNext())
         {
            ResourceGroup g = (ResourceGroup) iter.next();
            // Repository communities are never listed here.
            if (!(com.ibm.ram.repository.security.SecurityManager.isRepositoryCommunity(g.getId())))
               repositoryGroups.add(new CommunityEntry(g, getRAMUser().isEntitled(g, Entitlement.ADMIN_LITERAL)));
         }		
		
         // Filtering happens before sorting, so only the matching entries are sorted.
         repositoryGroups = searchCommunities(repositoryGroups, getSearchTerm());

         // Sort by name in the page locale
         Collections.sort(repositoryGroups, new Comparator<CommunityEntry>()
         {
            private Collator collator;
            {
               // A locale collator is used instead of String.compareTo so that case and accents
               // order the names the way the page locale expects.
               collator = Collator.getInstance(getLocale());
            }
            public int compare(CommunityEntry o1, CommunityEntry o2)
            {
               return collator.compare(o1.getCommunity().getName(), o2.getCommunity().getName());
            }
         });
      }

      return repositoryGroups;
   }

   /**
    * Filters the communities whose names match the search term (case insensitive).
    * 
    * @param assignments the communities to filter
    * @param termParam the search term
    * @return the matching communities, or all of them if the term is empty
    */
   private List<CommunityEntry> searchCommunities(List<CommunityEntry> assignments, String termParam)
   {
	   //return if null or zero length
	   if ((termParam == null) || (termParam.length() == 0))
		   return assignments;

	   // The pattern is ".*" + term + ".*", and each whitespace character becomes ".*". For
	   // example, "dev team" becomes ".*dev.*team.*", which matches "Dev Tools Team"
	   // case-insensitively.
	   StringBuffer sb = new StringBuffer(".*");
	   // Escaping comes before the whitespace replacement so regex characters typed by the user
	   // match literally, while the inserted ".*" stays a wildcard.
	   String term = Utilities.escapeRegexChars(termParam);
	   // Replace any whitespaces by .* pattern matching
	   term = term.replaceAll("\\s",".*");		
	   sb.append(term);
	   sb.append(".*");
	   //compile the regex pattern
	   Pattern matchPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	
	   //placeholder to hold our results
	   final List<CommunityEntry> results = new ArrayList<CommunityEntry>();
	   for (Iterator<CommunityEntry> assignIt = assignments.iterator();assignIt.hasNext();){
		   CommunityEntry community = assignIt.next();
           String communityName = community.getCommunity().getName();       
		   // A community with a null or empty name never matches a non-empty term.
		   boolean nameMatch = communityName != null && communityName.length() > 0 ? matchPattern.matcher(communityName).matches() : false;		   
	       if (nameMatch){
			   results.add(community);
		   }
	   }
	   return results;
   }
   
   //***********************************************************************************************//
   //                                  PUBLIC BACKING METHODS                                       //
   //***********************************************************************************************//

   /**
    * Users can be admins or community admins.<br>
    * If they are Admins they will automatically be taken to the admin page of the resource group (adminGroup).<br>
    * If they are a communityAdmin then they should be taken to the forumMapping page which is the page a community<br>
    * admin can work with (which isn't the adminGroup page).<br> 
    * @return strings used by faces navigation rules.
    */	
   public String goToCommunity()
   {
	  //if the user is a repository admin then take them to the adminGroup page for any community
	  if (isRepositoryAdmin()) return "adminGroup";
	  
	  //get all the communities where the user is an administrator/community admin
      ResourceGroup[] groups = getRAMUser().getEntitledGroups(new Entitlement[] {Entitlement.ADMIN_LITERAL},false);
      // The gid request parameter must be present and numeric; a missing value throws on toString
      // and a non-numeric one throws NumberFormatException.
      int id = Integer.parseInt(requestParam.get("gid").toString());
      //if the user is an admin of the selected community then return adminGroup
      for (int i=0; i < groups.length; i++)
      {
         // A match means full admin of this community. Forum admins fall through to forumMapping.
         if (groups[i].getId() == id) return "adminGroup";
      }
      //if the user got to this point then they are a community admin and need to be taken to forumMapping page
      return "forumMapping";
   }


   /**
    * How many rows are allowed to show in table at page
    */
   @Override
   public int getRowsPerPage()
   {
      return 25;
   }

   
   public boolean isSearching()
   {
	   if ((getSearchTerm() != null) && (getSearchTerm().length() > 0))
		   return true;
	   
	   return false;
   }

   /**
    * returns the communities table object
    * @return
    */
   public HtmlDataTableEx getCommunitiesTable()
   {
      return communitiesTable;
   }

   /**
    * sets the new current page in the table.
    * @param table
    */
   public void setCommunitiesTable(HtmlDataTableEx table)
   {
      communitiesTable = table;
      // The first row is snapped back each time the table is bound, which builds the community
      // list if it is not yet cached.
      calculateFirstTableElement();
   }

   /**
    * When deleting communities the page state needs to be manipulated. This method
    * caps the first row of the table at the last row of the last page.
    */
   private void calculateFirstTableElement()
   {
      //need to munge the first row. If the user deletes the last community
      //on any page (the last community of the last page) then the page state
      //needs to be snapped back to the first row of the previous page
      int rowsPerPage = communitiesTable.getRows();
      int size = getRepositoryGroupCount();
      // Only acts when the current first row lies past the end, e.g. after deleting the last
      // community on the last page. With 25 rows: size 10 gives 0, size 50 gives 25, size 60 gives
      // 50, and size 0 gives 0.
      if (communitiesTable.getFirst() > (size - 1))
      {
         // A zero row count would make the remainder below divide by zero, so the first row is
         // left unchanged in that case.
         if (rowsPerPage != 0) //avoids divide by zero error
         {
            int remainder = size % rowsPerPage;
            int first;
            if (size < rowsPerPage)
               first = 0;
            else if (remainder == 0)
               first = size - rowsPerPage;
            else
               first = size - remainder;
            communitiesTable.setFirst(first);
         }
      }
   }

   /**
    * @return the number of repositories
    */
   public int getRepositoryGroupCount()
   {
      return getRepositoryGroups().size();
   }

   /**
    * @param repositoryGroup
    */
   public void setRepositoryGroups(List repositoryGroup)
   {
      repositoryGroups = repositoryGroup;
   }

   public String getNotSet()
   {
      return NOT_SET;
   }

   public List getAssetTargetGroups()
   {
      if (assetTargetGroups == null)
      {
         // If there's no deletion id then there's no group to delete, and no asset target
         // so we don't need any of this.
         final String deleteId = (String) getRequestParam().get("deleteTeamSpaceForm:selectedGroupId"); //$NON-NLS-1$
         // With no pending deletion the empty list is cached, so later calls in this request skip
         // the lookup.
         if (deleteId == null)
            return assetTargetGroups = Collections.EMPTY_LIST;

         // The way this is called from the jsf, forcing this method to be called before the
         // table gets rendered is the only way I see to do it, since assetTargetGroups needs
         // determines it's value during the getRepositoryGroups() call.
         final int delCommId = getNum(deleteId);
         // Targets come from the filtered list, so an active search term also limits where assets
         // can be moved.
         assetTargetGroups = new ArrayList(getRepositoryGroups().size());
         Iterator iter = getRepositoryGroups().iterator();
         while (iter.hasNext())
         {
            final CommunityEntry g = (CommunityEntry) iter.next();
            // The community being deleted is left out so its assets cannot be moved back into it.
            if (g.getCommunity().getId() != delCommId)
               assetTargetGroups.add(new SelectItem(g.getCommunity(),
                  g.getCommunity().getName()));
         }

         // Sort by label in the page locale
         Collections.sort(assetTargetGroups, new Comparator()
         {
            private Collator collator;
            {
               collator = Collator.getInstance(getLocale());
            }
            public int compare(Object o1, Object o2)
            {
               return collator.compare(((SelectItem)o1).getLabel(), ((SelectItem)o2).getLabel());
            }
         });
      }
      return assetTargetGroups;
   }

   /**
    * @return the description of the group.
    */
   public String getGroupDescription()
   {
      // NOT_SET marks a value that is not yet loaded. It is filled from the group being edited, or
      // set to "" when creating or when that group is not found.
      if (UtilitiesCommon.objectsEqual(NOT_SET, groupDescription))
      {
         if (!isCreate())
         {
            ResourceGroup groupToEdit = getGroupToEdit();
            groupDescription = groupToEdit != null ? groupToEdit.getDescription() : "";
         }
         else
         {
            groupDescription = "";
         }
      }
      return groupDescription;
   }

   /**
    * @param groupDescription
    */
   public void setGroupDescription(String groupDescription)
   {
      this.groupDescription = groupDescription;
   }

   /**
    * @return the name of the group
    */
   public String getGroupName()
   {
      // Same lazy load as the description. clearCache puts NOT_SET back so the next read reloads.
      if (UtilitiesCommon.objectsEqual(NOT_SET, groupName))
      {
         if (!isCreate())
         {
            ResourceGroup groupToEdit = getGroupToEdit();
            groupName = groupToEdit != null ? groupToEdit.getName() : "";
         }
         else
         {
            groupName = "";
         }
      }
      return groupName;
   }

   /**
    * @param groupName
    */
   public void setGroupName(String groupName)
   {
      // Names are trimmed, and null is stored as is.
      if (groupName != null)
         groupName = groupName.trim();
      this.groupName = groupName;
   }

   /**
    * Used as an indicator that an incorrect user has been selected
    */
   private static final User NO_USER = SDOFactory.eINSTANCE.createUser();

   /**
    * @return the selected owner
    */
   public User getSelectedUser()
   {
      return selectedUser;
   }

   /**
    * @param selectedUser
    */
   public void setSelectedUser(User selectedUser)
   {
      this.selectedUser = selectedUser;
   }

   public String getSelectedGroupId()
   {
      return selectedGroupId;
   }

   public int getSelectedGroupIdNum()
   {
      // MIN_VALUE marks a value that is not yet parsed. It can never be produced by getNum, which
      // returns -1 on failure.
      if (selectedGroupIdNum == Integer.MIN_VALUE)
         return selectedGroupIdNum = getNum(getSelectedGroupId());
      return selectedGroupIdNum;
   }
   
   private int getNum(String numValue)
   {
      // Empty or non-numeric ids become -1, which isCreate reads as create mode.
      if (UtilitiesCommon.isEmptyString(numValue))
         return -1;
      try
      {
         return Integer.parseInt(numValue);
      }
      catch (NumberFormatException e)
      {
         return -1;
      }
   }

   private int selectedGroupIdNum = Integer.MIN_VALUE;
   /**
    * @param id the groupid to be deleted
    */
   public void setSelectedGroupId(String id)
   {
      selectedGroupId = id;
      // Resets the parsed id so it is recomputed from the new string.
      selectedGroupIdNum = Integer.MIN_VALUE;
   }

   /**
    * deleting a resource group!
    */
   public String deleteRepositoryGroups()
   {
      ResourceGroup targetGroup = null;
      // Any value other than DELETE_ASSETS moves the assets to the selected target group. With
      // DELETE_ASSETS the target passed is null.
      if (!getDeleteAssets().equals(DELETE_ASSETS))
         targetGroup = getSelectedTargetAssetGroup();
      try
      {
         ResourceGroup groupToDelete = (ResourceGroup) getRAMRepositoryAccess().getResourceGroup(getSelectedGroupIdNum()).getResourceGroups().get(0);
         com.ibm.ram.repository.security.SecurityManager.
         getManager().deleteGroup(getRAMUser(), Collections.singletonList(groupToDelete), targetGroup);
         // The cache is cleared and the page redirected only after a successful delete. A missing
         // group leaves the page state as it was.
         clearCache();
      }
      catch (IRepositoryAccess.ResourceGroupNotFoundException e)
      {
         // group not found, nothing to delete
      }

      return null;
   }

   private ResourceGroup groupToEdit = null;

   /**
    * Static initializers run in textual order, so this block runs after NO_USER is created. Moving
    * it above that field would make NO_USER null here.
    */
   static
   {
      NO_USER.setName("");
   }

   /**
    * Returns resource group to edit or null if not found
    * @return
    */
   private ResourceGroup getGroupToEdit()
   {
      if (groupToEdit == null)
      {
         try
         {
            groupToEdit = (ResourceGroup) getRAMRepositoryAccess().getResourceGroup(getSelectedGroupIdNum()).getResourceGroups().get(0);
         }
         catch (IRepositoryAccess.ResourceGroupNotFoundException e)
         {
            // A missing group is not cached, so each later call looks it up again.
            return null;
         }
      }
      return groupToEdit;
   }

   /**
    * action to edit the group only.
    */
   public String doEditGroup()
   {
      boolean create = isCreate();
      // We don't want to clear the cache on errors since we want
      // to return and remember the information entered into the dialog
      boolean clearCache = true;
      try
      {
         if (create)
         {
            // The admins of the new community are the users picked in the search results.
            IUser[] users = UserSearchUtilities.getTargetUsers(getSearchResults());
            List<String> admins = new ArrayList<String>(users.length);
            for (int i = 0; i < users.length; i++)
            {
               try
               {
                  UserSearchUtilities.registerUser(users[i]);
               }
               catch (UserSynchronizeWarningException e)
               {
                  // A user who fails to register gets an error message and is left out of the
                  // admins, but the community is still created with the remaining users.
                  getFacesContext().addMessage("editForm:editDialog",
                     new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(),
                        e.getMessage()));
                  continue;
               }
               
               admins.add(users[i].getUid());
            }

            com.ibm.ram.repository.security.SecurityManager.
            getManager().createGroup(getRAMUser(), getGroupName(), getGroupDescription(),
                  admins.toArray(new String[admins.size()]));
         }
         else
         {
            ResourceGroup groupToUpdate = getGroupToEdit();
            groupToUpdate.setName(getGroupName());
            groupToUpdate.setDescription(getGroupDescription());
            try
            {
               com.ibm.ram.repository.security.SecurityManager.getManager().modifyGroup
               (getRAMUser(), groupToUpdate);
            }
            catch (IRepositoryAccess.ResourceGroupNotFoundException e)
            {
               // The finally block still clears the cache and redirects on this return.
               return null;
            }
         }
      }
      catch (com.ibm.ram.repository.security.SecurityManager.InvalidCommunityParameters e)
      {
         getFacesContext().addMessage(
               "editForm:editDialog",
               new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(),
                     e.getMessage()));
         // Keeps the dialog open and the entered values, because clearCache would reset them and
         // redirect.
         setEditDialogVisible(true);
         clearCache = false;
      }
      finally
      {
         if(clearCache)
         {
            clearCache();
         }
      }
      return null;
   }

   public String doCancelEdit()
   {
      clearCache();
      return null;
   }

   /**
    * @return true if a new community is being created
    */
   public boolean isCreate()
   {
      // An id of -1 means create mode. This includes an id that was empty or failed to parse.
      if (getSelectedGroupIdNum() == -1)
         return true;
      return false;
   }

   /**
    * @return true if this should be displayed
    */
   public boolean isEditDialogVisible()
   {
      // The dialog also stays open whenever the name field has a message queued, such as a
      // validation error.
      if (editShowing == true || getFacesContext().getMessages("editForm:newGroupName").hasNext()) //$NON-NLS-1$
         return true;
      return false;
   }

   /**
    * @param showing
    */
   public void setEditDialogVisible(boolean showing)
   {
      editShowing = showing; //e.g. show an error message.
   }

   private void clearCache()
   {
      repositoryGroups = null;
      setGroupName(NOT_SET);
      setGroupDescription(NOT_SET);
      groupToEdit = null;
      selectedGroupId = "-1"; //$NON-NLS-1$
      selectedGroupIdNum = Integer.MIN_VALUE;
      searchText = null;
      resetWizard();
      // Every caller of clearCache ends with this redirect. The search term is kept.
      redirectToPage("admin/communities.faces");
   }

   /**
    * Indicates if any assets owned by the community should be deleted upon 
    * community deletion.
    * @return
    */
   public String getDeleteAssets()
   {
      return deleteAssets;
   }

   /**
    * Indicates if any assets owned by the community should be deleted upon 
    * community deletion.
    * @param deleteAssets
    */
   public void setDeleteAssets(String deleteAssets)
   {
      this.deleteAssets = deleteAssets;
   }

   /**
    * Returns the selected ResourceGroup belonging to the TransferAssetOwner
    * dialog
    * @return
    */
   public ResourceGroup getSelectedTargetAssetGroup()
   {
      return selectedTargetAssetGroup;
   }

   /**
    * Sets the selected ResourceGroup belonging to the TransferAssetOwner
    * dialog
    * @param targetAssetGroup
    */
   public void setSelectedTargetAssetGroup(ResourceGroup targetAssetGroup)
   {
      this.selectedTargetAssetGroup = targetAssetGroup;
   }

   /**
    * Always returns "0".
    * @return
    */
   public String getRepositoryGroupId()
   {
      return Integer.toString(0);
   }

   /**
    * The value is ignored.
    * @param s
    */
   public void setRepositoryGroupId(String s)
   {

   }

   /**
    * Perform the page Security check (entitlement)
    */
   @Override
   public String checkRender()
   {
      //if the user administers no communities, make sure the user is an admin of the Console Group
      if (getRepositoryGroups().size() == 0 && !hasAdministeredCommunities())
         getRAMUser().assertEntitled(com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);

      return null;
   }

   /**
    * @return true if the user administers any community, ignoring the search term
    */
   private boolean hasAdministeredCommunities()
   {
      ResourceGroup[] groups = getRAMUser().getEntitledGroups(
            new Entitlement[] {Entitlement.ADMIN_LITERAL, Entitlement.FORUM_ADMIN_LITERAL}, false);
      for (int i = 0; i < groups.length; i++)
      {
         if (!com.ibm.ram.repository.security.SecurityManager.isRepositoryCommunity(groups[i].getId()))
            return true;
      }
      return false;
   }

   /**
    * @return an array of responses
    */
   public SearchUserResultEntry[] getSearchResults() {
      // The page sets clearWizard to ask for a one-time reset. The reset happens here, before the
      // session is read, so stale results are not returned.
      if (clearWizard) {
         resetWizard();
         clearWizard = false;
      }

      // Results live in the session across requests. A new search runs only when there is no
      // cached result and the search text is non-empty.
      resultEntries = (SearchUserResultEntry[]) getFacesContext().
      getExternalContext().getSessionMap().get(RESULT_KEY);

      // Restore maxResultsExceeded if it is in the session map
      Boolean exceeded = (Boolean) getFacesContext().
      getExternalContext().getSessionMap().get(RESULT_EXCEEDED_KEY);
      if(exceeded != null)
      {
         maxResultsExceeded = exceeded;
      }

      if (resultEntries == null && getSearchText() != null && !getSearchText().equals("")) {
         searchUsers();
      }

      return resultEntries;
   }

   private SearchUserResultEntry[] searchUsers()
   {
      maxResultsExceeded = false;

      ClosableIterator<UserResultEntry> ci = UserSearchUtilities.
      searchSpecificUsers(getSearchText(), getSearchLDAP());

      List<SearchUserResultEntry> sur = new ArrayList<SearchUserResultEntry>();
      try {
         // Hitting the maximum stops collection, keeps the entries read so far, and sets the
         // exceeded flag.
         while(ci.hasNext())
         {
            sur.add((SearchUserResultEntry)ci.next());
         }
      }
      catch(CustomUserInformationFactory.MaximumResultsHitException e)
      {
         maxResultsExceeded = true;
      }
      finally
      {
         // The iterator is closed even when the maximum is hit.
         ci.close();
      }                

      resultEntries = sur.toArray(new SearchUserResultEntry[sur.size()]);

      // Sorts the results in the selected locale.
      UserSearchUtilities.sortResults(resultEntries,getLocale());

      getFacesContext().getExternalContext().getSessionMap().
      put(RESULT_KEY, resultEntries);
      // The exceeded flag is stored only when true. Otherwise it is removed so a stale flag is not
      // restored by getSearchResults.
      if(maxResultsExceeded)
      {
         getFacesContext().getExternalContext().getSessionMap().
         put(RESULT_EXCEEDED_KEY, maxResultsExceeded);            
      }
      else
      {
         getFacesContext().getExternalContext().getSessionMap().
         remove(RESULT_EXCEEDED_KEY);
      }
      return resultEntries;
   }

   public String getSearchText() {
      return searchText;
   }

   public void setSearchText( String text )
   {
      if( searchText == null || !searchText.equals(text))
         searchText = text;
   }

   public boolean getSearchLDAP() {
      return searchLDAP;
   }

   public void setSearchLDAP( boolean scope )
   {
      searchLDAP = scope;
   }

   /*(non-Javadoc)
    * @see pagecode.PageCodeBase#isShowSearchScopeOption()
    */
   @Override
   public boolean isShowSearchScopeOption()
   {
      return CustomUserInformationManager.isValidCustomUserInformation();
   }

   /**
    * clears the search.
    */
   private void resetWizard()
   {
      resultEntries = null;		
      getFacesContext().getExternalContext().getSessionMap().remove(RESULT_KEY);
      getFacesContext().getExternalContext().getSessionMap().remove(RESULT_EXCEEDED_KEY);		
   }

   /**
    * field used to reset the wizard
    * @return
    */
   public String getClearWizard() {
      return String.valueOf(clearWizard);
   }

   public void setClearWizard(String s) {
      // Only the exact string "true" sets the flag, and a null argument throws.
      clearWizard = s.equals("true");
   }

   /**
    * @return isRepositoryAdmin
    */
   public boolean isRepositoryAdmin()
   {
      return getRAMUser().isEntitled(com.ibm.ram.repository.security.SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
   }

   /**
    * @return maxResultsExceeded
    */
   public boolean isMaxResultsExceeded() {
      return maxResultsExceeded;
   }

   /**
    * @return warn message stating max number of results has been exceeded.
    */
   public List getResultsExceededMessage()
   {
      List l = new ArrayList();
      String message = WebMessages.getString("message_user_search_too_many_results");
      l.add(new FacesMessage(
            FacesMessage.SEVERITY_WARN, message, message));
      return l;
   }

   public String getSearchTerm()
   {			
	   return searchTerm;
   }

   public void setSearchTerm(String searchTerm)
   {
      if(!UtilitiesCommon.stringsEqualOrEmpty(this.searchTerm,searchTerm))
         this.searchTerm = searchTerm;
   }

   public void doSearchCommunities()
   {
      StringBuffer sb = new StringBuffer("admin/communities.faces?search=");
      try
      {
         // URL-encoding keeps spaces and '&' intact in the query string, so "dev team" becomes
         // "dev+team". A null term is sent as empty.
         sb.append(URLEncoder.encode(getSearchTerm() == null ? "" : getSearchTerm(), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         // fall back to the unencoded term
         sb.append( getSearchTerm() );
      }
      // The term travels as the search parameter, the same name the constructor reads the search
      // term from.
      redirectToPage(sb.toString());
   }
}
