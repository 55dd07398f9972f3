/*
 * Backs the JSF page where an administrator creates or edits one review process definition for a
 * resource group, whether it is a policy, ClearQuest, custom or plain review. The
 * ReviewDefinitionInfo being edited lives in session scope under REVIEW_PROCESS_KEY plus the rpid
 * context value, so edits survive from one request to the next. Condition-set wrappers, policy
 * configuration rows and custom-review detail rows are cached in session under prefixes built the
 * same way. Action methods change that working copy. doCreateReview validates it, serializes its
 * configuration to XML and writes it through createReviewProcess, then clears the session entries.
 * Lazily filled instance fields hold lookup lists for the life of the bean.
 */
package pagecode.admin.group;

import com.ibm.faces.component.UIRequest;
import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.extension.ConfigurationDetails;
import com.ibm.ram.extension.CustomReviewProcess;
import com.ibm.ram.extension.PolicyGovernor;
import com.ibm.ram.policy.Policy;
import com.ibm.ram.problems.ProblemConstants;
import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemTrackingAdminService;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.problems.admin.ProblemsAdminServiceImpl;
import com.ibm.ram.problems.admin.ProblemsConfigFieldDef;
import com.ibm.ram.problems.cq.CQAdminService;
import com.ibm.ram.problems.cq.CQAdminServiceFactory;
import com.ibm.ram.problems.cq.CQAdminTeamConfig;
import com.ibm.ram.problems.cq.CQInstallException;
import com.ibm.ram.problems.custom.CustomReviewAdminTeamConfig;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.policy.PolicyManager;
import com.ibm.ram.repository.review.ReviewConstants;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.CustomReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.util.SDOUtility;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jsf.components.WebCategorySchema;
import com.ibm.ram.repository.web.jsf.components.WebSubCategoryWithDescriptor;
import com.ibm.ram.repository.web.upload.WebCategoryConverter;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIData;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;

import pagecode.PageCodeBase;
import pagecode.includes.UserSearchDialog;
import pagecode.review.PolicyUIWrapper;

/**
 * Page code for managing review assets
 * 
 * 
 */
public class CreateReview extends PageCodeBase implements ReviewConstants {

	static private Logger logger = Logger.getLogger(CreateReview.class);
	//form constants
	private static final String REPO_ID_KEY = "repoId";
	
	/**
	 * Config id used for a new, not yet stored repository connection
	 */
	private static final String NEW_REPO_PARAM = "newRepo";
	
	//shared key constants
	private static final String MAPPING_KEY = "reviewProcessMapping";
	/**
	 * Session key prefix, followed by the rpid context value, under which
	 * getConfigPolicyTableEntries caches the policy configuration rows. Removing it makes the next
	 * read rebuild the rows from the configuration's stored policy configs.
	 */
	private static final String POLICY_CONFIG_KEY = "policyConfigMapping";
	/**
	 * Session key prefix, followed by rpid, for the cached ReviewConditionSetWrapper array. The
	 * condition add and remove actions drop it, so the wrappers are rebuilt from the
	 * configuration's current condition sets.
	 */
	private static final String REVIEW_CONDITION_KEY = "reviewConditionKey";
	
	/**
	 * The session key to get review process info
	 */
	protected static final String REVIEW_PROCESS_KEY = "rpInfo";
	
	/**
	 * Prefix of the session key for the working copy of the admin config
	 */
	public static final String WORKING_COPY_ADMIN_CONFIG_KEY = "none";

	//configuration bean
	private ProblemTrackingAdminService fProblemTrackingAdminService;
	private CQAdminService fCQAdminService;
	/**
	 * State for the create-connection dialog. It is also stored in session under getSessionKey(),
	 * so it outlives the request until doCreateConnectionAction or doCancelConnection removes it.
	 */
	private CQConnection cqConnection;
	/**
	 * A new, unsaved ClearQuest admin config built by loadAdminTeamConfig; a working copy of it
	 * seeds cqConnection.
	 */
	private CQAdminTeamConfig fAdminTeamConfig;
	/**
	 * Request-level handle on the session working copy, set by getReviewDefinitionInfo.
	 * addSubCategory reads this field directly, so it must already have been filled by an earlier
	 * call.
	 */
	private ReviewDefinitionInfo rpInfo;
	/**
	 * Select items for the asset type combo: sorted by label, with an "ANY" entry first. Built
	 * together with assetTypesMap, which keys the same items by asset type URI and by "ANY".
	 */
	private List assetTypes;
	private Map assetTypesMap;
	private List fReposSelectItems;
	private AssetType selectedAssetType;
	/**
	 * Select items for the selected review teamspace's user groups that the definition does not
	 * use yet; null until first requested.
	 */
	private List allTeamspaceUserGroups = null;
	
	//cached items
	private List fAllPossibleFieldMapNames;
	private String fEditExpirationPanelStyle;
	private String editPolicyTimerPanelStyle;
	/**
	 * Index of the condition set the category actions work on; -1 means none is selected and fails
	 * validCondition.
	 */
	private int selectedConditionSetIndex = -1;
	/**
	 * Reloaded from session on every getAllConditionSets call, so the field only mirrors the
	 * session value.
	 */
	private ReviewConditionSetWrapper[] allConditionSets;
	/**
	 * Schema wrappers filled by ReviewConditionSetWrapper.getAllCategories. Because they live on
	 * the outer bean, all wrappers of this bean share one list.
	 */
	private List allCategories;
	private HashMap categoriesMap;
	private String fSelectedRepoId;
	private String fSelectedField;
	private List fAllEnityDefNames;
	private AdditionalFields fAdditionalFields;
	private UserSearchDialog fUserSearchDialog;
	/**
	 * fAllStateNames holds every state of the chosen entity. fAllAvailableStateNames holds the
	 * same list without the approved and rejected states.
	 */
	private String[] fAllStateNames;
	private String[] fAllAvailableStateNames;
	/**
	 * Rows of the user-group state access table. A checked row means the state is not restricted
	 * for the group.
	 */
	private StateAccessTableEntry[] fStateAccessTableEntries;
	private String fSelectedUserGroupForStateAccessId;
	private StateAccessTableEntry[] fStateAccessPolicyTableEntries;
	private UIData fAssignedPoliciesTable;
	/**
	 * Assigned policies in their configured order. Each edit builds a new array, keeps it here and
	 * pushes it back to the configuration.
	 */
	private Policy[] fAssignedPolicies;
	/**
	 * Governor policies not yet assigned; reset to null whenever the assigned set changes, so it
	 * is recomputed on the next read.
	 */
	private Policy[] fAllAvailablePolicies;
	private Policy fSelectedPolicy;
	/**
	 * Menu items built from fAllAvailablePolicies. They are reset together, or the menu would
	 * still offer a policy that was just assigned.
	 */
	private List fNewPolicyList;
	private String fSelectedPolicyForStateAccessId;
	private String fSelectedPolicyForConfigId;
	private PolicyConfigurationDetailsWrapper[] policyConfigurationDetails;
	private ConfigurationDetailsWrapper[] configurationDetails;
	/**
	 * Boolean caches where null means not yet computed. Each is filled once per bean by its isX
	 * method.
	 */
	private Boolean usesCustomConnection;
	private Boolean canSeeCustomizationInfo;
	private Boolean showReadOnlyCustomization;
	private String reviewExpirationString;
	private String reminderString;
	
	//support structures
	public static class StateAccessTableEntry {
		
		/**
		 * fChecked true means the group or policy may act in the state. false puts the state name
		 * into the restricted list when the table is saved.
		 */
		private String fStateName;
		private boolean fChecked;
		
		public StateAccessTableEntry(String stateName, boolean checked) {
			fStateName = stateName;
			fChecked = checked;
		}
		
		public boolean isChecked() {
			return fChecked;
		}
		
		public void setChecked(boolean checked) {
			fChecked = checked;
		}
		
		public String getStateName() {
			return fStateName;
		}
		
		public void setStateName(String stateName) {
			fStateName = stateName;
		}	
	}

	/**
	 * user search dialog handler
	 */
	public class SearchResultHandler implements UserSearchDialog.UserSearchDialogHandler {
		/**
		 * Sends every selected user to the review board when the dialog's search mode is
		 * "reviewBoard", and to the individual reviewers otherwise. Both branches return null, and
		 * the replace flag is not consulted.
		 */
		public String handleSearchResults(SearchUserResultEntry[] results, boolean replace) {
			IUser[] users = UserSearchUtilities.getTargetUsers(results);
			if ("reviewBoard".equals(CreateReview.this.getUserSearchDialog().getSearchMode())) {
				for (int i = 0; i < users.length; i++) {
					IUser user = users[i];
					try {
						// A synchronize warning while registering is swallowed, so the user is
						// still added to the definition.
						UserSearchUtilities.registerUser(user);
					} catch (UserSynchronizeWarningException e) {
					}
					CreateReview.this.getReviewDefinitionInfo().addReviewBoardMember(user);
				}
				return null;
			} else {
				for (int i = 0; i < users.length; i++) {
					IUser user = users[i];
					try {
						UserSearchUtilities.registerUser(user);
					} catch (UserSynchronizeWarningException e) {
					}
					CreateReview.this.getReviewDefinitionInfo().addReviewer(user);
				}
				return null;
			}
		}
	}
	
	//search support
	public SearchResultHandler getUserSearchDialogHandler() {
		// A fresh handler on each call. It reaches this bean through the enclosing instance, so
		// results land in this page's working copy.
		return new SearchResultHandler();
	}
	
	public ResourceGroup getGroup() {
		return getRAMGroup();
	}
	
	public void setRepositoryGroup(boolean b) {
		
	}
	
	public AssetType getSelectedAssetType() {
		return selectedAssetType;
	}
	
	public void setSelectedAssetType(AssetType at) {
		selectedAssetType = at;
	}
	
	/**
	 * get the asset type options to use in the combo
	 * @return
	 */
	public List getAssetTypes() {
		// Both caches are built together, and a null in either one rebuilds both, so the list and
		// the map always hold the same items.
		if(assetTypes == null || assetTypesMap == null) {
			List ats = AssetTypeManager.getInstance().getAssetTypes(getGroup());
			if(!ats.isEmpty()) {
				assetTypesMap = new HashMap();
				// One spare slot is reserved for the "ANY" entry added after sorting.
				assetTypes = new ArrayList(ats.size()+1);
				Iterator atItr = ats.iterator();
				while(atItr.hasNext()) {
					AssetType at = (AssetType)atItr.next();
					SelectItem selectItem = new SelectItem(at, at.getName());
					assetTypes.add(selectItem);
					assetTypesMap.put(at.getURI(), selectItem);
				}
				// Sorted by label with a Collator for the page locale, so order follows that
				// language's rules rather than raw character codes. Items that are not SelectItems
				// compare as equal.
				Collections.sort(assetTypes, new Comparator() {
					Collator c = Collator.getInstance(getLocale());
					public int compare(Object o1, Object o2) {
						if(o1 instanceof SelectItem && o2 instanceof SelectItem) {
							return  c.compare(((SelectItem)o1).getLabel(), ((SelectItem)o2).getLabel());
						}
						return 0;
					}
					
				});
				// Inserted at index 0 only after sorting, so "ANY" always heads the list whatever
				// its translated label is.
				SelectItem selectItem = new SelectItem("ANY", WebMessages.getString("label_asset_type_any"));
				assetTypes.add(0, selectItem);
				assetTypesMap.put("ANY", selectItem);
			} else {
				// A group with no asset types gets the shared immutable empty collections and no
				// "ANY" entry.
				assetTypesMap = Collections.EMPTY_MAP;
				assetTypes = Collections.EMPTY_LIST;
			}
		}
		return assetTypes;
		
	}
	
	/**
	 * Gets a list of the Clear Quest repositories
	 * @return
	 */
	public List getClearQuestRepoSelectItems() throws FileNotFoundException, IOException, ClassNotFoundException {
		// Filled once per bean. Only configs of type "ClearQuest" are offered, with the numeric id
		// as a string value that doSelectProblemsConfigAction parses back.
		if(fReposSelectItems == null) {
			ProblemTrackingRepoConfig[] rawConfigs = getProblemTrackingAdminService().fetchAllProblemTrackingRepoConfigs(getGroup());
			fReposSelectItems = new ArrayList();
			for (int i = 0; i < rawConfigs.length; i++){
				if (rawConfigs[i].getType().equals("ClearQuest"))
					fReposSelectItems.add(new SelectItem(Integer.toString(rawConfigs[i].getId()), rawConfigs[i].getName()));
			}
		}
		return fReposSelectItems;
	}
	
	/**
	 * Gets a list of the Custom Review repositories
	 * 
	 * @return
	 */
	public List getCustomReviewRepoSelectItems() throws FileNotFoundException, IOException,
			ClassNotFoundException {
		if (fReposSelectItems == null) {
			ProblemTrackingRepoConfig[] rawConfigs = getProblemTrackingAdminService()
					.fetchAllProblemTrackingRepoConfigs(getGroup());
			fReposSelectItems = new ArrayList();
			for (int i = 0; i < rawConfigs.length; i++) {
				// Only custom-review connections whose class equals the process class of the
				// configuration being edited are offered. Connections made for another extension
				// are left out.
				if (rawConfigs[i].getType().equals("CUSTOM_REVIEW")) {
					if (((CustomReviewAdminTeamConfig)rawConfigs[i]).getClazz().equals
							(((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessClassName())){
						fReposSelectItems.add(new SelectItem(Integer.toString(rawConfigs[i].getId()), rawConfigs[i].getName()));
					}
				}
			}
		}
		return fReposSelectItems;
	}
	
	public boolean isCanUpdate(){
		// Delegates to Review.canUpdate for the current user and group.
		return Review.canUpdate(getRAMUser(),getGroup());
	}

	
	/**
	 * Make sure that page is accessed from admin dialog...if not, make sure use is entitled...
	 */
	@Override
	public String checkRender() {
		// Unless the request URL begins with getPageContext() followed by "/admin", the user's
		// ADMIN entitlement on the group is asserted before anything else runs.
		StringBuffer url = ((HttpServletRequest) this.getFacesContext().getExternalContext().getRequest()).getRequestURL();
		if (url.indexOf(this.getPageContext() + "/admin") != 0)
			getRAMUser().assertEntitled(getGroup(), Entitlement.ADMIN_LITERAL);
		// For ClearQuest reviews the ClearQuest install is validated before rendering. A
		// CQInstallException becomes an error message that carries its detailed help. Any other
		// failure becomes an error message with its localized text. Both cases return "error"
		// instead of reaching the base class check.
		try{
			if (getReviewDefinitionInfo().isClearQuestReview())
				getCQAdminService().validateCQInstall();
		} catch (CQInstallException e) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR,e.getLocalizedMessage(),e.getLocalizedMessage());
			message.setDetail(e.getDetailedHelp());
			facesContext.addMessage(null, message);
			return 	"error";
		} catch (Throwable e) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR,e.getLocalizedMessage(),e.getLocalizedMessage());
			facesContext.addMessage(null, message);
			return 	"error";
		}
		return super.checkRender();
	}
	
	public ReviewDefinitionInfo getReviewDefinitionInfo() {
		// The first call per bean loads the definition. For ClearQuest reviews its configuration
		// is also put in session under AdditionalFields' working-copy key, so that bean edits the
		// same configuration object.
		if (rpInfo == null) {
			rpInfo = retrieveReviewDefinitionInfo();
			if (rpInfo.isClearQuestReview())
				getSessionScope().put(AdditionalFields.WORKING_COPY_CLEAR_QUEST_CONFIG_KEY, rpInfo.getReviewConfiguration());
		}
		return rpInfo;
	}
	
	
	

	
	private ReviewDefinitionInfo retrieveReviewDefinitionInfo() {
		ReviewDefinitionInfo rpInfo = null;
		// A missing rpid maps to "-1", the id that marks a definition not yet stored.
		String rpid = getRAMContext("rpid");
		if (rpid == null)
			rpid = "-1";
		// The session copy always wins, so unsaved edits are returned instead of the stored
		// version.
		rpInfo = (ReviewDefinitionInfo) getSessionScope().get(REVIEW_PROCESS_KEY + rpid);
		if (rpInfo == null) {
			try {
				// A non-numeric rpid raises NumberFormatException here. That skips the repository
				// lookup, and the method falls through to the not-found exception below.
				int id = Integer.parseInt(rpid);
				rpid = null;
				RAMDataRoot rdr = IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(getGroup());
				List rpList = rdr.getReviewProcesses();
				for (int i = 0; i < rpList.size(); i++) {
					ReviewProcess rp = (ReviewProcess) rpList.get(i);
					if (rp.getId() == id) {
						try {
							// The matched stored process is wrapped and cached in session under
							// its own id, so later requests get this same working copy.
							rpInfo = new ReviewDefinitionInfo(rp);
							getSessionScope().put(REVIEW_PROCESS_KEY + rpInfo.getReviewProcessID(), rpInfo);
							break;
						} catch (IRepositoryAccess.UserNotFoundException e) {
							// A user referenced by the stored definition that can no longer be
							// found aborts loading with a page message.
							throw new RAMmessageException(WebMessages.getString("form_admin_review_bean_3"));
						}
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		// Callers never receive null. When neither the session nor the repository yields a
		// definition, a RAMmessageException with the formatted message is thrown.
		if (rpInfo == null)
			throw new RAMmessageException(MessageFormat.format(WebMessages.getString("errorMessage_review_definition_info"), rpid));
		return rpInfo;
	}
	
		/**
		 * Copies the entity chosen on the page into the ClearQuest configuration. It then rebuilds
		 * everything derived from the entity: the cached field and state lists, the comments field
		 * mapping and the additional fields map.
		 */
		public String changeEntityAction() {
			((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).setEntityName(getReviewDefinitionInfo().getSelectedEntityName());
			// Runs first, so the additional-fields context is cleared before defaultFieldNamesMap
			// reads the field definitions again.
			clearFieldCache();
			defaultFieldNamesMap();
			getAdditionalFields().defaultAdditionalFieldsMap();
		return "";
	}
	
	/**
	 * Looked up once through the EL expression and kept, so this page and the additional-fields
	 * page share one managed bean.
	 */
	private AdditionalFields getAdditionalFields() {
		if(fAdditionalFields == null){
			fAdditionalFields = (AdditionalFields)getManagedBean("#{pc_AdditionalFields}");
		}
		return fAdditionalFields;
	}
	
	public void setAdditionalFieldsCount(int count) {
		//place holder
	}
	
	/**
	 * Lazily fetched managed bean. SearchResultHandler reads its search mode to decide where
	 * selected users go.
	 */
	private UserSearchDialog getUserSearchDialog() {
		if(fUserSearchDialog == null) {
			fUserSearchDialog = (UserSearchDialog)getManagedBean("#{pc_UserSearchDialog}");
		}
		return fUserSearchDialog;
	}

	/**
	 * Only the field-map names and the full state list are dropped here; other per-bean caches
	 * keep their values.
	 */
	private void clearFieldCache() {
		fAllPossibleFieldMapNames = null;
		fAllStateNames = null;
		getAdditionalFields().clearContext();
	}
	/**
	 * The definition itself is removed under the id passed in. The per-rpid caches for custom
	 * detail rows, policy config rows and condition sets are removed under the current rpid
	 * context value.
	 */
	private void clearReviewDefinitionInfo(int rpId) {
		getSessionScope().remove(REVIEW_PROCESS_KEY + rpId);
		getSessionScope().remove(MAPPING_KEY +getRAMContext("rpid"));
		// The "-1" detail rows are dropped as well, so rows cached while the definition was new
		// are not picked up by the next new definition.
		getSessionScope().remove(MAPPING_KEY + "-1");
		getSessionScope().remove(POLICY_CONFIG_KEY +getRAMContext("rpid"));
		getSessionScope().remove(REVIEW_CONDITION_KEY + getRAMContext("rpid"));
	}
	
	/**
	 * Each call first applies any entity posted in "entityCombo", which can clear the cached list.
	 * The list then holds the header names of field definitions that are not read-only, with each
	 * name used as both value and label.
	 */
	public List getAllPossibleFieldMapNames() {
			Object newEntityChoice = UIRequest.getParameter("entityCombo");
			handleEntityComboValueChange(newEntityChoice);
			ProblemsConfigFieldDef[] fieldDefs = getAdditionalFields().getAllFieldDefs();
			if (fAllPossibleFieldMapNames == null) {
				fAllPossibleFieldMapNames = new ArrayList();
				for (int i = 0; i < fieldDefs.length; i++) {
					if (!fieldDefs[i].isReadonly()) {
						fAllPossibleFieldMapNames.add(new SelectItem(fieldDefs[i].getHeaderName(), fieldDefs[i].getHeaderName()));
					}
				}
			}
			return fAllPossibleFieldMapNames;
	}
	
	public boolean isCanSeeReviewers() {
		if (canSeeCustomizationInfo == null) {
			// Visible when reviews are not private or the user is an ADMIN of the group. Otherwise
			// visible only if the user's uid matches a review board member's uid.
			if (!getReviewDefinitionInfo().getReviewConfiguration().isReviewsPrivate() || getRAMUser().isEntitled(getGroup(), Entitlement.ADMIN_LITERAL)) {
				canSeeCustomizationInfo = Boolean.TRUE;
				return true;
			}
			// The result is cached in canSeeCustomizationInfo, so membership is checked once per
			// bean.
			IUserInformation[] members = getReviewDefinitionInfo().getReviewConfiguration().getReviewBoardUsers();
			for (int i = 0; i < members.length; i++) {
				if (members[i].getUid().equals(getRAMUser().getUid())) {
					canSeeCustomizationInfo = Boolean.TRUE;
					return true;
				}
			}
			canSeeCustomizationInfo = Boolean.FALSE;
		}
		return canSeeCustomizationInfo.booleanValue();
	}
	
	public boolean isShowReadOnlyCustomizationSection() {
		if (showReadOnlyCustomization == null) {
			// Shown whenever the review board has any member. Otherwise it is shown only to users
			// who may see reviewers, and only when there are individual reviewers or user-group
			// reviewer entries.
			if (getReviewDefinitionInfo().getReviewConfiguration().getReviewBoardUsers().length > 0) {
				showReadOnlyCustomization = Boolean.TRUE;
				return true;
			}
			if (isCanSeeReviewers()) {
				UserAndUserGroupReviewProcessInfo.UserGroupReviewGroupEntry[] ug =  getReviewDefinitionInfo().getUserGroupReviewGroups();
				
				if ((getReviewDefinitionInfo().getIndividualReviewersGroup().getActualUsersCount() > 0) || (ug != null && ug.length > 0)){
					showReadOnlyCustomization = Boolean.TRUE;
					return true;
				}
			}
			showReadOnlyCustomization = Boolean.FALSE;
		}
		return showReadOnlyCustomization.booleanValue();
	}
	
	public String getReviewExpirationString() {
		if (reviewExpirationString == null) {

			// The stored Calendar field chooses the message and the amount is formatted into it.
			// For example, 6 with Calendar.MONTH goes into text_time_after_approval_months.
			if(getReviewDefinitionInfo().getConfiguration().getHasExpirationDate()){
				int amount = getReviewDefinitionInfo().getReviewConfiguration().getExpirationCalendarAmount();
				int calField = getReviewDefinitionInfo().getReviewConfiguration().getExpirationCalendarField();
				// A field other than YEAR, MONTH or WEEK_OF_YEAR leaves the string null. It is
				// then recomputed on the next call, and null is returned.
				switch (calField) {
				case Calendar.YEAR:
					reviewExpirationString = MessageFormat.format(WebMessages.getString("text_time_after_approval_years"), new Integer(amount));
					break;
				case Calendar.MONTH:
					reviewExpirationString = MessageFormat.format(WebMessages.getString("text_time_after_approval_months"), new Integer(amount));
					break;
				case Calendar.WEEK_OF_YEAR:
					reviewExpirationString = MessageFormat.format(WebMessages.getString("text_time_after_approval_weeks"), new Integer(amount));
					break;
				}
			}
			else {
				reviewExpirationString = WebMessages.getString("text_no_expiration");
			}
		}
		return reviewExpirationString;	
	}
	
	public String getReminderString() {
		if (reminderString == null) {
			
			Integer value = getReviewDefinitionInfo().getSelectedReminderValue();
			// A null or non-positive value yields the no-reminder text. Otherwise the unit key
			// picks the message; for example, 3 with "option_days" formats text_every_days with 3.
			if (value != null && value.intValue() > 0) {
				String unit = getReviewDefinitionInfo().getSelectedReminderUnit();
				// An unrecognised unit leaves reminderString null, so it is recomputed on each
				// call.
				if ("option_hours".equals(unit)) {
					reminderString = MessageFormat.format(WebMessages.getString("text_every_hours"), value);
				} else if ("option_days".equals(unit)) {
					reminderString = MessageFormat.format(WebMessages.getString("text_every_days"), value);
				} else if ("option_weeks".equals(unit)) {
					reminderString = MessageFormat.format(WebMessages.getString("text_every_weeks"), value);
				}
			} else {
				reminderString = WebMessages.getString("text_no_reminder");
			}
		}
		return reminderString;	
	}

	public String doCreateReview() {
		// For custom reviews, the detail rows from the page are first copied into the
		// configuration as a key-to-value map and the chosen connection is applied. This has to
		// happen before validateConfig, which checks both.
		if(getReviewDefinitionInfo().isCustomReview())
		{
			ConfigurationDetailsWrapper[] configDetails = getCustomReviewDetails();
			HashMap map = new HashMap();
			for (int i = 0; i < configDetails.length; i++) 
			{
				map.put(configDetails[i].getKey(), configDetails[i].getValue());
			}
			((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).setProcessConfigurationDetails(map);
			doSelectProblemsConfigAction();		
		}	
		// validateConfig returns 0 (valid), 2 (warning) or 4 (error). An error keeps the user on
		// the page. A clean result saves at once.
		int error_type = validateConfig();
		// 2 is a warning, 4 an error
		if (error_type == 2) {
			// On a first warning the flag is set and the page shows the warnings. A second submit
			// with the flag still set saves despite the warning.
			if (getReviewDefinitionInfo().isDisplayingWarning())
				return doSave();
			getReviewDefinitionInfo().setDisplayingWarning(true);
			return "";
		} else if (error_type == 4) {
			return "";
		}
		return doSave();
	}
		
	/**
	 * Writes the working copy to the repository and returns "success" for navigation.
	 */
	private String doSave() {
		ReviewDefinitionInfo rpi = this.getReviewDefinitionInfo();
		
		//update the save count:
		long revision = rpi.getReviewConfiguration().getRevision();
		// Each save raises the revision by one; a configuration saved at revision 3 is stored as
		// 4.
		revision += 1;
		rpi.getReviewConfiguration().setRevision(revision);
		
		// The configuration is serialized to a map and then encoded to the XML stored in the
		// review process row.
		HashMap configMap = rpi.getReviewConfiguration().serialize();
		
		String xml = Utilities.encodeToString(configMap);

		int rpId = rpi.getReviewProcessID();
		// A new definition's session entry under "-1" is removed before storing, since from now on
		// it is known by its repository id.
		if (rpId == -1)
			getSessionScope().remove(REVIEW_PROCESS_KEY + "-1");
		// createReviewProcess returns the same id for an update and the newly assigned id for a
		// new row.
		rpId = createReviewProcess(getRAMUser(), IRepositoryAccess.FACTORY.getInstance(), rpi.getGroup(), rpi.getOrder(), xml, rpId);
		this.getReviewDefinitionInfo().setReviewProcessID(rpId);
		// The stored id is also exposed as the request-scoped rpid for the page that follows.
		this.getRequestScope().put("rpid", Integer.toString(rpId));
		// Clearing the session caches means the next page reloads the definition from the
		// repository instead of reusing this working copy.
		this.clearReviewDefinitionInfo(this.getReviewDefinitionInfo().getReviewProcessID());
		return "success";
	}

	/**
	 * Discards the working copy and its session caches without storing anything, then navigates to
	 * "adminReview".
	 */
	public String doCancel() {
		this.clearReviewDefinitionInfo(this.getReviewDefinitionInfo().getReviewProcessID());
		return "adminReview";
	}
	
	/**
	 * add the asset type condition to the review condition object
	 */
	public void doAddAssetTypeCondition() {
		ReviewDefinitionInfo rpInfo = getReviewDefinitionInfo();
		// With an asset type selected, a condition for that type is added; otherwise addCondition
		// receives two nulls. The condition set argument is null here, unlike category conditions,
		// which go into the selected set.
		if(this.getSelectedAssetType() != null) {
			rpInfo.addCondition(null, new ReviewConfiguration.ReviewCondition(this.getSelectedAssetType()));
		} else {
			rpInfo.addCondition(null, null);
		}
		// The cached wrappers are dropped, so the next getAllConditionSets call reflects the new
		// condition.
		getSessionScope().remove(REVIEW_CONDITION_KEY + getRAMContext("rpid"));
	}
	
	/**
	 * add the category schema condition to the review condition object
	 */
	public void doAddCategoryCondition() throws Exception {
		// Stops when the selected index is out of range; -1 means nothing is selected. Because it
		// calls getAllConditionSets, it also fills the rpInfo field that addSubCategory reads.
		if(!validCondition()) {
			return;
		}
		// getAllCategories takes the set index from the posted
		// createForm:selectedConditionSetIndex value. It returns schema wrappers whose web
		// subcategories carry the user's checkbox state.
		List selectedSchemas = getAllCategories();
		Iterator schemaIt = selectedSchemas.iterator();
		while( schemaIt.hasNext()){
			CreateReview.SchemaWrapper sw = (CreateReview.SchemaWrapper)schemaIt.next();
			Category[] cats =  sw.getSchema().getCategories();
			URI schemaURI = URI.createURI(sw.getSchema().getURI());
			for (int i = 0 ;i< cats.length; i++){
				SubCategory[]subCats = cats[i].getSubCategories();
				for (int sci = 0; sci<subCats.length; sci++){
					// Subcategories of a web schema are WebSubCategoryWithDescriptor objects. Each
					// top-level subcategory of every category starts a recursive walk.
					addSubCategory(schemaURI, (WebSubCategoryWithDescriptor)subCats[sci]);
				}
			}
		}
	}
	
	private void addSubCategory(URI schemaURI, WebSubCategoryWithDescriptor webSubCategory) {
		// A set node adds a category condition to the selected set, unless an equal one is already
		// there. Its children are then not visited, so only the top-most set node on each path
		// becomes a condition.
		if (webSubCategory.isSet()) {
			NodeDescriptor nd = webSubCategory.getInternalNodeDescriptor();
			// Duplicates are checked against the selected set only; the same category may appear
			// in other sets.
			if (conditionExists(nd) == false)
				rpInfo.addCondition(getAllConditionSets()[getSelectedConditionSetIndex()].getConditionSet(), new ReviewConfiguration.ReviewCondition(nd));
		} else if (webSubCategory.isChildSet()){		
			// recurse
			SubCategory subCats[] = webSubCategory.getSubCategories();
			// A node that is not set itself but has a set descendant is walked further down.
			for (int i = 0; i<subCats.length; i++){
				addSubCategory(schemaURI, (WebSubCategoryWithDescriptor)subCats[i]);
			}
		}
	}
	
	/**
	 * Accepts only 0 through length - 1 of the current condition sets. The default -1 and any
	 * index beyond the array fail.
	 */
	private boolean validCondition(){
		int i = getSelectedConditionSetIndex();
		ReviewConditionSetWrapper[] conditionSets = getAllConditionSets();
		if(i < conditionSets.length && i >= 0)
		return true;
		return false;
	}
	
	private boolean conditionExists(NodeDescriptor nd){
		int i = getSelectedConditionSetIndex();
		ReviewConditionSetWrapper[] conditionSets = getAllConditionSets();
		// The caller must have checked the index, since it is used here without a range check.
		List conditions = conditionSets[i].getConditionSet().getConditions();
		if ((conditions == null) || (conditions.size()<=0))
				return false; 
		Iterator iterator = conditions.iterator();
		while (iterator.hasNext()) {
			ReviewConfiguration.ReviewCondition condition = (ReviewConfiguration.ReviewCondition) iterator.next();
			// Missing conditions hold no category to compare, so they are skipped.
			if (condition.isMissingCondition())
				continue;
			// condition type 2 is a category condition
			if (condition.isConditionType(2)) {
				NodeDescriptor catND = condition.getCategory();
				// Two descriptors match when their classification schema URI strings, built from
				// each one's EMF URI, are equal. A null key never matches.
				String ndKey = com.ibm.ram.defaultprofile.util.Utilities.getClassificationSchemaURIString(EcoreUtil.getURI(nd), nd);
				String catNDKey = com.ibm.ram.defaultprofile.util.Utilities.getClassificationSchemaURIString(EcoreUtil.getURI(catND), catND);
				if ( ndKey != null && ndKey.equals(catNDKey)) 
					return true;
			}
		}
		return false;
	}
	
	public void doRemoveCondition() {
		// The condition id comes from the posted "conditionID" parameter. Nothing is removed
		// unless a condition set is selected.
		String conditionID = (String)getFacesContext().getExternalContext().getRequestParameterMap().get("conditionID");
		if(conditionID != null){
			ReviewDefinitionInfo rpInfo = getReviewDefinitionInfo();
			if (getSelectedConditionSetIndex() > -1)
				rpInfo.removeCondition(getAllConditionSets()[getSelectedConditionSetIndex()].getConditionSet(), conditionID);
		}
		// The cache is dropped even when nothing was removed, which only costs a rebuild.
		getSessionScope().remove(REVIEW_CONDITION_KEY + getRAMContext("rpid"));
	}
	
	/**
	 * Removes the reviewer group named by the posted "groupID" parameter; without that parameter
	 * nothing happens.
	 */
	public void doRemoveReviewerGroup() {
		String groupID = (String)getFacesContext().getExternalContext().getRequestParameterMap().get("groupID");
		if(groupID != null){
			getReviewDefinitionInfo().removeReviewerGroup(groupID);
		}
	}
	
	public void doAddReviewUserGroup() throws IRepositoryAccess.ResourceGroupNotFoundException {
		getReviewDefinitionInfo().addReviewUserGroup();
	}
	
	public List getNewReviewUserGroupsList() throws IRepositoryAccess.ResourceGroupNotFoundException {
		// Fetched once per bean from the selected review teamspace. The list is not refreshed
		// after a group is added, until the bean is recreated.
		if(allTeamspaceUserGroups == null) {
			IRepositoryAccess ram = IRepositoryAccess.FACTORY.getInstance();
			RAMDataRoot rdr = ram.getResourceGroup(getReviewDefinitionInfo().getSelectedReviewTeamspace().getId(), true);
			List userGroups = rdr.getUsergroups();
			allTeamspaceUserGroups = new ArrayList();
			if(userGroups != null) {
				for(int userGroupCount = 0; userGroupCount < userGroups.size(); userGroupCount++) {
					UserGroup ug = ((UserGroup)userGroups.get(userGroupCount));
					// Groups the definition already uses are left out, and labels are translated
					// for the page locale.
					if(!getReviewDefinitionInfo().existingUserGroup(ug)) {
						allTeamspaceUserGroups.add(new SelectItem(ug, SDOUtility.getTranslatedUserGroupName(ug,getLocale())));				
					}
				}
			}
		}
		return allTeamspaceUserGroups;
	}
	
	/**
	 * Selects the ClearQuest Configuration from the combo box
	 */
	public String doSelectProblemsConfigAction(){
		String idAsString = getSelectedRepoId();
		// null, "NEW" and "BLANK" are combo placeholders rather than ids, so no connection is
		// applied for them.
		if(idAsString == null || "NEW".equals(idAsString) || "BLANK".equals(idAsString)){
			return "";
		} else {
			// A numeric id is fetched and set on the definition. Parse and fetch failures are only
			// logged and leave the previous connection in place; the action always returns "" to
			// stay on the page.
			try {
				int id = Integer.parseInt(idAsString);
				ProblemTrackingRepoConfig repoConnection;
				repoConnection = getProblemTrackingAdminService().fetchProblemTrackingRepoConfigById(id);
				this.getReviewDefinitionInfo().setProblemTrackingRepoConfig(repoConnection);
			} catch(NumberFormatException e) {
				logger.warn("Error parsing number: " + idAsString, e); //$NON-NLS-1$
			} catch (ProblemException e) {
				logger.warn("Error fetching repository connection: ", e); //$NON-NLS-1$
			} 
				
		}
		return "";
	}

	public String doSetStateAccess() throws Exception {		
		// Rewrites the restricted-state list of the selected user group from the table rows. Every
		// unchecked row's state name is restricted.
		String id = getSelectedUserGroupForStateAccessId();
		Map restrictedMap = null;
		if (getReviewDefinitionInfo().isClearQuestReview()) {
			restrictedMap= ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getUserGroupStateRestricted();
		} else if (getReviewDefinitionInfo().isCustomReview()) {
			restrictedMap = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getUserGroupStateRestricted();
		} else {
			restrictedMap = Collections.EMPTY_MAP;
		}
		Object restrictedListObject = restrictedMap.get(id);
		// An existing list for the group is cleared and refilled in place, so any other holder of
		// that list sees the change. When there is none, a new list is used.
		List restrictedList = restrictedListObject instanceof List?(List)restrictedListObject:new ArrayList();
		restrictedList.clear();
		
		// Example: rows Open checked, Verify unchecked and Review unchecked produce the restricted
		// list [Verify, Review].
		for (int i = 0; i < getStateAccessTableEntries().length; i++) {
			if (getStateAccessTableEntries()[i].isChecked() == false) {
				restrictedList.add(getStateAccessTableEntries()[i].getStateName());
			}
		}
		// The put records the list for groups that had no entry; for an existing entry it stores
		// the same list again.
		restrictedMap.put(id, restrictedList);
		return "";
	}
	
	/**
	 * Same rewrite as doSetStateAccess, but keyed by the selected policy id and fed by the policy
	 * state table.
	 */
	public String doSetPolicyStateAccess() throws Exception {		
		String id = getSelectedPolicyForStateAccessId();
		Map restrictedMap = null;
		if (getReviewDefinitionInfo().isClearQuestReview()) {
			restrictedMap = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getPolicyStateRestricted();
		} else if (getReviewDefinitionInfo().isCustomReview()) {
			restrictedMap = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getPolicyStateRestricted();
		} else {
			restrictedMap = Collections.EMPTY_MAP;
		}
		Object restrictedListObject = restrictedMap.get(id);
		List restrictedList = restrictedListObject instanceof List?(List)restrictedListObject:new ArrayList();
		restrictedList.clear();
		for (int i = 0; i < getStateAccessPolicyTableEntries().length; i++) {
			if (getStateAccessPolicyTableEntries()[i].isChecked() == false) {
				restrictedList.add(getStateAccessPolicyTableEntries()[i].getStateName());
			}
		}
		restrictedMap.put(id, restrictedList);
		return "";
	}

	
	public Map getFieldMap() {
		// Returns the live field map of the ClearQuest configuration, so callers that clear or put
		// change the configuration directly.
		return ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getFieldsMap();
	}

	public void doAddPolicy() {
		// Without a selected policy nothing changes.
		if (getSelectedPolicy() != null) {
			Policy [] current = getAssignedPolicies();
			// A new array one longer than the current one, so the assigned policy list is replaced
			// rather than changed in place.
			Policy [] temp= new Policy[current.length + 1];
			System.arraycopy(current, 0, temp, 0, current.length);
			temp[temp.length-1] = getSelectedPolicy();
			fAssignedPolicies = temp;
			getReviewDefinitionInfo().getConfiguration().setPolicies(fAssignedPolicies);
			// the menu was made before the policy was added: made again without it
			fNewPolicyList = null;
			// The available list still contains the policy just added, so it is reset along with
			// the menu.
			fAllAvailablePolicies = null;
			// The new policy becomes the one being configured, so the config rows and
			// doConfigPolicy below work on it.
			fSelectedPolicyForConfigId = temp[temp.length-1].getID();
			// Stores a config map for the new policy at once from the current config rows.
			doConfigPolicy();
		}
	}
	

	public void doRemovePolicy() {
		// Looks for the first assigned policy whose id equals the posted "policyID". An unknown or
		// missing id changes nothing.
		String policyID = (String)getFacesContext().getExternalContext().getRequestParameterMap().get("policyID");
		if(policyID != null){
			Policy[] cur = getAssignedPolicies();
			for (int i=0; i<cur.length; i++) {
				if(policyID.equals(cur[i].getID())) {
					// Copies around the match; for example, removing B from [A, B, C] copies A,
					// then C, into an array of length 2.
					Policy []temp= new Policy[cur.length-1];
					System.arraycopy(cur, 0, temp, 0, i);
					System.arraycopy(cur, i+1, temp, i, temp.length-i);
					fAssignedPolicies = temp;
					getReviewDefinitionInfo().getConfiguration().setPolicies(fAssignedPolicies);
					fNewPolicyList = null;
					fAllAvailablePolicies = null;
					//delete the policy config map for this..
					getReviewDefinitionInfo().getConfiguration().getPolicyConfigs().remove(policyID);
					// The cached config rows are dropped so they are not reused for another
					// policy, and the method returns after the first match.
					getSessionScope().remove(POLICY_CONFIG_KEY + getRAMContext("rpid"));
					return;
				}
			}
		}
	}

	public String doConfigPolicy() {
		// Replaces the stored config map of the selected policy with the key/value pairs of the
		// config table rows.
		String id = getSelectedPolicyForConfigId();
		Map policyConfigMap = getReviewDefinitionInfo().getReviewConfiguration().getPolicyConfigs();
		Object configMapObject = policyConfigMap.get(id);
		// An existing map is cleared and refilled in place; otherwise a new map is created.
		Map configMap = configMapObject instanceof Map?(Map)configMapObject:new HashMap();
		configMap.clear();
		PolicyConfigurationDetailsWrapper[] entries = getConfigPolicyTableEntries();
		// Null rows, which getConfigPolicyTableEntries returns on failure, leave an empty map for
		// the policy.
		if (entries != null){
			for (int i = 0; i < entries.length; i++) {
				configMap.put(entries[i].getKey(), entries[i].getValue());
			}
		}
		policyConfigMap.put(id, configMap);
		// The cached rows are dropped so the next read rebuilds them from the map just stored.
		getSessionScope().remove(POLICY_CONFIG_KEY + getRAMContext("rpid"));
		return "";
	}
	
	public void doRemoveReviewBoardMember() {
		// The user id comes from the posted "rbUserID" parameter; without it nothing is removed.
		String uid = (String)getFacesContext().getExternalContext().getRequestParameterMap().get("rbUserID");
		if(uid != null){
			getReviewDefinitionInfo().removeReviewBoardMember(uid);
		}
	}
	
	public void doRemoveReviewer() {
		// The user id comes from the posted "reviewerID" parameter; without it nothing is removed.
		String uid = (String)getFacesContext().getExternalContext().getRequestParameterMap().get("reviewerID");
		if(uid != null){
			getReviewDefinitionInfo().removeReviewer(uid);
		}
	}

	/**
	 * Creates a new ReviewProcess in the RAM database based on the supplied
	 * information, or updates the one with the given id. Returns the id of
	 * the review process.
	 * 
	 * @param group
	 *            The Resource Group the review process is coming from.
	 * @param order
	 *            The position of the review process; a negative value places
	 *            it after all existing ones.
	 * @param info
	 *            XML Descriptor of the review process.
	 * @param id
	 *            The id of an existing review process, or a negative value
	 *            to create a new one.
	 * @return id of the review process in the database
	 */
	public static int createReviewProcess(
			IUser user,
			IRepositoryAccess ram,
			ResourceGroup group, 
			double order, 
			String info,
			int id) {
		// Update permission is asserted before anything is read or written.
		Review.assertUpdate(user, group);
		int ret = id;
		RAMDataRoot root = ram.getReviewProcesses(group);
		
		if (order < 0) {
			// Place after all existing entries in the config
			order = 1.0d;
			// A negative order is raised past every existing order. With stored orders 1.0 and 3.0
			// the loop moves 1.0 to 2.0 and then to 4.0, so the new entry goes last.
			List rps = root.getReviewProcesses();
			if (rps != null && rps.size() > 0) {
				for (int rpsc = 0; rpsc < rps.size(); rpsc++) {
					ReviewProcess rp = (ReviewProcess) rps.get(rpsc);
					if (rp.getOrder() >= order)
						order = rp.getOrder() + 1;
				}
			}
		}

		// A non-negative id updates an existing entry
		if (id >= 0) {
			// An update replaces only the XML. The order computed above is not applied to an
			// existing entry.
			List rps = root.getReviewProcesses();
			boolean changed = false;
			for (int rpc = 0; rps != null && rpc < rps.size(); rpc++) {
				ReviewProcess rp = (ReviewProcess) rps.get(rpc);
				if (rp.getId() == id) {
					rp.setReviewInfoXML(info);
					changed = true;
					break;
				}
			}
			// When no stored process has the id, nothing is written and the id is still returned.
			if (changed) 
				ram.applyReviewProcessChanges(root);
			return ret;
		}
		
		// A new entry is attached to the root's first resource group and appended to the list.
		ReviewProcess rev = SDOFactory.eINSTANCE.createReviewProcess();
		rev.setResourceGroup((ResourceGroup) root.getResourceGroups().get(0));
		rev.setOrder(order);
		rev.setReviewInfoXML(info);
		root.getReviewProcesses().add(rev);
		ram.applyReviewProcessChanges(root);
		// The id is read only after applyReviewProcessChanges, since the store assigns it while
		// applying the changes.
		ret = rev.getId();
		return ret;
	}
	
	public boolean isMappingComplete() {
		// Complete only when an entity is selected and both the approved and rejected state names
		// are non-empty and not the "NONE" placeholder.
		boolean ret = getReviewDefinitionInfo().isEntityNameSelected();
		if (ret) {
			String approvedStateName = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getApprovedStateName();
			String rejectedStateName = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getRejectedStateName();
			ret = approvedStateName != null
				&& rejectedStateName != null
				&& !approvedStateName.equals("")
				&& !approvedStateName.equals("NONE")
				&& !rejectedStateName.equals("")
				&& !rejectedStateName.equals("NONE");
		}
		return ret;
	}
	
	public void setMappingComplete(boolean complete) {
		// intentionally blank
	}

	public ReviewConditionSetWrapper[] getAllConditionSets() {
		// The session value always wins, so wrappers and their settings persist across requests
		// until an action removes the key.
		allConditionSets = (ReviewConditionSetWrapper[]) getSessionScope().get(REVIEW_CONDITION_KEY + getRAMContext("rpid"));
		if (allConditionSets == null) {
			// Otherwise builds one wrapper per configuration condition set, carrying its array
			// index.
			ReviewConfiguration.ReviewConditionSet[] temp = getReviewDefinitionInfo().getReviewConfiguration().getConditionSets();
			if (temp != null) {
				allConditionSets = new ReviewConditionSetWrapper[temp.length];
				for (int i = 0; i < temp.length; i++) {
					allConditionSets[i] = new ReviewConditionSetWrapper(i, temp[i]);
				}
			} else {
				// A configuration with no condition sets gets an empty array, so callers can
				// iterate without a null check.
				allConditionSets = new ReviewConditionSetWrapper[0];
			}
			// Stored in session under the rpid key, so later calls in this and later requests
			// return the same wrappers.
			getSessionScope().put(REVIEW_CONDITION_KEY + getRAMContext("rpid"), allConditionSets);
		}
		return allConditionSets;
	}
	

	public List getAllCategories(){
		try{
			// The index comes from the posted form value, not from selectedConditionSetIndex, so
			// this works before the setter has run.
			String index = getRAMContext("createForm:selectedConditionSetIndex");
			if (index != null && index.length()>0) {
				int i = Integer.parseInt(index);
				ReviewConditionSetWrapper[] conditionSets = getAllConditionSets();
				// A missing, out-of-range or non-numeric index, or any error while loading
				// (logged), gives the immutable empty list.
				if(i < conditionSets.length && i >= 0) {
					ResourceGroup group =  getRAMGroup();
					return conditionSets[i].getAllCategories(group);
				}
			}
		} catch (Throwable t){
			logger.warn(t.getMessage(), t);
		}
		return Collections.EMPTY_LIST;
	}
	

	
	/**
	 * Sets only the field; getAllConditionSets reloads it from session on its next call.
	 */
	public void setAllConditionSets(ReviewConditionSetWrapper[] allConditionSets) {
		this.allConditionSets = allConditionSets;
	}

	public int getSelectedConditionSetIndex() {
		return selectedConditionSetIndex;
	}
	
	public void setSelectedConditionSetIndex(int selectedConditionSetIndex) {
		this.selectedConditionSetIndex = selectedConditionSetIndex;
	}
	/**
	 * Sets the default field name mapping for the comments field
	 */
	private void defaultFieldNamesMap() {
		// Maps the "Comments" key to a ClearQuest field header, preferring a field named Comments
		// in any letter case and falling back to Note_Entry.
		String cqField = "";
		String CQ_RESPONSE_DEFAULT = "Note_Entry";
		String COMMENTS = "Comments";
		// The map is cleared first, so mappings from the previous entity do not survive.
		getFieldMap().clear();
		for (int i = 0; i < getAdditionalFields().getAllFieldDefs().length; i++){
			cqField  = getAdditionalFields().getAllFieldDefs()[i].getHeaderName();
			
			// A Comments field always wins. With headers [Note_Entry, Comments], Note_Entry is
			// mapped at index 0 and then replaced by Comments at index 1.
			if (COMMENTS.equalsIgnoreCase(cqField)) {
				// keyed by the COMMENTS constant, which the test below reads (the literal "COMMENTS" made
				// a second entry, and Note_Entry was then mapped to Comments as well)
				getFieldMap().put(COMMENTS, cqField);
			} else if (!getFieldMap().containsKey(COMMENTS) && CQ_RESPONSE_DEFAULT.equalsIgnoreCase(cqField)){
				// Note_Entry is used only while no Comments mapping exists yet.
				getFieldMap().put(COMMENTS, cqField);
			}
		}
	}

	public String getSelectedField(){
		if (fSelectedField == null){
			// The field name comes from the "fieldName" request parameter, defaults to "NONE", and
			// is then cached for the bean's life.
			Object fieldName = requestParam.get("fieldName");
			if (fieldName == null)
				fieldName = "NONE";
			fSelectedField = fieldName.toString();
		}
		return fSelectedField;
	}

	private ProblemTrackingAdminService getProblemTrackingAdminService() {
		
		// Created once per bean through the factory's single instance.
		if(fProblemTrackingAdminService == null){
			fProblemTrackingAdminService = ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService();
		}
		return fProblemTrackingAdminService;
	}
	
	public void handleEntityComboValueChange(Object newValue){
		// Acts only on a non-empty value that differs from the current entity. Repeated reads in
		// one request with the same posted value therefore do not clear the caches again.
		if (newValue != null && !newValue.equals("") && !newValue.equals(((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getEntityName())){
			getReviewDefinitionInfo().setSelectedEntityName(newValue.toString());
			changeEntityAction();
		}
	}
	
	// These are getters and setters for ArrayDataModel Objects
	
	public StateAccessTableEntry[] getStateAccessTableEntries() throws Exception {
		if (fStateAccessTableEntries == null) {
			// The group id falls back from the posted "groupID" to the selected id and then to
			// "usersGroup".
			Object groupID = UIRequest.getParameter("groupID");
			if (groupID == null && getSelectedUserGroupForStateAccessId() != null)
				groupID = getSelectedUserGroupForStateAccessId();
			else if (groupID == null)
				groupID = "usersGroup";
			// Only ClearQuest and custom reviews have states. Any other review gets an empty
			// table.
			if (getReviewDefinitionInfo().isClearQuestReview() || getReviewDefinitionInfo().isCustomReview()) {
				Map restrictedMap = null;
				String[] stateNames = null;
				if (getReviewDefinitionInfo().isClearQuestReview()) {
					// For ClearQuest, the states offered exclude the chosen approved and rejected
					// states.
					stateNames = getAllAvailableStateNames();
					restrictedMap = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getUserGroupStateRestricted(); 
				} else if (getReviewDefinitionInfo().isCustomReview()) {
					String clazz = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessClassName();
					int extensionId = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getExtensionID();
					// For custom reviews a process instance is created on each build to ask for
					// its non-final state names. A null answer counts as no states.
					CustomReviewProcess reviewProcess = ReviewManager.getInstance().createExternalReviewProcess(extensionId, clazz);
					stateNames = reviewProcess.getNonFinalStateNames();
					if (stateNames == null){
						stateNames = new String[0];
					}
					restrictedMap= ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getUserGroupStateRestricted();
				} else {
					restrictedMap = Collections.EMPTY_MAP;
					stateNames = new String[0];
				}
				List restrictedList = null;
				// A missing or non-list entry counts as no restrictions, so every row starts
				// checked.
				if (restrictedMap != null && (restrictedMap.get(groupID) instanceof List)){
					restrictedList = (List)restrictedMap.get(groupID);
				} else {
					restrictedList = new ArrayList();
				}
				
				// Each row is checked unless its state is restricted. For example, states [Open,
				// Review] with restricted [Review] give Open checked and Review unchecked.
				fStateAccessTableEntries = new StateAccessTableEntry[stateNames.length];
				for (int i = 0; i < fStateAccessTableEntries.length; i++) {
					fStateAccessTableEntries[i] = new StateAccessTableEntry(stateNames[i], !restrictedList.contains(stateNames[i]));
				}
			} else {
				fStateAccessTableEntries = new StateAccessTableEntry[0];
			}
		}
		return fStateAccessTableEntries;
	}
	
	public void setStateAccessTableEntries(StateAccessTableEntry[] stateAccessTableEntries) {
		fStateAccessTableEntries = stateAccessTableEntries;
	}
	
	
	
	public StateAccessTableEntry[] getStateAccessPolicyTableEntries() throws Exception {
		if (fStateAccessPolicyTableEntries == null) {
			// Unlike the group table there is no default id. With neither a posted nor a selected
			// policy id, the lookup uses a null key and every row starts checked.
			Object policyID = UIRequest.getParameter("policyID");
			if (policyID == null && getSelectedPolicyForStateAccessId() != null)
				policyID = getSelectedPolicyForStateAccessId();
			if (getReviewDefinitionInfo().isClearQuestReview() || getReviewDefinitionInfo().isCustomReview()) {
				String [] stateNames = null;
				Map restrictedMap = null;
				if (getReviewDefinitionInfo().isClearQuestReview()){
					stateNames = getAllAvailableStateNames();
					restrictedMap = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getPolicyStateRestricted(); 					
				} else if (getReviewDefinitionInfo().isCustomReview()) {
					String clazz = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessClassName();
					int extensionId = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getExtensionID();
					CustomReviewProcess reviewProcess = ReviewManager.getInstance().createExternalReviewProcess(extensionId, clazz);
					stateNames = reviewProcess.getNonFinalStateNames();
					restrictedMap= ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getPolicyStateRestricted();
					if (stateNames == null){
						stateNames = new String[0];
					}					
				} else {
					restrictedMap = Collections.EMPTY_MAP;
					stateNames = new String[0];
				}				

				List restrictedList = null;
				// The same rules as the group table apply, read from the configuration's
				// policy-state restrictions.
				if (restrictedMap != null && (restrictedMap.get(policyID) instanceof List)){
					restrictedList = (List)restrictedMap.get(policyID);
				} else {
					restrictedList = new ArrayList();
				}
				
				fStateAccessPolicyTableEntries = new StateAccessTableEntry[stateNames.length];
				for (int i = 0; i < fStateAccessPolicyTableEntries.length; i++) {
					fStateAccessPolicyTableEntries[i] = new StateAccessTableEntry(stateNames[i], !restrictedList.contains(stateNames[i]));
				}
			} else {
				fStateAccessPolicyTableEntries = new StateAccessTableEntry[0];
			}
		}
		return fStateAccessPolicyTableEntries;
	}
	
	public void setStateAccessPolicyTableEntries(StateAccessTableEntry[] stateAccessPolicyTableEntries) {
		fStateAccessPolicyTableEntries = stateAccessPolicyTableEntries;
	}
	
	public PolicyConfigurationDetailsWrapper[] getConfigPolicyTableEntries() {
		// The posted "policyConfigID" names the policy whose rows the page wants.
		String policyID = (String)UIRequest.getParameter("policyConfigID");
		policyConfigurationDetails = (PolicyConfigurationDetailsWrapper[]) getSessionScope().get(POLICY_CONFIG_KEY + getRAMContext("rpid"));
		// Cached session rows are discarded when a different, non-empty policy id was posted,
		// compared with the policy id stored in the first row.
		if ((policyConfigurationDetails != null) &&	(policyConfigurationDetails.length > 0) && (policyID != null) && !"".equals(policyID) &&	(!policyID.equals(policyConfigurationDetails[0].getPolicyID()))) {
			policyConfigurationDetails = null;
		}
		if (policyConfigurationDetails == null) {
			// When rebuilding, the id falls back to the policy selected for configuration. With no
			// id at all nothing is built or cached.
			if (policyID == null && getSelectedPolicyForConfigId() != null)
				policyID = getSelectedPolicyForConfigId();
			if (policyID != null  && !"".equals(policyID)) {
				try {
					// Finds the assigned policy with that id among the configuration's policies.
					Policy[] temp = getReviewDefinitionInfo().getReviewConfiguration().getPolicies();
					Policy cur = null;
					for (int i = 0; i < temp.length; i++) {
						if (temp[i].getID().equals(policyID)) {
							cur = temp[i];
							break;
						}
					}

					Map configMap = getReviewDefinitionInfo().getReviewConfiguration().getPolicyConfigs();
					Map policyConfig = null;
					// The stored settings for the policy, or an empty map when none are stored
					// yet.
					if (configMap != null && (configMap.get(cur.getID()) instanceof Map)){
						policyConfig = (Map)configMap.get(cur.getID());
					} else {
						policyConfig = new HashMap();
					}
					ConfigurationDetails[] details = null;
					if (cur != null){
						details = cur.getConfigurationDetails(getLocale());
					}
					// A policy without configuration details yields an empty row array.
					if (details == null) {
						policyConfigurationDetails = new PolicyConfigurationDetailsWrapper[0];
					} else {
						policyConfigurationDetails = new PolicyConfigurationDetailsWrapper[details.length];
						for (int i = 0; i < policyConfigurationDetails.length; i++) {
							policyConfigurationDetails[i] = new PolicyConfigurationDetailsWrapper(cur.getID(), details[i], i);
							// Each row starts as the wrapper builds it, and a stored value for the
							// same key overwrites it.
							if (policyConfig.containsKey(details[i].getKey())) {
								policyConfigurationDetails[i].setValue((String)policyConfig.get(details[i].getKey()));
							}
						}
					}
				} catch (Throwable e) {
					// Any failure is logged and null is returned without caching, so the next call
					// tries again.
					logger.error("unable to configure policy", e);
					return null;
				}
				// Cached per rpid, so later reads of the same policy reuse these rows.
				getSessionScope().put(POLICY_CONFIG_KEY + getRAMContext("rpid"), policyConfigurationDetails); 
			}
		}
		return policyConfigurationDetails;
	}

	public void setConfigPolicyTableEntries(PolicyConfigurationDetailsWrapper[] policyConfigurationDetails) {
		this.policyConfigurationDetails = policyConfigurationDetails;
	}
	
	public int getConfigPolicyTableEntriesCount() throws Exception {
		// Treats null rows as zero.
		if (getConfigPolicyTableEntries() == null)
			return 0;
		return getConfigPolicyTableEntries().length;
	}
	
	public List getNewPolicyList() throws Exception {
		// Built once from the available policies until an add or remove resets it.
		if (fNewPolicyList == null) {
			fNewPolicyList = new ArrayList();
			if (getAllAvailablePolicies() != null) {
				for (int i = 0; i < getAllAvailablePolicies().length; i++) {
					// Labels read "governor name > policy name", both localized for the page.
					fNewPolicyList.add(new SelectItem(getAllAvailablePolicies()[i], getAllAvailablePolicies()[i].getPolicyGovernor().getName(getLocale()) + " > " +  getAllAvailablePolicies()[i].getName(getLocale())));
				}
			}
		}
		return fNewPolicyList;
	}
	
	public void setNewPolicyList(List newPolicyList) {
		fNewPolicyList = newPolicyList;
	}

	public void setSelectedPolicy(Policy selectedPolicy) {
		fSelectedPolicy = selectedPolicy;
	}
	
	public Policy getSelectedPolicy() {
		return fSelectedPolicy;
	}
	
	public String getMovedPolicy() {
		return "";
	}

	public void setMovedPolicy(String rowIndex) {
		// The value is a direction letter followed by a row index. "u2" swaps rows 2 and 1, while
		// "d2", or any letter other than u, swaps rows 2 and 3. An empty string does nothing.
		if (rowIndex.length() > 0) {
			boolean up = rowIndex.charAt(0) == 'u';
			int index = Integer.parseInt(rowIndex.substring(1));
			Policy[] curPolicies = getAssignedPolicies();
			Policy[] tempPolicies = new Policy[curPolicies.length];
			System.arraycopy(curPolicies, 0, tempPolicies, 0, curPolicies.length);
			Policy toMove = tempPolicies[index];
			// A move past either end leaves the order unchanged, but the copy is still written
			// back.
			if (up && index > 0) {
				Policy temp = tempPolicies[index - 1];
				tempPolicies[index - 1] = toMove;
				tempPolicies[index] = temp;
			} else if (!up && index < (tempPolicies.length - 1)) {
				Policy temp = tempPolicies[index + 1];
				tempPolicies[index + 1] = toMove;
				tempPolicies[index] = temp;				
			}
			// Writing the copy back keeps the configuration's policy order the same as the
			// table's.
			fAssignedPolicies = tempPolicies;
			getReviewDefinitionInfo().getConfiguration().setPolicies(fAssignedPolicies);
		}
	}
	
	public UIData getAssignedPoliciesTable() {
		return fAssignedPoliciesTable;
	}
	
	public void setAssignedPoliciesTable(UIData assignedPoliciesTable) {
		fAssignedPoliciesTable = assignedPoliciesTable;
	}
	
	public String getAssignedPoliciesTableIndex() {
		// The current row index as text, for building the move values above.
		return Integer.toString(fAssignedPoliciesTable.getRowIndex());
	}
	
	public Policy[] getAssignedPolicies() {
		if (fAssignedPolicies == null) {
			fAssignedPolicies = getReviewDefinitionInfo().getConfiguration().getPolicies();
		}
		return fAssignedPolicies;
	}
	
	public PolicyUIWrapper[] getAssignedPoliciesWrapped() {
		// Makes sure the assigned policies are loaded before wrapping them.
		if (fAssignedPolicies == null) {
			getAssignedPolicies();
		}
		Locale locale = getLocale();
		PolicyUIWrapper[] assignedPoliciesWrapped = new PolicyUIWrapper[fAssignedPolicies.length];
		for (int i = 0; i < fAssignedPolicies.length; i++) {
			assignedPoliciesWrapped[i] = new PolicyUIWrapper(fAssignedPolicies[i], locale);
		}
		return assignedPoliciesWrapped;
	}

	public Policy[] getAllAvailablePolicies() {
		// Cached until an add or remove resets it.
		if (fAllAvailablePolicies == null) {
			List policies = new ArrayList();
			Policy[] temp = getAssignedPolicies();
			Set assignedPolicies = new HashSet();
			// Assigned policies are matched by id, so a governor's policy is offered only when no
			// assigned policy has its id.
			for (int i = 0; i < temp.length; i++) {
				assignedPolicies.add(temp[i].getID());
			}
			// Governor order and each governor's policy order give the order of the list.
			PolicyGovernor [] govs = PolicyManager.SOLE_INSTANCE.createExternalPolicyGovernors();
			for (int i = 0; i < govs.length; i++) {
				Policy[] curPolicies = govs[i].getAssetPolicies();
				for (int j = 0; j < curPolicies.length; j++) {
					if (!assignedPolicies.contains(curPolicies[j].getID()))
						policies.add(curPolicies[j]);
				}
			}
			fAllAvailablePolicies = (Policy[]) policies.toArray(new Policy[policies.size()]);
		}
		return fAllAvailablePolicies;
	}
		
	public String getSelectedPolicyForConfigId() {
		return fSelectedPolicyForConfigId;
	}
	
	public void setSelectedPolicyForConfigId(String selectedPolicyForConfigId) {
		fSelectedPolicyForConfigId = selectedPolicyForConfigId;
	}
	
	public String getSelectedPolicyForStateAccessId() {
		return fSelectedPolicyForStateAccessId;
	}

	public void setSelectedPolicyForStateAccessId(
			String selectedPolicyForStateAccessId) {
		fSelectedPolicyForStateAccessId = selectedPolicyForStateAccessId;
	}

	public String getSelectedRepoId(){
		// For custom reviews, the configuration's repo id is used; failing that, the value
		// setSelectedRepoId left in session.
		if (fSelectedRepoId == null && getReviewDefinitionInfo().isCustomReview()) {
			Integer repo = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getRepoId();
			if (repo != null)
				fSelectedRepoId = repo.toString();
			else
				fSelectedRepoId = (String)getSessionScope().get(REPO_ID_KEY);		
		} else if (fSelectedRepoId == null && getReviewDefinitionInfo().isClearQuestReview()){
			// For ClearQuest reviews the backend id of the configuration is used.
			fSelectedRepoId = ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getBackendId(); 
		}
		// The session entry is removed on every call, so a pending selection is read at most once.
		// After that the field keeps the value for the bean's life.
		getSessionScope().remove(REPO_ID_KEY);
		return fSelectedRepoId;
	}
	
	public String getSelectedReviewProcessID(){
		return getRAMContext("rpid");
	}

	public void setSelectedRepoId(String selectedRepoId) {
		// Also stored in session, so the bean of the next request can still see the choice.
		getSessionScope().put(REPO_ID_KEY, selectedRepoId);
		fSelectedRepoId = selectedRepoId;
	}

	/**
	 * Validates the configuration and adds messages to the page
	 * @return 0 when valid, 2 on a warning, 4 on an error
	 */
	public int validateConfig() throws ValidatorException {
		// Checks accumulate. Each error adds a message on its component and sets 4, so every
		// problem is shown at once, and a warning can lower nothing below 4.
		int ret = 0;
		// Every check that reports creates its own message before adding it.
		FacesMessage msg = new FacesMessage();
		if (getReviewDefinitionInfo().getReviewConfiguration().getName() == null || getReviewDefinitionInfo().getReviewConfiguration().getName().equals("")) {
			msg = new FacesMessage();
			msg.setSummary(WebMessages.getString("common_required_field"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage("createForm:processName",msg);
			ret = 4;				
		} else {
			// A duplicate name is an error, with different messages for policy reviews and other
			// reviews.
			boolean nameAlreadyExists = isDuplicateReviewName();
			if(nameAlreadyExists && getReviewDefinitionInfo().isPolicyReview()){
				msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("errorMessage_duplicate_policy_name"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage("createForm:processName",msg);
				ret = 4;
			} else if (nameAlreadyExists && !getReviewDefinitionInfo().isPolicyReview()){
				msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("errorMessage_duplicate_review_name"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage("createForm:processName",msg);
				ret = 4;
			}
		}
		// A custom review whose process needs connection information must have a connection
		// chosen.
		if(isCustomConnection() && getSelectedRepoId() == null)
		{	
			msg = new FacesMessage();
			msg.setSummary(WebMessages.getString("common_required_field"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage("createForm:customReviewRepoId",msg);
			ret = 4;
		}
		
		if (getReviewDefinitionInfo().getHasExpirationDate()) {
			try {
			// The value has to parse as an int; an empty or non-numeric entry such as "12a" is an
			// error.
			Integer.parseInt(getReviewDefinitionInfo().getSelectedExpirationValue()); 
			} catch (NumberFormatException e) {
			msg = new FacesMessage();
			msg.setSummary(WebMessages.getString("error_expiration_amout_cannot_be_null"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage("createForm:expirationValueInput",msg);
			ret = 4;
			}
		}
		
		// The policy timer value follows the same integer rule when the timer is on.
		if (getReviewDefinitionInfo().getRunPoliciesTimer()) {
			try {
			Integer.parseInt(getReviewDefinitionInfo().getSelectedPolicyTimerValue()); 
			} catch (NumberFormatException e) {
			msg = new FacesMessage();
			msg.setSummary(WebMessages.getString("error_timer_amout_cannot_be_null"));
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage("createForm:timerValueInput",msg);
			ret = 4;
			}
		}

		// A policy review that runs on no event (submit, approve, publish, retire, archive, delete
		// or timer) only warns.
		if (getReviewDefinitionInfo().isPolicyReview() && (!getReviewDefinitionInfo().getRunPoliciesSubmit() && !getReviewDefinitionInfo().getRunPoliciesApprove() && 
				!getReviewDefinitionInfo().getRunPoliciesPublish() && !getReviewDefinitionInfo().getRunPoliciesRetire() && !getReviewDefinitionInfo().getRunPoliciesArchive() && 
				!getReviewDefinitionInfo().getRunPoliciesDelete() && !getReviewDefinitionInfo().getRunPoliciesTimer())) {
			String message = WebMessages.getString("errorMessage_no_policy_when_selected");
			getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
			// A warning never replaces an error already found.
			if (ret != 4)
				ret = 2;
		}
		
		// ClearQuest reviews also require an entity and both the approved and rejected states.
		if (getReviewDefinitionInfo().isClearQuestReview()) {
			ClearQuestReviewConfiguration cqconfig = (ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration(); 
			if (cqconfig.getEntityName() == null || cqconfig.getEntityName().equals("")) {
				msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("common_required_field"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage("createForm:entityCombo",msg);
				ret = 4;				
			}
			if (cqconfig.getApprovedStateName() == null || cqconfig.getApprovedStateName().equals("")) {
				msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("common_required_field"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage("createForm:approvedStateCombo",msg);
				ret = 4;				
			}
			if (cqconfig.getRejectedStateName() == null || cqconfig.getRejectedStateName().equals("")){
				msg = new FacesMessage();
				msg.setSummary(WebMessages.getString("common_required_field"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage("createForm:rejectedStateCombo",msg);
				ret = 4;				
			}
			try {			
				// The ClearQuest service check runs only when no error was found so far. A
				// non-empty message becomes a warning, and any thrown failure becomes an error.
				if (ret != 4) {
					String message = getCQAdminService().validateConfig(cqconfig);
					if (message != null && !message.equals("")){ 
						String verboseMessge = MessageFormat.format(WebMessages.getString("create_review_override_save_config"), message);
						getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, verboseMessge, verboseMessge));
						ret = 2;				
					}
				}
			} catch (Throwable e) {
				getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
				ret = 4;				
			}

		}
		
		return ret;
	}

	/**
	 * Validates the review name and determines if it is unique or not
	 */
	
	private boolean isDuplicateReviewName() {
		
		boolean retVal = false;
		
		ResourceGroup g = getRAMGroup();
		
		// Reads the stored review processes of the page's group afresh for each check.
		RAMDataRoot rdr = IRepositoryAccess.FACTORY.getInstance().getReviewProcesses(g);
		List rps = rdr.getReviewProcesses();
		if (rps == null)
			rps = new ArrayList();
		
		// Scans the other stored processes; the definition's own id is skipped, and a new
		// definition (-1) matches no stored id.
		for (int rpc = 0; rpc < rps.size(); rpc++) {
			ReviewProcess rp = (ReviewProcess) rps.get(rpc);
			
			if (rp.getId() != getReviewDefinitionInfo().getReviewProcessID()) {
			String reviewInfoXML = rp.getReviewInfoXML();
			HashMap map = Utilities.decodeXML(reviewInfoXML);
				// Only XML that decodes to a review configuration is compared.
				if (ReviewConfiguration.isReviewConfigurationXML(map)) {
					try {
										
					ReviewDefinitionInfo info = new ReviewDefinitionInfo(rp);
					// Policy reviews are compared only with policy reviews. Other reviews are
					// compared only with stored ones that are neither policy nor as-is reviews.
					// Names must match exactly, case included, and the first match returns true.
					if (info.isPolicyReview() && getReviewDefinitionInfo().isPolicyReview()){
						if (info.getReviewConfiguration().getName().equals(getReviewDefinitionInfo().getReviewConfiguration().getName())){
							retVal=true;
							return retVal;
						}
					} else if (!info.isPolicyReview() && !info.isAsIsReview() && !getReviewDefinitionInfo().isPolicyReview()){
						if (info.getReviewConfiguration().getName().equals(getReviewDefinitionInfo().getReviewConfiguration().getName())){
							retVal=true;
							return retVal;
						}	
					}	
					} catch (IRepositoryAccess.UserNotFoundException e) {
						// A stored definition referencing a user that can no longer be found stops
						// the check with a page message.
						throw new RAMmessageException(WebMessages
								.getString("admin_teamspace_review_bean_1"));
					}
				}
			}
		}
		return retVal;
		}
	
	public List getAllEnityDefNames() {
		// Entity names are listed only for ClearQuest reviews backed by a CQAdminTeamConfig. They
		// are fetched once, and a failure is logged and yields an empty list.
		if (getReviewDefinitionInfo().isClearQuestReview() && ((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getDefectRepoConfig() instanceof CQAdminTeamConfig){		
			CQAdminTeamConfig cqAdminConfig = (CQAdminTeamConfig)((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getDefectRepoConfig();
			if (cqAdminConfig != null && fAllEnityDefNames == null){
				try {
					 String [] temp = getCQAdminService().getAllEnityDefNames(cqAdminConfig);
					 fAllEnityDefNames = new ArrayList();
					 for (int i = 0; i < temp.length; i++) {
						 fAllEnityDefNames.add(new SelectItem(temp[i], temp[i]));
					 }
				} catch (Exception e) {
					logger.warn("unable to get entity def names", e);
					fAllEnityDefNames = new ArrayList();
				} 
			} else if (fAllEnityDefNames == null){
				fAllEnityDefNames = new ArrayList();
			}		
		}
		// Never returns null; every other case gets an empty list.
		if (fAllEnityDefNames == null)
			fAllEnityDefNames = new ArrayList();
		return fAllEnityDefNames;
	}
	
	public String[] getAllStateNames() throws Exception {
		// Applies any posted entity choice first, so the state list belongs to the entity just
		// chosen.
		Object newEntityChoice = UIRequest.getParameter("entityCombo");
		handleEntityComboValueChange(newEntityChoice);
		// Fetched once until clearFieldCache resets it.
		if (fAllStateNames == null){
				fAllStateNames = getCQAdminService().getStateList((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration());
		}
		return fAllStateNames;
	}
	
	public String[] getAllAvailableStateNames() throws Exception {
		// Computed once per bean.
		if (fAllAvailableStateNames == null){
				String [] allStateName = getCQAdminService().getStateList((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration());
				List availableStateNames = new ArrayList();
				// Posted approved and rejected choices are written into the configuration first,
				// so the states excluded below are the ones just chosen.
				Object approvedStateChoice = UIRequest.getParameter("approvedStateCombo");
				Object rejectedStateChoice = UIRequest.getParameter("rejectedStateCombo");
				if (approvedStateChoice != null)				
					((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).setApprovedStateName(approvedStateChoice.toString());
				if (rejectedStateChoice != null)
					((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).setRejectedStateName(rejectedStateChoice.toString());
				
				// For example, [Submitted, Approved, Rejected, Open] with Approved and Rejected
				// chosen leaves [Submitted, Open].
				for (int i = 0; i < allStateName.length; i++){
					if(!allStateName[i].equals(((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getApprovedStateName())
							&& !allStateName[i].equals(((ClearQuestReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getRejectedStateName()))
							availableStateNames.add(allStateName[i]);
				}
				fAllAvailableStateNames = (String [])availableStateNames.toArray(new String[availableStateNames.size()]);
		}
		return fAllAvailableStateNames;
	}
	
	
	private CQAdminService getCQAdminService() {
		// Created once per bean through the factory's single instance.
		if(fCQAdminService == null){
			fCQAdminService = CQAdminServiceFactory.SOLE_INSTANCE.createCQAdminService();
		}
		return fCQAdminService;
	}
	
	public String getSelectedUserGroupForStateAccessId() {
		return fSelectedUserGroupForStateAccessId;
	}
	
	public void setSelectedUserGroupForStateAccessId(
			String selectedUserGroupForStateAccessId) {
		fSelectedUserGroupForStateAccessId = selectedUserGroupForStateAccessId;
	}

	
	/**
	 * @return the session cached connection. Will create a new one if one does not exist in
	 * the current session
	 */
	public CQConnection getCqConnection() {
		if(cqConnection == null){
			// One pending connection per group is kept in session; it is reused when present.
			String key = getSessionKey();
			Object connect = getSessionScope().get(key);
			if(connect != null){
				cqConnection = (CQConnection)connect;
			} else {
				try {
					//we need a new connection
					CQAdminTeamConfig fAdminTeamConfigWorkingCopy = (CQAdminTeamConfig) getAdminTeamConfig().createWorkingCopy();
					// Otherwise a new connection is built over a working copy of a fresh admin
					// config, so edits in the dialog do not touch the original.
					cqConnection = new  CQConnection(fAdminTeamConfigWorkingCopy);
				} catch (Exception e) {
					// On failure the error is logged and the connection stays null.
					logger.error("Unable to get cq connection", e);
				} 
			}
			// The result is put in session even when null, and a null field means the next call
			// tries again.
			getSessionScope().put(key, cqConnection);
		}
		return cqConnection;
	}
	
	/**
	 * @return the admin config for this form
	 * @throws ProblemException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws IRepositoryAccess.ProblemTrackingRepositoryNotFoundException
	 */
	private CQAdminTeamConfig getAdminTeamConfig() throws ProblemException, IOException, ClassNotFoundException, IRepositoryAccess.ProblemTrackingRepositoryNotFoundException{
		if(fAdminTeamConfig == null){
			// Always built for a new, not yet stored connection of the page's group, and then
			// kept.
			fAdminTeamConfig = loadAdminTeamConfig(NEW_REPO_PARAM, getGroup().getId());
		}
		return fAdminTeamConfig;
	}
	
	private  CQAdminTeamConfig loadAdminTeamConfig(String configId, int groupid)
	throws IOException, ClassNotFoundException, ProblemException, IRepositoryAccess.ProblemTrackingRepositoryNotFoundException {
		CQAdminTeamConfig ret = null;
		// Only the new-connection id produces a config; any other id returns null.
		if(NEW_REPO_PARAM.equals(configId)) {
			ret = new CQAdminTeamConfig();
			ret.setTeamId(groupid);
			if(getRAMUser() != null) {
				// The owner is the current user's database id, which needs the user to be an
				// IInternalUser.
				int ownerid = ((IInternalUser)getRAMUser()).getDBUser().getId();
				ret.setOwnerId(ownerid);
			}
		}
		return ret;
	}

	
	/**
	 * @return the session key
	 */
	private String getSessionKey() {
		int id = getGroup().getId();
		// The key is "none" + group id + "newRepo"; group 42 gives "none42newRepo".
		String key = "none" + id + NEW_REPO_PARAM;
		return key;
	}
	
	/**
	 * action to create a connection based on the values entered into the create connection dialog boxes
	 * @return
	 * @throws Exception
	 */
	public String doCreateConnectionAction() throws Exception {
		// Asserts update permission, then copies the dialog's database, schema, group and URL into
		// the working copy.
		Review.assertUpdate(getRAMUser(), getGroup());
		CQAdminTeamConfig config = getCqConnection().getAdminTeamConfigWorkingCopy();
		config.setDatabase(getCqConnection().getSelectedDatabase());
		config.setSchema(getCqConnection().getSelectedSchema());
		config.setTeamId(getGroup().getId());
		config.setURL(getCqConnection().getSelectedURL());
		// Nothing is stored unless validation passes. On failure the messages from
		// validateConnection keep the dialog open through isShowCreateDialog.
		if(validateConnection()){
			// An id of -1 makes the store create a new record instead of updating one.
			config.setId(-1);
			int repId = storeAdminTeamConfig(config, true).getId(); //-1 == new problem tracking config
			//We have completed the create operation so we can clear our cached session information
			getSessionScope().remove(getSessionKey());
			ProblemTrackingRepoConfig repoConnection;
			// The stored config is fetched back by its new id and becomes the definition's
			// connection.
			repoConnection = getProblemTrackingAdminService().fetchProblemTrackingRepoConfigById(repId);
			getReviewDefinitionInfo().setProblemTrackingRepoConfig(repoConnection);
		}
		return "";
	}
	
	/**
	 * action to cancel creating a connection
	 * @return
	 */
	public String doCancelConnection(){
		//for the cancel action we always clear any records we may hold onto from this screen
		getSessionScope().remove(getSessionKey());
		// Also drops the field copies, so the next dialog starts from a fresh config.
		this.cqConnection = null;
		fAdminTeamConfig = null;
		return "";
	}
	
	/**
	 * Validate the connection infromation. This method also adds any error messages to the page
	 * on form <code>createConnectionForm:validateConnection</code>
	 * @return <code>true</code> when the connection is valid, <code>false</code> otherwise
	 * @throws ValidatorException
	 */
	public boolean validateConnection() throws ValidatorException{
		boolean ret = true;
		CQAdminTeamConfig config = getCqConnection().getAdminTeamConfigWorkingCopy();
		try {
			// Any failure, checked or not, becomes an error message on the validateConnection
			// component and a false result.
			getCQAdminService().validateDefectRepoConfig(config);
		} catch (Throwable e) {
			getFacesContext().addMessage("createConnectionForm:validateConnection", new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getLocalizedMessage(), e.getLocalizedMessage()));
			ret = false;
		}
		return ret;
	}

	private CQAdminTeamConfig storeAdminTeamConfig(CQAdminTeamConfig config, boolean checkOCC) throws ProblemException, IRepositoryAccess.UserNotFoundException, IRepositoryAccess.ProblemTrackingRepositoryNotFoundException {
		// Stores through ProblemsAdminServiceImpl, passing the OCC flag on unchanged.
		CQAdminTeamConfig ret = (CQAdminTeamConfig) ProblemsAdminServiceImpl.storeDefectRepoConfig(config, checkOCC);
		return ret;
	}

	/**
	 * @return <code>true</code> when a dialog should be showing
	 */
	public boolean isShowCreateDialog(){
		// The dialog stays shown while any message exists on the three dialog component ids, so a
		// failed attempt reopens it with its errors.
		if(getFacesContext().getMessages("createConnectionForm:validateConnection").hasNext() == false //$NON-NLS-1$
				&& getFacesContext().getMessages("createConnectionForm:connectionNameInput").hasNext() == false //$NON-NLS-1$
				&& getFacesContext().getMessages("createConnectionForm:urlInput").hasNext() == false){ //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	public List getNoConditionsSelectedMessages(){
		ReviewConfiguration.ReviewConditionSet[] conditionSets = getReviewDefinitionInfo().getReviewConfiguration().getConditionSets();
		ArrayList ret = new ArrayList();
		// An information message is returned only when there are no condition sets; otherwise the
		// list is empty.
		if((conditionSets == null) || (conditionSets.length == 0)){
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, WebMessages.getString("errorMessage_no_conditions_selected"), WebMessages.getString("errorMessage_no_conditions_selected"));
			ret.add(message);
		}
		return ret;
	}

	public String getEditExpirationPanelStyle() {
		if (this.fEditExpirationPanelStyle == null) {
			this.fEditExpirationPanelStyle = "";
			// The style starts with ";" and then shows or hides the panel by the expiration flag.
			// It is cached until the setter replaces it.
			if (getReviewDefinitionInfo().getHasExpirationDate())
				this.fEditExpirationPanelStyle += ";display:block";
			else
				this.fEditExpirationPanelStyle += ";display:none";
		}
		return fEditExpirationPanelStyle;
	}

	public void setEditExpirationPanelStyle(String editExpirationPanelStyle) {
		this.fEditExpirationPanelStyle = editExpirationPanelStyle;
	}

	public String getEditPolicyTimerPanelStyle() {
		// The same scheme as the expiration panel, but shown inline while the policy timer is on.
		if (this.editPolicyTimerPanelStyle == null) {
			this.editPolicyTimerPanelStyle = "";
			if (getReviewDefinitionInfo().getRunPoliciesTimer())
				this.editPolicyTimerPanelStyle += ";display:inline";
			else
				this.editPolicyTimerPanelStyle += ";display:none";
		}
		return editPolicyTimerPanelStyle;
	}

	public void setEditPolicyTimerPanelStyle(String editPolicyTimerPanelStyle) {
		this.editPolicyTimerPanelStyle = editPolicyTimerPanelStyle;
	}
	
	public boolean isCustomConnection() {
		if (usesCustomConnection == null) {
			usesCustomConnection = Boolean.FALSE;
			// True only for custom reviews whose process reports at least one detail marked as
			// connection information. It is computed once per bean.
			if (getReviewDefinitionInfo().isCustomReview()) { 
				String clazz = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessClassName();
				int extensionId = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getExtensionID();
				CustomReviewProcess reviewProcess = ReviewManager.getInstance().createExternalReviewProcess(extensionId, clazz);	
				ConfigurationDetails [] details = reviewProcess.getConfigurationDetails();				
				if (details != null) {
					for (int j = 0; j < details.length; j++) {
						if (details[j].isConnectionInformation()) {
							usesCustomConnection = Boolean.TRUE;
							break;
						}
					}
				}
			}
		}
		return usesCustomConnection.booleanValue();
	}
	
	public ConfigurationDetailsWrapper[] getCustomReviewDetails() {
		// Cached rows for this rpid are reused, which keeps the user's unsaved input across
		// requests.
		configurationDetails = (ConfigurationDetailsWrapper[]) getSessionScope().get(MAPPING_KEY + getRAMContext("rpid"));
		if (configurationDetails == null) {
			Map keyMap = new HashMap();
			String clazz = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessClassName();
			int extensionId = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getExtensionID();
			// Otherwise a process instance is created to list its configuration details.
			CustomReviewProcess reviewProcess = ReviewManager.getInstance().createExternalReviewProcess(extensionId, clazz);	
			ConfigurationDetails [] details = reviewProcess.getConfigurationDetails();				
			if (details != null) {
				configurationDetails = new ConfigurationDetailsWrapper[details.length];
				for (int i = 0; i < configurationDetails.length; i++) {
					configurationDetails[i] = new ConfigurationDetailsWrapper( details[i], i);
					// Records each detail key's row index, so stored values can be placed in O(1).
					keyMap.put(configurationDetails[i].getKey(), new Integer(i));
				}	
			} else {
				configurationDetails = new ConfigurationDetailsWrapper[0];
			}	
			Map config = ((CustomReviewConfiguration)getReviewDefinitionInfo().getReviewConfiguration()).getProcessConfigurationDetails();
			// Stored values overwrite the defaults of matching rows; keys the process no longer
			// declares are ignored. For example, details [url, user] with stored {user: admin,
			// old: x} keep url's default and set user to "admin".
			if (!config.isEmpty()) {
				Iterator iter = config.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					if (keyMap.containsKey(key)) {
						configurationDetails[((Integer)keyMap.get(key)).intValue()].setValue((String)config.get(key));
					}
				}
			}
			// Cached per rpid. clearReviewDefinitionInfo removes the entry after save or cancel.
			getSessionScope().put(MAPPING_KEY + getRAMContext("rpid"), configurationDetails);
		}
		return configurationDetails;
	}
	
	public int getCustomReviewDetailsCount() {
		// Treats null as zero.
		if (getCustomReviewDetails() == null)
			return 0;
		return getCustomReviewDetails().length;
	}
	
	public String [] getCustomReviewVariables(){
		// Returns the shared constant array itself.
		return ProblemConstants.RAM_CUSTOM_REVIEW_VARIABLES;
	}
	
	public String getPageHelp()
	{
		String retVal="";		
		// Policy reviews are tested first, then custom and ClearQuest; any other review gets the
		// general help.
		if (getReviewDefinitionInfo().isPolicyReview()){
			retVal=WebMessages.getString("help_page_policy_process");
		} else if (getReviewDefinitionInfo().isCustomReview()){
			retVal=WebMessages.getString("help_page_review_process_custom");
		} else if (getReviewDefinitionInfo().isClearQuestReview()) {
			retVal=WebMessages.getString("help_page_review_process_clearquest");
		} else {
			retVal= WebMessages.getString("help_page_review_process");
		}
		return retVal;
		
	}
	
	//
	// Inner wrapper classes
	//
	/**
	 * Wrapper object for ReviewConditionSet 
	 */
	public class ReviewConditionSetWrapper {
		
		/**
		 * Position of the set in the configuration's array when it was wrapped.
		 */
		private int index;
		/**
		 * The wrapped set itself, so conditions added through it change the configuration.
		 */
		private ReviewConfiguration.ReviewConditionSet conditionSet;
		private NodeDescriptor selectedCategory;
		/**
		 * @param index
		 * @param conditionSet
		 */
		public ReviewConditionSetWrapper(int index, ReviewConfiguration.ReviewConditionSet conditionSet) {
			this.index = index;
			this.conditionSet = conditionSet;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public ReviewConfiguration.ReviewConditionSet getConditionSet() {
			return conditionSet;
		}
		public void setConditionSet(ReviewConfiguration.ReviewConditionSet conditionSet) {
			this.conditionSet = conditionSet;
		}
		
		public NodeDescriptor getSelectedCategory() {
			return selectedCategory;
		}
		public void setSelectedCategory(NodeDescriptor selectedCategory) {
			this.selectedCategory = selectedCategory;
		}
		
		public List getAllCategories(ResourceGroup group){
			// Fills the enclosing bean's shared list once, so every wrapper returns the same
			// schemas and checkbox state.
			if (categoriesMap == null || allCategories == null) {
				allCategories = new ArrayList();
				categoriesMap = new HashMap();
				IRepositoryAccess ram = IRepositoryAccess.FACTORY.getInstance();
				ClassificationSchemaManager schemaManager = ClassificationSchemaManager.getInstance(ram);
				List classificationSchemas = schemaManager.getSchemaSDOs(group);
				WebCategoryConverter converter = new WebCategoryConverter(new HashMap());
				// Each schema of the group is converted into a web schema and wrapped.
				if(!classificationSchemas.isEmpty()) {
					Iterator shcemasItr = classificationSchemas.iterator();
					while(shcemasItr.hasNext()) {
						try {
							ClassificationSchema_sdo schemaSDO = (ClassificationSchema_sdo)shcemasItr.next();
							ClassificationSchema schema = schemaManager.getSchema(schemaSDO);
							SchemaWrapper sw = new SchemaWrapper();
							sw.setInternalSchema(converter.getSchema(schema, schemaSDO.getURI(), null, true));
							allCategories.add(sw);
						} catch (FileNotFoundException e) {
							// A schema that fails with FileNotFoundException or a collision is
							// logged and skipped; the rest are still loaded.
							logger.warn("Shouldn't occur",e);
						} catch (IRepositoryAccess.CollisionDetectedException e) {
							logger.warn("Shouldn't occur",e);
						}
					}
				}
			}
			
			return allCategories;
		}
	}
	
	/**
	 * Wrapper object for classification schema
	 */
	static public class SchemaWrapper{
		/**
		 * The web form of a classification schema, whose subcategories carry the user's
		 * selections.
		 */
		private WebCategorySchema schema;
		/**
		 * @return the schema
		 */
		public WebCategorySchema getSchema() {
			return schema;
		}
		
		public void setSchema(WebCategorySchema selected) {
			this.schema = selected;
		}
		/**
		 * @param schema the schema to set
		 */
		private void setInternalSchema(WebCategorySchema schema) {
			this.schema = schema;
		}
	}
	
	public static class ConfigurationDetailsWrapper extends ConfigurationDetails {
		private String value;
		private int index;
		
		public ConfigurationDetailsWrapper(ConfigurationDetails details, int index) {
			// Copies every property of the process's descriptor into the superclass.
			super(details.getKey(), details.getLabel(), details.getDescription(), details.getDefaultValue(), details.isPassword(), details.isConnectionInformation());
			this.index=index;
			// The editable value starts as the default, or "" when there is none, so a fresh row
			// never holds null.
			if (getDefaultValue() != null)
				value = getDefaultValue();
			else
				value = "";
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		public int getIndex() {
			return index;
		}
	}
}
