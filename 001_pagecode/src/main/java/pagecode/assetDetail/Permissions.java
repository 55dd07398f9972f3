/*
 * Backs the asset detail page's permissions dialog, where users and user groups are given or
 * stripped of access to the current asset. The table is built from the asset's user and group
 * relationships. The dialog reads user or group search results and preselects the permission that
 * the single found entry already holds. Postbacks set a next pane. The first time the pane is read
 * in the render phase, that next pane is acted on: it opens a dialog, applies a permission change,
 * removes an entry or closes. Most values are cached per bean and fall back to hidden form fields
 * read from the RAM context.
 */
package pagecode.assetDetail;

import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.BindingType;
import com.ibm.ram.repository.sdo.UserGroupRelationship;
import com.ibm.ram.repository.sdo.UserRelationship;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.IUserOrUserGroupInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserGroupResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSearchUtilities;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import pagecode.includes.UserSearchDialog;

public class Permissions extends AssetDetailBase {
	private final static String SEARCH_USER_GROUP_PANE = "searchUserGroup";
	private final static String OPEN_TO_PANE_PREFIX = "openTo";
	private final static String UPDATE_USER_PERMISSIONS_PANE =
		"updateUserPermissions";
	private final static String REMOVE_USER_ENTRY_ACTION = "removeUserEntry";
	private final static String CLOSE_PANE = "close";
	/**
	 * Client ids of hidden form fields; their values are read from the RAM context when the
	 * matching field has not been set on this bean.
	 */
	private final static String PANE = "userForm:hiddenPane";
	private final static String EDIT_AS_USER = "userForm:hiddenEditAsUser";
	private final static String EDIT_ID = "userForm:hiddenEditID";
	private java.util.List filterPermissions;
	private SearchPermission searchPermissions[];
	private PermissionTableEntry userEntries[];
	/**
	 * Null means no value has been set on this request, so isEditAsUser falls back to the hidden
	 * field.
	 */
	private Boolean editAsUser;
	private String nextPane;
	/**
	 * Keeps the next-pane action to at most one run per bean instance.
	 */
	private boolean switchedToRender;

	private String pane;
	private String editID;
	/**
	 * Cached search results; null means not yet computed, while an empty array means computed with
	 * nothing found.
	 */
	private SearchUserResultEntry resultEntries[];
	private IUserOrUserGroupInformation targetUsers[];
	private String userSearchId;

	/**
	 * The base result is passed through unchanged; the only added step is the change-permission
	 * assertion for the current user and asset.
	 */
	public String checkRender() {
		String result = super.checkRender();

		// Assert that the user has permission to see change dialogs.
		com.ibm.ram.repository.assets.AssetManager.getInstance().assertChangePermissions(getRAMUser(), getAsset());

		return result;
	}

	/**
	 * Built once per bean: an "all" item with an empty label, then one item per listed kind, each
	 * labelled by the name-message key plus the kind literal.
	 */
	public java.util.List getFilterPermissions() {
		if (filterPermissions == null) {
			filterPermissions = new java.util.ArrayList(3);
			filterPermissions.add(new SelectItem("all", ""));
			filterPermissions.add(new SelectItem(AssetRelationshipKind.SEARCH_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
					AssetRelationshipKind.SEARCH_LITERAL)));
			filterPermissions.add(new SelectItem(AssetRelationshipKind.READ_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
					AssetRelationshipKind.READ_LITERAL)));
			filterPermissions.add(new SelectItem(AssetRelationshipKind.DOWNLOAD_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
					AssetRelationshipKind.DOWNLOAD_LITERAL)));
		}

		return filterPermissions;
	}

	/**
	 * One permission option in the dialog; kind, name and description are fixed at construction,
	 * and only the selected flag changes as the form is bound.
	 */
	public static class SearchPermission {
		private final AssetRelationshipKind kind;
		private final String name;
		private final String description;

		private boolean selected;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public AssetRelationshipKind getKind() {
			return kind;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public SearchPermission(AssetRelationshipKind kind, String name, String description) {
			this.kind = kind;
			this.name = name;
			this.description = description;
		}
	}

	/**
	 * Returns null while no pane is open, so the options exist only while a dialog is showing.
	 * They are built once and cached until clear(). The array order decides which option a kind
	 * value preselects, and position 0 is the fallback.
	 */
	public SearchPermission[] getSearchPermissions() {
		if (searchPermissions == null) {
			if (UtilitiesCommon.isEmptyString(getPane())) {
				return null;
			}

			// The first permission is the default.
			searchPermissions = new SearchPermission[] {
					new SearchPermission(AssetRelationshipKind.SEARCH_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
						AssetRelationshipKind.SEARCH_LITERAL), CoreMessages.getString("event.update.permissions.description_" + //$NON-NLS-1$
						AssetRelationshipKind.SEARCH_LITERAL)),
					new SearchPermission(AssetRelationshipKind.READ_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
						AssetRelationshipKind.READ_LITERAL), CoreMessages.getString("event.update.permissions.description_" + //$NON-NLS-1$
						AssetRelationshipKind.READ_LITERAL)),
					new SearchPermission(AssetRelationshipKind.DOWNLOAD_LITERAL, CoreMessages.getString("event.update.permissions.name_" + //$NON-NLS-1$
						AssetRelationshipKind.DOWNLOAD_LITERAL), CoreMessages.getString("event.update.permissions.description_" + //$NON-NLS-1$
						AssetRelationshipKind.DOWNLOAD_LITERAL)),
			};
			int ndx;

			SearchUserResultEntry sr[] = getSearchResults();
			// Preselection only applies when exactly one user or group was found.
			if (sr.length != 1) {
				// An empty list or multiple entries.  Use the default search permission.
				ndx = 0;
			} else {
				SearchUserResultEntry sre = sr[0];
				ndx = 0;
				PermissionTableEntry tes[] = getTableEntries();
				// Stops at the first table row for the found entry. A row with a kind value
				// outside 4 to 6 leaves ndx at 0.
				for (int i = 0; i < tes.length; i++) {
					PermissionTableEntry te = tes[i];
					if (te.isForUser(sre)) {
						// Preselect the permission the user or group already has.
						switch (te.getKind().getValue()) {
						case 4:
							ndx = 0;
							break;
						case 5:
							ndx = 1;
							break;
						case 6:
							ndx = 2;
							break;
						}
						break;
					}
				}
			}
			// Exactly one option is marked selected, and updateUserPermissions uses the first
			// selected option it finds.
			searchPermissions[ndx].setSelected(true);
		}

		return searchPermissions;
	}

	/**
	 * One row of the permissions table. Subclasses supply identity, display and link details, and
	 * the shared part keeps the permission kind and the server path that every link starts with.
	 */
	public static abstract class PermissionTableEntry {
		private AssetRelationshipKind kind;
		private String serverPath;

		public PermissionTableEntry(AssetRelationshipKind kind, String serverPath) {
			this.kind = kind;
			this.serverPath = serverPath;
		}

		public abstract String getId();

		public abstract boolean isUserEntry();

		public abstract boolean isUserGroupEntry();

		public abstract String getName();

		public abstract String getImage();

		public abstract String getImageHoverText();

		public abstract boolean isForUser(SearchUserResultEntry se);

		public AssetRelationshipKind getKind() {
			return kind;
		}

		public void setKind(AssetRelationshipKind kind) {
			this.kind = kind;
		}

		/**
		 * Only kind values 4 to 6 have message keys. Any other value shows "?" rather than asking
		 * for a key that may not exist.
		 */
		public String getPermission() {
			switch (kind.getValue()) {
			case 4:
			case 5:
			case 6:
				return CoreMessages.getString("event.update.permissions.name_" + kind.getName()); //$NON-NLS-1$
			default:
				return "?"; //$NON-NLS-1$
			}
		}

		/**
		 * Other kind values get an empty hover text.
		 */
		public String getPermissionHoverText() {
			switch (kind.getValue()) {
			case 4:
			case 5:
			case 6:
				return CoreMessages.getString("event.update.permissions.description_" + kind.getName()); //$NON-NLS-1$
			}

			return ""; //$NON-NLS-1$
		}

		/**
		 * The buffer starts with the server path, and the subclass appends the user or group
		 * specific part.
		 */
		public String getLink() {
			StringBuffer linkBuff = new StringBuffer(serverPath);
			setupLink(linkBuff);
			return linkBuff.toString();
		}

		protected abstract void setupLink(StringBuffer linkBuff);
	}

	/**
	 * Row for a single user, matched against search results by uid string.
	 */
	public static class UserPermissionTableEntry extends PermissionTableEntry {
		private IUserInformation uinfo;

		public UserPermissionTableEntry(IUserInformation uinfo, AssetRelationshipKind kind, String serverPath) {
			super(kind, serverPath);

			this.uinfo = uinfo;
		}

		public IUserInformation getUser() {
			return uinfo;
		}

		public boolean isForUser(SearchUserResultEntry se) {
			// A group result can never match a user row, and the check comes before the cast to
			// UserResultEntry.
			if (!se.isUser()) {
				return false;
			}
			if (uinfo.getUid().equals(((UserResultEntry) se).getUid())) {
				return true;
			}

			return false;
		}

		public String getName() {
			return uinfo.getName();
		}

		public String getImage() {
			return RAMImageRegistry.getImagePath(0);
		}

		public String getImageHoverText() {
			return RAMImageRegistry.getImageHoverText(0);
		}

		protected void setupLink(StringBuffer linkBuff) {
			CoreUtilities.createUserProfileLink(uinfo.getUid(), linkBuff);
		}

		public String getId() {
			return uinfo.getUid();
		}

		public boolean isUserEntry() {
			return true;
		}

		public boolean isUserGroupEntry() {
			return false;
		}
	}

	/**
	 * Row for a user group, matched against search results by numeric group id.
	 */
	public static class UsergroupPermissionTableEntry extends PermissionTableEntry {
		private IUserGroupInformation ugi;

		public UsergroupPermissionTableEntry(IUserGroupInformation ugi, AssetRelationshipKind kind, String serverPath) {
			super(kind, serverPath);

			this.ugi = ugi;
		}

		public IUserGroupInformation getUserGroup() {
			return ugi;
		}

		public boolean isForUser(SearchUserResultEntry se) {
			// The type check guards the cast to UserGroupResultEntry below.
			if (!se.isUserGroup()) {
				return false;
			}
			if (((UserGroupResultEntry) se).getUserGroupId() == ugi.getUserGroupId()) {
				return true;
			}

			return false;
		}

		public String getImage() {
			// The image index depends on whether the group is locally bound.
			return RAMImageRegistry.getImagePath(ugi.getBindingType() == BindingType.LOCAL_LITERAL ? 30 : 31);
		}

		public String getImageHoverText() {
			return RAMImageRegistry.getImageHoverText(ugi.getBindingType() == BindingType.LOCAL_LITERAL ? 30 : 31);
		}

		public String getName() {
			return ugi.getName();
		}

		protected void setupLink(StringBuffer linkBuff) {
			CoreUtilities.createUsergroupLink(ugi.getUserGroupId(), ugi.getCommunityId(), linkBuff);
		}

		/**
		 * The decimal string form of the group id, which doRemoveUser parses back with
		 * Integer.parseInt.
		 */
		public String getId() {
			return Integer.toString(ugi.getUserGroupId());
		}

		public boolean isUserEntry() {
			return false;
		}

		public boolean isUserGroupEntry() {
			return true;
		}
	}

	/**
	 * Built once and cached until clear() runs or a removal succeeds. Rows come from the asset's
	 * user relationships first and then its group relationships, restricted to kind values 4 to 6.
	 * Each user or group is resolved through the security manager. The array is then sorted by
	 * name with the page locale's collation.
	 */
	public PermissionTableEntry[] getTableEntries() {
		if (userEntries == null) {
			// Build the list of entries.
			IAsset asset = getAsset();
			// The asset must implement IInternalAsset to give access to its SDO relationship
			// lists.
			Asset_sdo assetsdo = ((IInternalAsset) asset).getAssetSDO();

			java.util.List userrels = assetsdo.getUserRelationships();
			java.util.List usergrouprels = assetsdo.getUserGroupRelationships();

			String serverPath = IRepositoryAccess.FACTORY.getInstance().getServer();

			// Create all of the entries in an ArrayList.
			java.util.List entries = new java.util.ArrayList(userrels.size() + usergrouprels.size());

			for (int i = 0; i < userrels.size(); i++) {
				UserRelationship urel = (UserRelationship) userrels.get(i);
				// Only the search, read and download kinds are listed.
				switch (urel.getKind()) {
				case 4:
				case 5:
				case 6:
					entries.add(new UserPermissionTableEntry(com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(urel.getUser()),
							urel.getRelationship(), serverPath));
					break;
				}
			}
			for (int i = 0; i < usergrouprels.size(); i++) {
				UserGroupRelationship ugrel = (UserGroupRelationship) usergrouprels.get(i);
				switch (ugrel.getKind()) {
				case 4:
				case 5:
				case 6:
					entries.add(new UsergroupPermissionTableEntry(com.ibm.ram.repository.security.SecurityManager.getManager().getUserGroupInfo(
							ugrel.getUsergroup()), ugrel.getRelationship(), serverPath));
					break;
				}
			}

			userEntries = (PermissionTableEntry[]) entries.toArray(new PermissionTableEntry[entries.size()]);

			// Locale collation orders names the way the viewer's language expects, and users and
			// groups are mixed in one ordering.
			Arrays.sort(userEntries, new Comparator() {
				private Collator collator;

				{
					collator = Collator.getInstance(getLocale());
				}

				public int compare(Object o1, Object o2) {
					PermissionTableEntry e1 = (PermissionTableEntry) o1;
					PermissionTableEntry e2 = (PermissionTableEntry) o2;
					return collator.compare(e1.getName(), e2.getName());
				}
			});
		}

		return userEntries;
	}

	public boolean isEditAsUser() {
		// An explicit setter value wins. Otherwise the hidden field is parsed with
		// Boolean.valueOf, so only "true" in any case gives true. A missing or non-String value
		// defaults to user mode.
		if (editAsUser == null) {
			// Fall back to the persistent variable.
			Object value = getRAMContext(EDIT_AS_USER);
			return value instanceof String ? Boolean.valueOf((String) value).booleanValue() : true;
		}

		return editAsUser;
	}

	public void setEditAsUser(boolean asUser) {
		editAsUser = Boolean.valueOf(asUser);
	}

	public String getNextPane() {
		return nextPane;
	}

	public void setNextPane(String nextPane) {
		this.nextPane = nextPane;
	}

	/**
	 * Reading the pane also drives the dialog state machine, so even getters such as
	 * getSearchResults can start the pending action.
	 */
	public String getPane() {
		// The next action is processed the first time the pane is queried
		// during the render phase.
		if (!switchedToRender && isRenderPhase()) {
			// The flag is set before doProcessNext runs. Its own calls back into getPane, for
			// example through getSearchPermissions, therefore do not run the action again.
			switchedToRender = true;
			doProcessNext();
		}

		// doProcessNext may already have set pane, in which case the hidden field is not
		// consulted.
		if (pane == null) {
			// Fall back to the persistent variable.
			pane = getRAMContext(PANE);
		}

		// Callers get an empty string instead of null, which means no dialog is open.
		return pane != null ? pane : ""; //$NON-NLS-1$
	}

	public void setPane(String pane) {
		this.pane = pane;
	}

	public String getEditID() {
		// Unlike pane, the context value is not cached, so each call reads the hidden field again.
		if (editID == null) {
			return getRAMContext(EDIT_ID);
		}

		return editID;
	}

	public void setEditID(String editID) {
		this.editID = editID;
	}

	/**
	 * The search part is shown only when no specific user or group is being edited.
	 */
	public boolean isShowSearch() {
		return UtilitiesCommon.isEmptyString(getEditID());
	}

	/**
	 * Resets the dialog to its closed state. pane and userSearchId become empty strings rather
	 * than null, so their getters do not fall back to the stale hidden-field values afterwards.
	 */
	private void clear() {
		UserSearchDialog.resetWizard(getFacesContext());

		// Reset all of our local variables.
		resultEntries = null;
		searchPermissions = null;
		userEntries = null;
		userSearchId = ""; //$NON-NLS-1$
		editAsUser = null;
		nextPane = null;
		pane = ""; //$NON-NLS-1$
	}

	/**
	 * Returns null while no pane is open; once a pane is open it never returns null. Results come
	 * from the user or group search wizard, depending on the edit mode. When there are none and
	 * the pane is "permissions", they are rebuilt from the edit id and stored back into the
	 * wizard.
	 */
	public SearchUserResultEntry[] getSearchResults() {
		if (resultEntries == null) {
			if (UtilitiesCommon.isEmptyString(getPane())) {
				return null;
			}

			// Check to make sure that there is an open userSearchManager.
			// If there is not a manager, then we probably got here via a
			// direct URL.
			resultEntries = isEditAsUser() ? UserSearchDialog.getSearchResultsForUserSearchPane(getFacesContext())
					: UserSearchDialog.getSearchResultsForUserGroupSearchPane(getFacesContext());
			if (resultEntries == null && "permissions".equals(getPane())) {
				// Direct URL.
				if (isEditAsUser()) {
					// An edit id that matches no user gives an empty array, and the dialog is
					// marked to close.
					resultEntries = UserSearchUtilities.createResultsForUser(getEditID());
					if (resultEntries.length == 0) {
						setNextPane(CLOSE_PANE);
					}
				} else {
					try {
						// Group ids travel as strings, so a non-numeric id also marks the dialog
						// to close instead of failing.
						int ugid = Integer.parseInt(getEditID());
						resultEntries = UserSearchUtilities.createResultsForUserGroup(ugid);
						if (resultEntries.length == 0) {
							setNextPane(CLOSE_PANE);
						}
					} catch (NumberFormatException e) {
						// ugid not number.
						setNextPane(CLOSE_PANE);
					}
				}
				if (resultEntries != null) {
					if (isEditAsUser()) {
						UserSearchDialog.setUserSearchWizard(getFacesContext(), resultEntries);
					} else {
						UserSearchDialog.setUserGroupSearchWizard(getFacesContext(), resultEntries);
					}
				}
			}

			// Leaves an empty array so that later calls reuse the cached result instead of
			// searching again.
			if (resultEntries == null) {
				resultEntries = new SearchUserResultEntry[0];
			}
		}

		return resultEntries;
	}

	/**
	 * Cached per bean, and derived from the search results as users or as groups depending on the
	 * edit mode.
	 */
	public IUserOrUserGroupInformation[] getTargetUsers() {
		if (targetUsers == null) {
			targetUsers = isEditAsUser()
					? (IUserOrUserGroupInformation[]) com.ibm.ram.repository.web.users.UserSearchUtilities.getTargetUsers(getSearchResults())
					: (IUserOrUserGroupInformation[]) com.ibm.ram.repository.web.users.UserSearchUtilities.getTargetUserGroups(getSearchResults());
		}

		return targetUsers;
	}

	/**
	 * Builds a short summary from at most three names. For example, five selected users use the
	 * "4_or_more" message with only the first three names filled in.
	 */
	public String getSelectedUsersString() {
		IUserOrUserGroupInformation users[] = getTargetUsers();

		switch (users.length) {
		case 0:
			return ""; //$NON-NLS-1$
		case 1:
			return MessageFormat.format(WebMessages.getString("dialog_asset_permission_users_1"), //$NON-NLS-1$
					new Object[] { users[0].getName() });
		case 2:
			return MessageFormat.format(WebMessages.getString("dialog_asset_permission_users_2"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName() });
		case 3:
			return MessageFormat.format(WebMessages.getString("dialog_asset_permission_users_3"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName(), users[2].getName() });
		default:
			// 4 or more.
			return MessageFormat.format(WebMessages.getString("dialog_asset_permission_users_4_or_more"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName(), users[2].getName() });
		}
	}

	/**
	 * Acts on the next pane. A value such as "openTosearchUserGroup" clears all state, strips the
	 * prefix to "searchUserGroup", opens the search wizard for the community, and makes that both
	 * the next and the current pane. After that, the update, close and remove values start their
	 * actions. The result is the outcome of the action, or null.
	 */
	protected String doProcessNext() {
		String np = getNextPane();
		if (!UtilitiesCommon.isEmptyString(np)) {
			if (np.startsWith(OPEN_TO_PANE_PREFIX)) {
				clear();
				np = np.substring(OPEN_TO_PANE_PREFIX.length());

				// Check to see if we're opening the search dialog.
				if (np.equals(SEARCH_USER_GROUP_PANE)) {
					UserSearchDialog.setWizard(getFacesContext(), Integer.valueOf(getCommunityId()));
				}

				// clear() just set nextPane to null, so the stripped value is stored again here.
				setNextPane(np);
			}
			setPane(np);

			if (UPDATE_USER_PERMISSIONS_PANE.equals(np)) {
				return updateUserPermissions();
			} else if (CLOSE_PANE.equals(np)) {
				clear();
			} else if (REMOVE_USER_ENTRY_ACTION.equals(np)) {
				return doRemoveUser();
			}
		}

		return null;
	}

	/**
	 * Applies the first selected permission to every found user or group, refreshes the asset, and
	 * then closes the dialog through doProcessNext with the close pane.
	 */
	private String updateUserPermissions() {
		SearchPermission perms[] = getSearchPermissions();
		AssetRelationshipKind perm = null;

		for (int i = 0; i < perms.length; i++) {
			if (perms[i].isSelected()) {
				perm = perms[i].getKind();
				break;
			}
		}

		if (isEditAsUser()) {
			java.util.List users = new java.util.ArrayList();
			IUser targetUsers[] = com.ibm.ram.repository.web.users.UserSearchUtilities.getTargetUsers(getSearchResults());
			// Each user is registered one at a time. If a synchronize warning occurs, it is shown
			// as a page warning and that user is left out of the change.
			for (IUser user : targetUsers) {
				try {
					users.add(com.ibm.ram.repository.web.users.UserSearchUtilities.registerUser(user));
				} catch (UserSynchronizeWarningException e) {
					getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, e.getMessage(), e.getMessage()));
				}
			}

			// Sized from the registered users rather than the search results, so the kind array
			// stays parallel to the user array after any users are skipped.
			AssetRelationshipKind updates[] = new AssetRelationshipKind[users.size()];
			Arrays.fill(updates, perm);

			try {
				AssetManager.getInstance().changeAssetPermission(getRAMUser(), getAsset(), (IUserInformation[]) users.toArray(new IUserInformation[users.size()]),
						updates);

				refreshAsset();
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				getFacesContext().addMessage(null, new FacesMessage(WebMessages.getString("Permissions.assetdeleted"))); //$NON-NLS-1$
			}
		} else {
			IUserGroupInformation usergroups[] = com.ibm.ram.repository.web.users.UserSearchUtilities.getTargetUserGroups(getSearchResults());
			AssetRelationshipKind updates[] = new AssetRelationshipKind[usergroups.length];
			Arrays.fill(updates, perm);

			try {
				AssetManager.getInstance().changeAssetPermission(getRAMUser(), getAsset(), usergroups, updates);

				refreshAsset();
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				getFacesContext().addMessage(null, new FacesMessage(WebMessages.getString("Permissions.assetdeleted"))); //$NON-NLS-1$
			}
		}

		// Clear the dialog.
		setNextPane(CLOSE_PANE);
		return doProcessNext();
	}

	/**
	 * Removes the row named by the edit id. The change call is passed a one-element kind array
	 * whose element is null, and success is judged by a non-null return. The table cache is
	 * dropped only after a success, so it is rebuilt from the refreshed asset.
	 */
	private String doRemoveUser() {
		String id = getEditID();
		boolean updated = false;

		if (isEditAsUser()) {
			try {
				IUserInformation removeUser = com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(id);
				if (removeUser != null) {
					updated = AssetManager.getInstance().changeAssetPermission(getRAMUser(), getAsset(), new IUserInformation[] { removeUser },
							new AssetRelationshipKind[1]) != null;
				}
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				getFacesContext().addMessage(null, new FacesMessage(WebMessages.getString("Permissions.assetdeleted"))); //$NON-NLS-1$
			}
		} else {
			// The id is the decimal group id produced by UsergroupPermissionTableEntry.getId.
			int ugid = Integer.parseInt(id);

			try {
				IUserGroupInformation removeUserGroup = com.ibm.ram.repository.security.SecurityManager.getManager().getUserGroupInfo(ugid);
				if (removeUserGroup != null) {
					updated = AssetManager.getInstance().changeAssetPermission(getRAMUser(), getAsset(), new IUserGroupInformation[] { removeUserGroup },
							new AssetRelationshipKind[1]) != null;
				}
			} catch (IRepositoryAccess.AssetNotFoundException e) {
				getFacesContext().addMessage(null, new FacesMessage(WebMessages.getString("Permissions.assetdeleted"))); //$NON-NLS-1$
			} catch (IRepositoryAccess.UserGroupNotFoundException e) {
				// Not found is okay - treated as row already deleted.
				updated = true;
			}
		}

		// Do a final refresh on the page.
		if (updated) {
			refreshAsset();
			userEntries = null;
		}

		// Reset our state to a normal pane.
		setNextPane(CLOSE_PANE);

		return doProcessNext();
	}

	/**
	 * Read from the RAM context only on the first call. After clear() sets it to an empty string,
	 * the context is not read again.
	 */
	public String getUserSearchId() {
		if (userSearchId == null) {
			userSearchId = getRAMContext("userSearchId"); //$NON-NLS-1$
		}
		return userSearchId;
	}
}
