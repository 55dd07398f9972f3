package pagecode.secure;

import com.ibm.faces.component.UIColumnEx;
import com.ibm.faces.component.html.HtmlDataTableEx;
import com.ibm.faces.component.html.HtmlInputRowSelect;
import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.emf.AssetRelationshipKind;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeConstraint;
import com.ibm.ram.common.emf.AttributeGrouping;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.emf.CategoryGrouping;
import com.ibm.ram.common.emf.ConstraintGrouping;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.ManifestBuilder.CustomAttributeUpdate;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Asset;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.util.AssetPropOptions;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetManager.ValidationException;
import com.ibm.ram.repository.assets.AssetUIWrapper;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.assets.RAMAsset;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.AssetTypeManager.AttributeNotFoundException;
import com.ibm.ram.repository.core.ClassificationSchemaManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetAlreadyExistsException;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetBusyException;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetLockedException;
import com.ibm.ram.repository.core.IRepositoryAccess.AssetNotFoundException;
import com.ibm.ram.repository.core.IRepositoryAccess.CollisionDetectedException;
import com.ibm.ram.repository.core.IRepositoryAccess.DeadlockException;
import com.ibm.ram.repository.core.IRepositoryAccess.RepositoryException;
import com.ibm.ram.repository.core.RepositoryValidationManager;
import com.ibm.ram.repository.rest.RestUtils;
import com.ibm.ram.repository.review.Message;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.AssetTypeCommunityRelationship;
import com.ibm.ram.repository.sdo.Asset_sdo;
import com.ibm.ram.repository.sdo.ClassificationSchemaCommunity;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroupRelationship;
import com.ibm.ram.repository.sdo.UserRelationship;
import com.ibm.ram.repository.sdo.util.SDOUtility;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.IUserOrUserGroupInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.util.DataUtilities;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jsf.components.WebCategorySchema;
import com.ibm.ram.repository.web.jsf.components.WebSubCategoryWithDescriptor;
import com.ibm.ram.repository.web.security.RAMServletFilter;
import com.ibm.ram.repository.web.task.BulkOperationTask;
import com.ibm.ram.repository.web.task.ITask;
import com.ibm.ram.repository.web.upload.WebCategoryConverter;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import pagecode.PageCodeBase;
import pagecode.assetDetail.Permissions;
import pagecode.assetDetail.Permissions.UserPermissionTableEntry;
import pagecode.assetDetail.Permissions.UsergroupPermissionTableEntry;
import pagecode.includes.UserSearchDialog;

/**
 * Most list and flag fields below are lazily built caches that live as long as this bean; reset()
 * and clear() are the points that null them so the next getter recomputes from the task, the
 * request or the session.
 */
public class BulkOperation extends PageCodeBase {

	/**
	 * Ajax id of the ownership table group; during an Ajax request from any other id,
	 * getOwnershipChanges keeps the staged map even if the selection size changed.
	 */
	private static final String REQUEST_AJAX_ID_OWNERSHIP = "form:ownershipChangeGroup"; //$NON-NLS-1$

	/**
	 * Ajax id of the permission table group, used the same way by getPermissionChanges.
	 */
	private static final String REQUEST_AJAX_ID_PERMISSION = "form:permissionChangeGroup"; //$NON-NLS-1$

	/**
	 * Request parameter holding the posted position of the chosen entry in the attribute menu;
	 * getPostedAttribute turns it back into an attribute URI.
	 */
	private static final String REQUEST_PARM_ATTRIBUTES = "form:attributesSelect"; //$NON-NLS-1$

	private static Logger LOGGER = Logger.getLogger(BulkOperation.class);

	/**
	 * Session value pairing a staged change map with the number of selected assets at the time the
	 * map was built; the change getters compare that number with the current selection size to
	 * decide whether to rebuild the map.
	 */
	public static class SessionMapWrapper {

		private Map entries;
		private int selectedAssets;

		public SessionMapWrapper(Map m, int numberOfSelectedAssets){
			this.entries=m;
			this.selectedAssets = numberOfSelectedAssets;
		}
		
		public Map getEntries() {
			return entries;
		}

		public int getSelectedAssets() {
			return selectedAssets;
		}
		
		public void setEntries(Map entries) {
			this.entries = entries;
		}

		public void setSelectedAssets(int selectedAssets) {
			this.selectedAssets = selectedAssets;
		}
		
	}
	
	/**
	 * Display row for the UI table: it snapshots an AssetSelectTableEntry's selection, validation
	 * image, validation text and view right at construction, so later changes to the source entry
	 * show only after getUiAssets rebuilds the list.
	 */
	public static class AssetUISelectTableEntry extends AssetUIWrapper {

		private boolean selected;
		
		private String validationImage;
		private String validationMessages;
		private boolean canView;

		public AssetUISelectTableEntry(AssetSelectTableEntry asset) {
			super(asset);
			
			this.selected = asset.isSelected();
			this.validationImage = asset.getValidationImage();
			this.validationMessages = asset.getValidationMessages();
			this.canView = asset.isCanView();
		}
	
		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getValidationImage() {
			return validationImage;
		}

		public String getValidationMessages() {
			return validationMessages;
		}
		
		public boolean isCanView(){
			return canView;
		}
	}

	/**
	 * Repository asset plus the rights the task recorded for the current user and the row's
	 * selection flag; validation image and validation text are computed on first use and cached in
	 * the entry.
	 */
	public static class AssetSelectTableEntry extends RAMAsset {

		private boolean selected;
		private String validationImg;
		private String validationMessages;
		private boolean canView;
		private boolean canUpdate;
		private boolean canDelete;
		private boolean canChangePermissions;

		/**
		 * The constructor is private to this nested class, so only BulkOperation (getAssets)
		 * creates entries; the rights are taken as given from the task wrapper rather than checked
		 * here.
		 */
		private AssetSelectTableEntry(Asset_sdo assetInformation, boolean canView, boolean canUpdate, boolean canDelete, boolean canChangePermissions){
			super(assetInformation);
			
			this.canView = canView;
			this.canUpdate = canUpdate;
			this.canDelete = canDelete;
			this.canChangePermissions = canChangePermissions;
		}
		
		/**
		 * The community is identified by the resource group id stored in the asset's SDO.
		 */
		public int getCommunityId() {
			return getAssetSDO().getResourceGroupId();
		}

		public String getStateDisplayName() {
			return SDOUtility.getStateDisplayName(getAssetSDO().getState());
		}

		public String getStateIconURL() {
			return JAXBLinksUtil.getStateIconURL(getWorkflowId(),
					getJazzStateId());
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * An empty string is cached when there are no validation messages, so the null check and
		 * the message lookup run only once per entry; any non-empty message text selects the
		 * registry image.
		 */
		public String getValidationImage() {
			if(validationImg==null){
				if(!UtilitiesCommon.isEmptyString(getValidationMessages())){
					validationImg = RAMImageRegistry.getImagePath(49);
				}else{
					validationImg = EMPTY_STRING;
				}
			}

			return validationImg;
		}

		/**
		 * Builds an HTML fragment: a localized heading followed by one list item per message from
		 * ReviewManager, for example two messages a and b give
		 * heading<ul><li>a</li><li>b</li></ul>. A null or empty message array yields the empty
		 * string, which is cached like any other result.
		 */
		public String getValidationMessages() {
			if(validationMessages==null){
				Message[] messages = ReviewManager.getInstance().getValidationMessages(this);

				if(messages!=null && messages.length>0){
					StringBuffer sb = new StringBuffer(WebMessages.getString("errorMessage_unable_approve")); //$NON-NLS-1$
					sb.append("<ul>"); //$NON-NLS-1$

					for(int i=0; i<messages.length; i++){
						sb.append("<li>"); //$NON-NLS-1$
						sb.append(messages[i].getMessage());
						sb.append("</li>"); //$NON-NLS-1$
					}

					sb.append("</ul>"); //$NON-NLS-1$

					validationMessages = sb.toString();
				}else{
					validationMessages = EMPTY_STRING;
				}
			}

			return validationMessages;
		}

		public boolean isCanView() {
			return canView;
		}

		public boolean isCanUpdate() {
			return canUpdate;
		}
		
		public boolean isCanDelete() {
			return canDelete;
		}
		
		public boolean isCanChangePermissions() {
			return canChangePermissions;
		}

	}

	/**
	 * Holds one category schema offered on the page; the wrapped web schema also carries the
	 * user's subcategory choices (isSet and isChildSet) that the three category actions walk.
	 */
	public static class SchemaWrapper {

		private WebCategorySchema schema;

		public WebCategorySchema getSchema() {
			return schema;
		}

		protected void setInternalSchema(WebCategorySchema selected) {
			schema = selected;
		}
		
		public void setSchema(WebCategorySchema selected) {
			schema = selected;
		}

	}

	/**
	 * Placeholder attribute name used for the empty first entry of the attribute menu;
	 * getAttributeToRender, getAttributeToRenderType and getExcludedAssetsForAttribute treat it as
	 * no attribute chosen.
	 */
	protected static final String DUMMY_ATTRIBUTE="dummyattribute"; //$NON-NLS-1$

	/**
	 * Constraint carrying the placeholder name, used as the value of the empty menu item; the
	 * static block below sets the name once when the class loads.
	 */
	protected static final AttributeConstraint DUMMY_ATTRIBUTE_CONSTRAINT = EMFFactory.eINSTANCE.createAttributeConstraint();


	static {
		DUMMY_ATTRIBUTE_CONSTRAINT.setAttributeName(DUMMY_ATTRIBUTE);
	}

	/**
	 * Entries for the task's assets that could still be loaded; null means getAssets must rebuild
	 * from the task.
	 */
	private List<AssetSelectTableEntry> assets;

	/**
	 * Display copies of the entries; getUiAssets rebuilds them whenever this or the entry list is
	 * null.
	 */
	private List<AssetUISelectTableEntry> uiAssets;

	/**
	 * Cached subset of entries that are selected; reset() clears it.
	 */
	private List<AssetSelectTableEntry> selectedAssets;

	private List<SchemaWrapper> schemas;

	/**
	 * SelectItems of asset types offered for the change-type action, built once per bean.
	 */
	private List assetTypes;

	private AssetType selectedAssetType;

	/**
	 * SelectItems of communities the user may submit to, built once per bean.
	 */
	private List communities;

	private ResourceGroup selectedCommunity;

	/**
	 * Binding of the asset data table; the row-select component in its first column gives the
	 * client id pattern used to read posted selections.
	 */
	private HtmlDataTableEx assetsTable;

	/**
	 * Cached answer of isShowValidationColumn; null means not computed yet.
	 */
	private Boolean showValidationColumn;

	private AttributeConstraint selectedAttribute;

	/**
	 * Cached attribute menu; index 0 is the placeholder once built.
	 */
	private List<SelectItem> attributes;

	private String ribbonItem;

	/**
	 * Attribute lookups by URI, including null for URIs that were not found, so a failed lookup is
	 * not retried.
	 */
	private Map<String, Attribute> repAttrs;

	/**
	 * Editable template for the chosen custom attribute, built from a throwaway manifest; its
	 * values are copied into each asset by doSetSelectedAssetsAttribute.
	 */
	private ManifestBuilder.CustomAttributeUpdate attrToRender;
	/**
	 * Cached list of selected assets the user may not update; reset() does not clear it.
	 */
	private List excludedPermissionsAssets;

	/**
	 * Cached list of selected assets lacking the admin entitlement; reset() does not clear it.
	 */
	private List excludedReviewOverrideAssets;

	/**
	 * Selected assets the task marked as updatable; source for the schema, community, type and
	 * attribute menus, and not cleared by reset().
	 */
	private List<IAsset> selectedModifiableAssets;

	/**
	 * Once true, getSelectedAssets no longer selects rows from posted checkbox values, so rows
	 * just dropped by doRemoveSelectedAssets are not selected again from the same request's
	 * parameters.
	 */
	private boolean remove = false;

	/**
	 * Moves faces messages the task saved earlier into this request's context and clears them on
	 * the task, so each saved message is shown once; the task must already be in the session for
	 * this to work.
	 */
	public BulkOperation() {
		super();
		if (getTask().getFacesMessages() != null) {

			FacesMessage[] messages = getTask().getFacesMessages();
			for (int i = 0; i < messages.length; i++) {
				getFacesContext().addMessage(null, messages[i]);
			}
			getTask().clearFacesMessage();

		}
	}

	/**
	 * Read from the posted ribbonItemInput field on first access unless the page has already set
	 * it.
	 */
	public String getRibbonItem() {
		if (ribbonItem == null) {
			ribbonItem = (String) getRequestParam().get("form:ribbonItemInput"); //$NON-NLS-1$

		}
		return ribbonItem;
	}

	public void setRibbonItem(String ribbonItem) {
		this.ribbonItem = ribbonItem;
	}

	public HtmlDataTableEx getAssetsTable() {
		return assetsTable;
	}

	public void setAssetsTable(HtmlDataTableEx bindings) {
		this.assetsTable = bindings;
	}

	/**
	 * Drops the cached asset lists, the selection and the validation flag, turns off three of the
	 * four review-override choices, and removes both staged change maps from the session so the
	 * next render reloads everything from the task. The schema, attribute, community and type
	 * menus, the exclusion caches, the modifiable selection and categoryReviewOverride are left as
	 * they are.
	 */
	private void reset() {
		assets = null;
		uiAssets = null;
		selectedAssets=null;
		showValidationColumn = null;

		assetTypeReviewOverride = false;
		communityReviewOverride = false;
		attributeReviewOverride = false;

		getSessionScope().remove(SESSION_OWNERSHIP_CHANGES);
		getSessionScope().remove(SESSION_PERMISSION_CHANGES);
	}

	/**
	 * Returns the first BulkOperationTask in the task array stored in session under TASK_KEY, or
	 * null when there is no array or no such task; callers here use the result directly, so the
	 * page expects that task to be present.
	 */
	private BulkOperationTask getTask() {
		ITask[] tasks = (ITask[]) getSessionScope().get("TASK_KEY"); //$NON-NLS-1$

		if (tasks != null) {
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] instanceof BulkOperationTask) {
					return (BulkOperationTask) tasks[i];
				}
			}
			return null;
		} else {
			return null;
		}

	}

	/**
	 * Builds one entry per id in the task's list, reloading each asset from the repository by db
	 * id and copying the view, update, delete and permission rights the task stored with the id.
	 * An asset that is no longer found is skipped, so this list can be shorter than the task's and
	 * positions in the two can differ.
	 */
	public List<AssetSelectTableEntry> getAssets() {
		if (assets == null) {
			List<BulkOperationTask.AssetIdVersionWrapper> taskAssets = 
					getTask().getAssets();
			assets = new ArrayList<AssetSelectTableEntry>(taskAssets.size());

			// Lock the task's asset list while reading it.
			synchronized(getTask().getAssets()){
				
				// Iteration happens inside the lock because delete, remove, update and submit drop
				// or replace entries of this same list while holding it.
				Iterator<BulkOperationTask.AssetIdVersionWrapper> iterator = taskAssets.iterator();
				while (iterator.hasNext()) {
					BulkOperationTask.AssetIdVersionWrapper wrapper = iterator.next();
					try{
						// getAssetSDO asserts that the user may at least search the asset before
						// the entry is created.
						assets.add(new AssetSelectTableEntry(getAssetSDO(getRAMUser(), wrapper.getDbId()), wrapper.isCanView(), wrapper.isCanUpdate(), wrapper.isCanDelete(), wrapper.isCanChangePermissions()));
					}catch (AssetNotFoundException exception) {
						// skip assets that can no longer be found
					}
				}
			}
		}

		return assets;
	}

	/**
	 * Rebuilds the display copies whenever either cache is null, so after reset() they follow the
	 * freshly loaded assets. Any failure while loading is logged and shown as an info message,
	 * leaving the rows built before the failure in place.
	 */
	public List<AssetUISelectTableEntry> getUiAssets(){
		if(uiAssets==null || assets==null){
			uiAssets = new ArrayList<AssetUISelectTableEntry>();

			try{
				for(AssetSelectTableEntry entry:getAssets()){
					uiAssets.add(new AssetUISelectTableEntry(entry));
				}
			}catch (Throwable t) {
				LOGGER.error(t.getMessage(), t);
				getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO,
						t.getLocalizedMessage(), null));
			}
		}
		return uiAssets;
	}

	/**
	 * Collects the entries flagged as selected. If none are, it falls back to the row-select
	 * values posted in this request and marks those entries selected; for example posted values
	 * false, true, false select only the second asset. The fallback assumes posted row positions
	 * match positions in getAssets().
	 */
	private List<AssetSelectTableEntry> getSelectedAssets() {
		if (selectedAssets == null) {
			selectedAssets = new ArrayList<AssetSelectTableEntry>();
			Iterator iterator = getAssets().iterator();
			while(iterator.hasNext()){
				AssetSelectTableEntry  asset = ((AssetSelectTableEntry) iterator.next());
				if (asset.isSelected()) {
					selectedAssets.add(asset);
				}
			}
			
			if(selectedAssets.isEmpty()){
				Boolean[] params = getSelectionsFromBinding();
				for(int i=0;i<params.length;i++){
					// A row counts only when its posted value is true and no removal has run in
					// this bean.
					if(params[i]!=null && params[i] && !remove){
						((AssetSelectTableEntry)getAssets().get(i)).setSelected(true);
						selectedAssets.add(((AssetSelectTableEntry)getAssets().get(i)));
					}
				}
			}
		}
		return selectedAssets;
	}

	/**
	 * Filters the selection by the update right recorded in the task, not by a fresh AssetManager
	 * check; the result stays cached for the bean's life.
	 */
	private List<IAsset> getSelectedModifiableAssets() {
		if (selectedModifiableAssets == null) {
			selectedModifiableAssets = new ArrayList<IAsset>();
			Iterator<AssetSelectTableEntry> iterator = getSelectedAssets().iterator();
			while(iterator.hasNext()){
				AssetSelectTableEntry entry = iterator.next();
				if (entry.isCanUpdate()) {
					selectedModifiableAssets.add(entry);
				}
			}
		}
		return selectedModifiableAssets;
	}

	/**
	 * Reads each row's posted hidden selection field. The client id of the first column's
	 * row-select component is split at its last colon: for example form:assets:sel gives prefix
	 * form:assets: and suffix :sel__hidden_sel, so row 3 is read from
	 * form:assets:3:sel__hidden_sel. Missing parameters become false through Boolean.valueOf;
	 * without a bound table the array is empty.
	 */
	private Boolean[] getSelectionsFromBinding(){
		Boolean[] requestValues=new Boolean[0];
		if(getAssetsTable()!=null){
			HtmlInputRowSelect row=(HtmlInputRowSelect)((UIColumnEx)getAssetsTable().getChildren().get(0)).getChildren().get(0);
			String id=row.getClientId(getFacesContext());
			String	prefix=id.substring(0,id.lastIndexOf(':')+1);
			String suffix=id.substring(id.lastIndexOf(':'))+"__hidden_sel"; //$NON-NLS-1$

			requestValues=new Boolean[getAssets().size()];
			for(int i=0;i<requestValues.length;i++){
				requestValues[i]=Boolean.valueOf((String) getRequestParam().get(prefix+i+suffix));
			}
			return requestValues;
		}
		return requestValues;
	}

	/**
	 * Returns true as soon as one asset has validation messages, which may cost a ReviewManager
	 * lookup per asset until then; the outcome is cached until reset().
	 */
	public boolean isShowValidationColumn(){
		if(showValidationColumn==null){
			Iterator assetsIt = getAssets().iterator();
			while(assetsIt.hasNext()){
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if(!UtilitiesCommon.isEmptyString(asset.getValidationMessages())){
					showValidationColumn = Boolean.TRUE;
					return true;
				}
			}

			showValidationColumn = Boolean.FALSE;
		}
		return showValidationColumn.booleanValue();
	}

	/**
	 * For each selected asset the user may delete, first drops its db id from the task and then
	 * deletes it from the repository. Failures of either step are collected and only the first
	 * one's text is shown; the info message counts only deletions that succeeded. Nulling assets
	 * does not disturb the running loop, which keeps iterating the old list.
	 */
	public String doDeleteSelectedAssets() {
		HttpSession session = startLongRunning();
		try {
			AssetManager assetManager_instance = AssetManager.getInstance();
			List<Exception> exceptions = new ArrayList<Exception>();
			int counter = 0;
			Iterator iterator = getAssets().iterator();
			while(iterator.hasNext()){
				AssetSelectTableEntry asset = (AssetSelectTableEntry) iterator.next();
				if (asset.isSelected() && assetManager_instance.canDelete(getRAMUser(),asset)) {
					IAsset assetToRemove = asset;
					try {
						// The db id is read before the delete, while the asset still exists,
						// because the task keys its entries by that id.
						int dbId = getDbIdOfAsset(assetToRemove);
						// same lock as in getAssets()
						synchronized(getTask().getAssets()){
							getTask().removeAsset(dbId);
						}
					} catch (AssetNotFoundException e) {
						exceptions.add(e);
					}
					try {
						assetManager_instance.deleteAsset(getRAMUser(), assetToRemove);
						counter++;
					} catch (AssetNotFoundException e) {
						exceptions.add(e);
					} catch (AssetBusyException e) {
						exceptions.add(e);
					}
					// Set assets to null in order to get updated entries for next delete.
					assets = null;
				}
			}

			// One warning summarizes all failures, using the first collected exception's message
			// as its detail.
			if (!exceptions.isEmpty()) {
				getFacesContext().addMessage(
						null,
						new FacesMessage(FacesMessage.SEVERITY_WARN, WebMessages
								.getString("message_bulk_problem_delete_asset"), //$NON-NLS-1$
								exceptions.get(0).getLocalizedMessage()));
			}
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_deleted"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	/**
	 * Saves one asset's manifest changes and swaps the task entry for the result, since an update
	 * can give the asset a new db id. Override of review is used only when requested and the user
	 * holds the admin entitlement on that asset; otherwise the change is stored as a draft. Every
	 * listed failure is logged and yields null, so callers do not count the asset.
	 */
	private IAsset updateAsset(AssetSelectTableEntry asset, ManifestBuilder builder,boolean overrideReview) {
		try {
			IAsset assetToUpdate = asset;
			int dbId = getDbIdOfAsset(asset);

			IAsset returnAsset;

			// The admin entitlement is checked per asset, so with override requested one run can
			// store some assets with override and others as drafts;
			// getNoPermissionAssetsForReviewOverride lists the latter beforehand.
			if(overrideReview && getRAMUser().isEntitled(assetToUpdate, Entitlement.ADMIN_LITERAL)){
				returnAsset = AssetManager.getInstance().bulkAssetUpdateOverrideReview(getRAMUser(), assetToUpdate, builder, null,EMPTY_STRING);
			}else{
				returnAsset = AssetManager.getInstance().updateAssetAsDraft(getRAMUser(), assetToUpdate, builder, true, null, null,EMPTY_STRING);
			}

			// The task entry is replaced under the same lock as other task changes; returning from
			// inside the block releases it.
			synchronized(getTask().getAssets()){
				// Replace the task's entry for the old db id with the updated asset.
				getTask().replaceAsset(getRAMUser(), dbId, returnAsset);

				return returnAsset;
			}
		} catch (AssetLockedException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (RepositoryException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (IOException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (AssetNotFoundException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (AssetAlreadyExistsException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (CollisionDetectedException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		} catch (ValidationException e) {
			LOGGER.warn("", e); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Bound to the category pane's review-override choice; unlike the other three override flags,
	 * reset() leaves it unchanged.
	 */
	private boolean categoryReviewOverride=false;
	
	public boolean isCategoryReviewOverride() {
		return categoryReviewOverride;
	}

	public void setCategoryReviewOverride(boolean categoryReviewOverride) {
		this.categoryReviewOverride = categoryReviewOverride;
	}

	/**
	 * Marks the request's HTTP session as running a long operation through the servlet filter;
	 * each caller ends the mark in a finally block so it is cleared even when the action throws.
	 */
	private HttpSession startLongRunning(){
		HttpSession session = ((HttpServletRequest) getFacesContext().getExternalContext()
				.getRequest()).getSession();
		RAMServletFilter.startLongRunningOperation(session);
		return session;
	}

	/**
	 * For each selected asset the user may update, loads the asset's current classifications into
	 * a builder, adds every subcategory chosen in each offered schema, and saves through
	 * updateAsset. The info message counts only assets whose save returned an asset. The schemas
	 * are read before the loop, so they reflect the selection as it stood before any update.
	 */
	public String doAddSelectedCategories() {
		HttpSession session = startLongRunning();
		try {
			List selectedSchemas = getSchemas();
			List assets = getAssets();
			AssetManager assetManager_instance = AssetManager.getInstance();
			int counter = 0;
			Iterator assetsIt = assets.iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if (asset.isSelected() && assetManager_instance.canUpdate(getRAMUser(),asset)) {
					// Manifest builder over the asset's current content; the last argument of
					// initializeClassifications is false here and in the remove action, and true
					// only in the replace action.
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.initializeClassifications(true,
							Collections.EMPTY_LIST, false);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset,
							null));

					// Walks every category of every offered schema; addSubCategory decides per
					// node whether it or its children are added.
					Iterator schemaIt = selectedSchemas.iterator();
					while (schemaIt.hasNext()) {
						SchemaWrapper sw = (SchemaWrapper) schemaIt.next();

						final Category[] cats = sw.getSchema().getCategories();
						for (int i = 0; i < cats.length; i++) {
							final SubCategory[] subCats = cats[i]
									.getSubCategories();
							for (int sci = 0; sci < subCats.length; sci++) {
								addSubCategory(builder,
										(WebSubCategoryWithDescriptor) subCats[sci]);
							}
						}
					}
					if (updateAsset(asset, builder,isCategoryReviewOverride()) != null) {
						counter++;
					}
				}
			}
			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * Same walk as the add action, but each chosen subcategory is removed from the manifest
	 * instead of added.
	 */
	public String doRemoveSelectedCategories() {
		HttpSession session = startLongRunning();
		try {
			List selectedSchemas = getSchemas();
			List assets = getAssets();
			AssetManager assetManager_instance = AssetManager.getInstance();
			int counter = 0;
			Iterator assetsIt = assets.iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if (asset.isSelected() && assetManager_instance.canUpdate(getRAMUser(),asset)) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.initializeClassifications(true,
							Collections.EMPTY_LIST, false);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset,
							null));

					Iterator schemaIt = selectedSchemas.iterator();
					while (schemaIt.hasNext()) {
						SchemaWrapper sw = (SchemaWrapper) schemaIt.next();

						final Category[] cats = sw.getSchema().getCategories();
						for (int i = 0; i < cats.length; i++) {
							final SubCategory[] subCats = cats[i]
									.getSubCategories();
							for (int sci = 0; sci < subCats.length; sci++) {
								removeSubCategory(builder,
										(WebSubCategoryWithDescriptor) subCats[sci]);
							}
						}
					}
					if (updateAsset(asset, builder,isCategoryReviewOverride()) != null) {
						counter++;
					}
				}
			}
			// Reset as the add action does, so the table shows the updated assets instead of stale
			// entries.
			reset();

			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * Same walk again, with classifications initialized using true as the last flag; each
	 * subcategory is first passed to removeUnSelectedSubCategory and then to addSubCategory, in
	 * that order.
	 */
	public String doReplaceWithSelectedCategories() {
		HttpSession session = startLongRunning();
		try {
			List selectedSchemas = getSchemas();
			List assets = getAssets();
			AssetManager assetManager_instance = AssetManager.getInstance();
			int counter = 0;
			Iterator assetsIt = assets.iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if (asset.isSelected() && assetManager_instance.canUpdate(getRAMUser(),asset)) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.initializeClassifications(true,
							Collections.EMPTY_LIST, true);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset,
							null));

					Iterator schemaIt = selectedSchemas.iterator();
					while (schemaIt.hasNext()) {
						SchemaWrapper sw = (SchemaWrapper) schemaIt.next();

						final Category[] cats = sw.getSchema().getCategories();
						for (int i = 0; i < cats.length; i++) {
							final SubCategory[] subCats = cats[i]
									.getSubCategories();
							for (int sci = 0; sci < subCats.length; sci++) {
								final WebSubCategoryWithDescriptor webSubCategory = (WebSubCategoryWithDescriptor) subCats[sci];
								removeUnSelectedSubCategory(builder,
										webSubCategory);
								addSubCategory(builder, webSubCategory);
							}
						}
					}
					if (updateAsset(asset, builder,isCategoryReviewOverride()) != null) {
						counter++;
					}
				}
			}
			// Reset as the add action does, so the table shows the updated assets instead of stale
			// entries.
			reset();

			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * A set node adds its own descriptor and its children are not visited; an unset node with a
	 * set descendant is walked into. For example a parent that is not set with one set child adds
	 * only the child's descriptor.
	 */
	private void addSubCategory(ManifestBuilder builder,WebSubCategoryWithDescriptor webSubCategory){
		if (webSubCategory.isSet()) {
			builder
					.addNodeDescriptorToManifest(webSubCategory
							.getInternalNodeDescriptor());
		} else if (webSubCategory.isChildSet()) {
			final SubCategory[] subCats = webSubCategory
					.getSubCategories();
			for (int i = 0; i < subCats.length; i++) {
				addSubCategory(builder, (WebSubCategoryWithDescriptor) subCats[i]);
			}
		}
	}

	/**
	 * Mirror of addSubCategory: a set node removes its own descriptor, otherwise the walk descends
	 * when some child is set.
	 */
	private void removeSubCategory(ManifestBuilder builder,WebSubCategoryWithDescriptor webSubCategory){
		if (webSubCategory.isSet()) {
			builder
					.removeNodeDescriptorFromManifest(webSubCategory
							.getInternalNodeDescriptor());
		} else if (webSubCategory.isChildSet()) {
			final SubCategory[] subCats = webSubCategory
					.getSubCategories();
			for (int i = 0; i < subCats.length; i++) {
				removeSubCategory(builder, (WebSubCategoryWithDescriptor) subCats[i]);
			}
		}
	}

	/**
	 * Removes the descriptor of a node that is not set; for a set node it descends into the
	 * children only when isChildSet is false.
	 */
	private void removeUnSelectedSubCategory(ManifestBuilder builder,WebSubCategoryWithDescriptor webSubCategory){
		if (!webSubCategory.isSet()) {
			builder
					.removeNodeDescriptorFromManifest(webSubCategory
							.getInternalNodeDescriptor());
		} else if (!webSubCategory.isChildSet()) {
			final SubCategory[] subCats = webSubCategory
					.getSubCategories();
			for (int i = 0; i < subCats.length; i++) {
				removeUnSelectedSubCategory(builder, (WebSubCategoryWithDescriptor) subCats[i]);
			}
		}
	}

	/**
	 * Chooses which schema URIs to offer: an asset-type restriction wins when some selected type
	 * constrains categories, an empty restriction offers none, and no restriction (null) falls
	 * back to schemas every community of the selection can see. Each URI is loaded and converted
	 * into a web schema; URIs failing with FileNotFoundException or CollisionDetectedException are
	 * skipped. The result is sorted by schema name with the locale's collator and cached.
	 */
	public List<SchemaWrapper> getSchemas() {
		if (schemas == null) {
			Collection restrictedSchemas = getAssetTypeRestrictedSchemas();
			ClassificationSchemaManager schemaManager = ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance());
			// An empty restriction means the selected types share no schema, so the menu is empty
			// rather than falling back to communities.
			if (restrictedSchemas != null && restrictedSchemas.size() == 0) {
				schemas = Collections.emptyList();
				return schemas;
			}
			if (restrictedSchemas == null) {
				restrictedSchemas = getCommunityRestrictedSchemas();
			}

			schemas = new ArrayList<SchemaWrapper>();
			WebCategoryConverter converter = new WebCategoryConverter(
					new HashMap<String,ClassificationSchema>());
			Iterator iterator = restrictedSchemas.iterator();
			while (iterator.hasNext()) {
				String catURI = (String) iterator.next();
				try {
					ClassificationSchema_sdo cat = schemaManager
							.getSchemaSDO(catURI);
					ClassificationSchema schema = schemaManager.getSchema(cat);

					SchemaWrapper sw = new SchemaWrapper();
					sw.setInternalSchema(converter.getSchema(schema, cat.getURI(), null, true));
					schemas.add(sw);
				} catch (FileNotFoundException e) {

				} catch (CollisionDetectedException e) {

				}
			}

			Collections.sort(schemas, new Comparator<SchemaWrapper>() {

				Collator c;
				
				{
					c = Collator.getInstance(getLocale());
				}
				
				
				public int compare(SchemaWrapper o1, SchemaWrapper o2) {
					return c.compare(o1.getSchema().getName(),o2.getSchema().getName());
				}
			});
		}
		return schemas;
	}

	/**
	 * Intersects category schema URIs across the selected modifiable asset types. Types without a
	 * category grouping add no restriction, and a type whose grouping lists no schema makes the
	 * method return null at once, meaning no restriction. The first constraining type seeds the
	 * set and each later one keeps only URIs it also lists; for example types listing A,B and B,C
	 * leave B. The loop stops as soon as the set is empty.
	 */
	private Collection getAssetTypeRestrictedSchemas() {
		Map<String, String> categories = null;
		Collection assetTypes = getAssetTypesForSelectedAssets();
		boolean firstPass = true;
		Iterator typesIt = assetTypes.iterator();
		while (typesIt.hasNext() && (categories == null || categories.size() > 0)) {
			AssetType assetType = (AssetType) typesIt.next();
			List<String> categoryGroupings = null;
			CategoryGrouping categoryGrouping = getAssetTypeCategoryGrouping(assetType);
			boolean hasCategoryFilters = false;
			if (categoryGrouping != null) {
				categoryGroupings = categoryGrouping.getClassificationSchemaURIs();
				if (categoryGroupings.isEmpty()) {
					return null;
				} else {
					hasCategoryFilters = true;
				}
			}
			if (hasCategoryFilters) {
				if (firstPass) {
					categories = new HashMap<String,String>();
					Iterator<String> iterator = categoryGroupings.iterator();
					while(iterator.hasNext()){
						final String catURI = iterator.next();
						categories.put(catURI, catURI);
					}
					firstPass = false;
				} else {
					Iterator<String> iterator = categories.keySet().iterator();
					while(iterator.hasNext()){
						String catURI = iterator.next();
						if (!categoryGroupings.remove(catURI)) {
							iterator.remove();
						}
					}
				}
			}
		}
		return categories==null ? null: categories.values();
	}

	/**
	 * Takes the constraints from the type's first community relationship when that relationship
	 * overrides constraints, otherwise from the type itself, and returns the first
	 * CategoryGrouping in them, or null when there is none.
	 */
	private CategoryGrouping getAssetTypeCategoryGrouping(AssetType assetType) {
		List groupings = null;
		if (assetType.getCommunityRelationships().isEmpty()) {
			groupings = assetType.getAssetTypeConfiguration().getConstraints();
		} else {
			// use the first community relationship
			AssetTypeCommunityRelationship comrel = (AssetTypeCommunityRelationship)assetType.getCommunityRelationships().get(0);
			if (comrel.isOverrideConstraints()) {
				groupings = comrel.getAssetTypeConfiguration()
						.getConstraints();
			} else {
				groupings = assetType.getAssetTypeConfiguration()
						.getConstraints();
			}
		}
		Iterator iter = groupings.iterator();
		while(iter.hasNext()){
			final ConstraintGrouping g = (ConstraintGrouping) iter.next();
			if (g instanceof CategoryGrouping) {
				return (CategoryGrouping) g;
			}
		}
		return null;
	}

	/**
	 * Offers a schema whose shared id is 0 to everyone; any other schema only when every community
	 * of the selected modifiable assets is among the schema's communities. For example communities
	 * 1 and 2 against schema communities 1 and 3 leave the schema out. With no such community,
	 * nothing is offered.
	 */
	private Collection getCommunityRestrictedSchemas() {
		
		List schemasURIsToReturn = new ArrayList();

		Collection communities = getCommunitiesForSelectedAssets();
		if(communities.isEmpty())
			return Collections.EMPTY_LIST;
		
		ClassificationSchemaManager csm = ClassificationSchemaManager.getInstance(IRepositoryAccess.FACTORY.getInstance());
		List allSchemas = csm.getAllClassificationSchemas();

		Iterator schemasIt = allSchemas.iterator();
		while(schemasIt.hasNext()){
			ClassificationSchema_sdo schema_sdo = (ClassificationSchema_sdo) schemasIt.next();
			if (schema_sdo.getSharedId() == 0) {
				//special case where communities are not restricted
				schemasURIsToReturn.add(schema_sdo.getURI());
			} else {
				boolean allCommunitiesCanSeeSchema = true;
				Iterator communityIt = communities.iterator();
				while(allCommunitiesCanSeeSchema && communityIt.hasNext()){
				
					ResourceGroup community = (ResourceGroup) communityIt.next();
					List schemaCommunities = schema_sdo.getCommunities();
					boolean communityCanSeeSchema = false;
					Iterator schemaCommunityIt = schemaCommunities.iterator();
					while(!communityCanSeeSchema && schemaCommunityIt.hasNext()){
						ClassificationSchemaCommunity schemaCommunity = (ClassificationSchemaCommunity) schemaCommunityIt.next();
						if (schemaCommunity.getCommunityId() == community.getId())
							communityCanSeeSchema = true;
					}

					if (!communityCanSeeSchema) {
						allCommunitiesCanSeeSchema = false;
					}
				}
				if (allCommunitiesCanSeeSchema) {
					schemasURIsToReturn.add(schema_sdo.getURI());
				}
			}
		}
				
		return schemasURIsToReturn;
	}

	/**
	 * Distinct communities of the selected modifiable assets, keyed by id so several assets of one
	 * community count once.
	 */
	private Collection getCommunitiesForSelectedAssets() {
		Map communities = new HashMap();
		Iterator<IAsset> iterator = getSelectedModifiableAssets().iterator();
		while(iterator.hasNext()){
			ResourceGroup community = iterator.next().getGroup();
			communities.put(new Integer(community.getId()), community);
		}
		return communities.values();
	}

	/**
	 * Distinct asset types of the selected modifiable assets keyed by URI; assets without a type
	 * are left out.
	 */
	private Collection getAssetTypesForSelectedAssets() {
		Map assetTypes = new HashMap();
		List<IAsset> assets = getSelectedModifiableAssets();
		Iterator<IAsset> iterator = assets.iterator();
		while(iterator.hasNext()){
			AssetType type = iterator.next().getType();
			if(type!=null) {
				assetTypes.put(type.getURI(), type);
			}
		}
		return assetTypes.values();
	}
	

	/**
	 * Builds the attribute menu from the attributes declared by the selected modifiable assets'
	 * types, labeled by attribute name and sorted by the locale's collator; constraints whose
	 * attribute is not found are dropped. The placeholder is inserted at position 0 after sorting,
	 * and getPostedAttribute depends on these positions staying the same.
	 */
	public List getAttributes(){
		if(attributes==null){
			Collection<AttributeConstraint> restrictedAttrs = getAttributesForSelectedAssets();

			attributes = new ArrayList<SelectItem>(restrictedAttrs.size());
			for (AttributeConstraint attrConst:restrictedAttrs) {
				Attribute attr = getAttribute(attrConst.getAttributeName());
				if (attr != null) {
					attributes.add(new SelectItem(attrConst, attr.getName()));	
				}
			}
			Collections.sort(attributes, new Comparator<SelectItem>() {
				Collator c;
				{
					c = Collator.getInstance(getLocale());
				}				
				
				public int compare(SelectItem o1, SelectItem o2) {					
					return c.compare(o1.getLabel(),o2.getLabel());
				}
			});
			attributes.add(0, new SelectItem(DUMMY_ATTRIBUTE_CONSTRAINT, EMPTY_STRING));
		}

		return attributes;
	}

	/**
	 * Union of attribute constraints over every attribute grouping of each selected type, keyed by
	 * attribute name; the first constraint met for a name is kept. It reads the type's own
	 * configuration and not a community override.
	 */
	private Collection<AttributeConstraint> getAttributesForSelectedAssets() {
		Map<String, AttributeConstraint> attrs = new HashMap<String, AttributeConstraint>();
		Iterator<IAsset> it = getSelectedModifiableAssets().iterator();
		while(it.hasNext()){
			IAsset asset = it.next();
			AssetType type = asset.getType();
			if(type==null){
				continue;
			}

			List<ConstraintGrouping> typeAttrs = type.getAssetTypeConfiguration().getConstraints();
			for (ConstraintGrouping cg:typeAttrs) {
				if (cg instanceof AttributeGrouping) {
					for (AttributeConstraint ac:((AttributeGrouping)cg).getConstraints()) {
						if(!attrs.containsKey(ac.getAttributeName())){
							attrs.put(ac.getAttributeName(), ac);
						}
					}
				}
			}
		}
		return attrs.values();
	}

	/**
	 * Copies the value the user entered into the matching custom attribute of each selected asset
	 * the user may update, and saves through updateAsset. Assets whose manifest has no entry under
	 * the key are skipped and not counted; the count covers only saves that returned an asset.
	 */
	public String doSetSelectedAssetsAttribute() {
		HttpSession session = startLongRunning();
		try {
			ManifestBuilder.CustomAttributeUpdate attribute = getAttributeToRender();
			AssetManager assetManager_instance = AssetManager.getInstance();
			
			// custom attribute updates are keyed by server context path plus attribute URI
			String uri = getServerContextPath()+attribute.getURIString();
			int counter = 0;
			Iterator assetsIt = getAssets().iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				// isEditable is asked of the template for the current user, not of each asset, so
				// it gives the same answer for every asset in the loop.
				if (asset.isSelected() && assetManager_instance.canUpdate(getRAMUser(),asset)
						&& attribute.isEditable(getRAMUser().getUid())) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.initializeCustomAttributes(false,
							Collections.EMPTY_LIST, false);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset, null));

					Map<String, CustomAttributeUpdate> m = builder.getCustomAttributeUpdates();
					if (m.containsKey(uri)) {
						ManifestBuilder.CustomAttributeUpdate updateAttr = m.get(uri);
						// Restricted attributes get the chosen restricted values, kept unchanged
						// when none were chosen; unrestricted single-value attributes get the
						// single value, and multi-value ones have their list cleared and refilled
						// with the entered values.
						if (attribute.isRestrictedValues()) {
							if (attribute.getRestrictedAttributeValues() != null) {
								updateAttr.setRestrictedAttributeValues(attribute
										.getRestrictedAttributeValues());
							}
						} else {
							AttributeUnrestricted attrUnrest = (AttributeUnrestricted)getAttribute(attribute.getURIString());
							if (attrUnrest.isSingleSetting()) {
								updateAttr.setUnrestrictedAttributeValue(attribute.getUnrestrictedAttributeValue());								
							} else {
								List<String> values = updateAttr.getUnrestrictedAttributeValues();
								values.clear();
								values.addAll(attribute.getUnrestrictedAttributeValues());
							}
						}
						if (updateAsset(asset, builder,isAttributeReviewOverride()) != null) {
							counter++;
						}
					}
				}
			}
			reset();
			getFacesContext().addMessage(null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
									WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
									new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
	
	/**
	 * Only during an Ajax request does a missing attribute choice disable the button; a full
	 * request always leaves it enabled.
	 */
	public boolean isAttributesOkButtonDisabled() {
		if (isAjaxRequest()) {
			AttributeConstraint ac = getSelectedAttribute();
			if (ac == null) {
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}
	
	private boolean attributeReviewOverride=false;
	
	public boolean isAttributeReviewOverride() {
		return attributeReviewOverride;
	}

	public void setAttributeReviewOverride(boolean attributeReviewOverride) {
		this.attributeReviewOverride = attributeReviewOverride;
	}

	public AttributeConstraint getSelectedAttribute() {
		return selectedAttribute;
	}

	public void setSelectedAttribute(AttributeConstraint attrConstraint){
		this.selectedAttribute=attrConstraint;
	}

	/**
	 * @return the URI of the attribute chosen in the posted attribute menu, whose value is the place
	 *         of the choice among {@link #getAttributes()} (as the ram.selectItems converter writes
	 *         it), or null if none is posted
	 */
	private String getPostedAttribute() {
		// Integer.parseInt throws NumberFormatException on a non-numeric value, and get throws for
		// a position outside the menu.
		String index = getRequestParam().get(REQUEST_PARM_ATTRIBUTES);
		return index == null ? null
				: ((AttributeConstraint) ((SelectItem) getAttributes().get(Integer.parseInt(index))).getValue()).getAttributeName();
	}

	/**
	 * Resolves the attribute URI from the bound choice or else from the posted menu position. For
	 * a real attribute it builds an empty manifest whose custom attributes are initialized with
	 * just that URI, and keeps the resulting entry as the editable template. Nothing is built for
	 * the placeholder or when no choice exists, and a built template is cached for the bean's
	 * life.
	 */
	public ManifestBuilder.CustomAttributeUpdate getAttributeToRender(){
		if(attrToRender==null){
			String uri = null;

			if (getSelectedAttribute() != null) {
				uri = getSelectedAttribute().getAttributeName();

			} else {

				uri = getPostedAttribute();

			}

			if(uri!=null && !DUMMY_ATTRIBUTE.equals(uri)){
				Asset manifest = ManifestBuilder.createEmptyManifest();
				// the resource set has no factory for the URI: the resource is made and added here
				Resource mres = new XMIResourceImpl(URI.createURI("ram:/manifest.rmd")); //$NON-NLS-1$
				// The manifest resource is added to the shared resource set before the builder
				// works on it.
				IRepositoryAccess.FACTORY.getInstance().getResourceSet().getResources().add(mres);
			      mres.getContents().add(manifest); 
			     
				ManifestBuilder builder = new ManifestBuilder(manifest, null, null);
				// The singleton list makes the builder initialize only the chosen attribute, so
				// the map holds one entry, keyed by that URI.
				builder.initializeCustomAttributes(false, Collections.singletonList(uri), false);

				Map m = builder.getCustomAttributes();
				attrToRender = (CustomAttributeUpdate) m.get(uri);
				// the attribute is read: the throwaway manifest leaves the shared resource set
				IRepositoryAccess.FACTORY.getInstance().getResourceSet().getResources().remove(mres);
			}
		}
		return attrToRender;
	}
	
	public void setAttributeToRender(ManifestBuilder.CustomAttributeUpdate attr) {
		attrToRender = attr;
	}
	
	/**
	 * Returns the attribute type name that selects the input widget, defaulting to text when
	 * nothing or only the placeholder is chosen or the attribute is unknown. Unlike
	 * getAttributeToRender it reads the posted position only when that parameter is present in the
	 * request.
	 */
	public String getAttributeToRenderType() {
		String type = AttributeConstants.TEXT;
		Attribute attr = null;

		if (getSelectedAttribute() != null) {
			attr = getAttribute(getSelectedAttribute().getAttributeName());
		} else {
			if (getRequestParam().containsKey(REQUEST_PARM_ATTRIBUTES)) {
				String uri = getPostedAttribute();
				if(!DUMMY_ATTRIBUTE.equals(uri))
					attr = getAttribute(uri);			
			}
		}

		if (attr != null) {
			type = attr.getAttributeType().toString();
		}

		return type;
	}
	
	/**
	 * Null results from AttributeNotFoundException are cached as well, so later calls with the
	 * same URI return null without asking AssetTypeManager again.
	 */
	private Attribute getAttribute(String attrURI) {
		if (repAttrs == null) {
			repAttrs = new HashMap<String, Attribute>();
		}
		if (repAttrs.containsKey(attrURI)) {
			return (Attribute) repAttrs.get(attrURI);
		} else {
			Attribute attr = null;
			try {
				attr = AssetTypeManager.getInstance().getAttribute(attrURI);
			} catch (AttributeNotFoundException e) {	
			}
			repAttrs.put(attrURI, attr);
			return attr;
		}
	}

	/**
	 * Selected assets the user may not update, checked live through AssetManager and cached for
	 * the bean's life.
	 */
	public List getNoPermissionAssetsForModify() {
		if (excludedPermissionsAssets == null) {
			excludedPermissionsAssets = new ArrayList();

			AssetManager assetManager = AssetManager.getInstance();
			Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
			while(assetsIt.hasNext()){
				IAsset asset = assetsIt.next();
				if (!assetManager.canUpdate(getRAMUser(), asset)) {
					excludedPermissionsAssets.add(asset);
				}
			}
		}
		return excludedPermissionsAssets;
	}
	
	/**
	 * Not cached: each call checks the permission right of every selected asset again.
	 */
	public List getNoPermissionAssetsForPermissions(){
		List excludedAssets = new ArrayList();

		AssetManager assetManager = AssetManager.getInstance();
		Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
		while(assetsIt.hasNext()){
			IAsset asset = assetsIt.next();
			if (!assetManager.canChangePermissions(getRAMUser(), asset)) {
				excludedAssets.add(asset);
			}
		}
		return excludedAssets;
	}
	
	/**
	 * Not cached: each call checks the delete right of every selected asset again.
	 */
	public List getNoPermissionAssetsForDelete(){
		List excludedAssets = new ArrayList();

		AssetManager assetManager = AssetManager.getInstance();
		Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
		while(assetsIt.hasNext()){
			IAsset asset = assetsIt.next();
			if (!assetManager.canDelete(getRAMUser(), asset)) {
				excludedAssets.add(asset);
			}
		}
		return excludedAssets;
	}

	/**
	 * Selected assets on which the user lacks the admin entitlement, that is, the assets
	 * updateAsset would store as drafts even when override is requested.
	 */
	public List getNoPermissionAssetsForReviewOverride() {
		if (excludedReviewOverrideAssets == null) {
			excludedReviewOverrideAssets = new ArrayList();

			Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
			while(assetsIt.hasNext()){
				IAsset asset = assetsIt.next();
				if (!getRAMUser().isEntitled(asset, Entitlement.ADMIN_LITERAL)) {
					excludedReviewOverrideAssets.add(asset);
				}
			}
		}
		return excludedReviewOverrideAssets;
	}

	private List cannotSubmitForApprovalAssets;
	
	/**
	 * Fetches each selected asset with its lifecycle data; an asset is listed when the user may
	 * not update it or it already reports a lifecycle. doSubmitForApproval skips assets by the
	 * same test. The list is cached.
	 */
	public List getAssetsCannotSubmit() {
		if (cannotSubmitForApprovalAssets == null) {
			cannotSubmitForApprovalAssets = new ArrayList();

			AssetPropOptions loadOptions = AssetPropOptions.MINIMUM.setLifecycle(true);
			User userWrapper = RestUtils.getUser(getRAMUser(), RestUtils.getServerBaseURL());
			
			AssetManager assetManager = AssetManager.getInstance();
			Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
			while(assetsIt.hasNext()){
				IAsset asset = assetsIt.next();
				com.ibm.ram.internal.jaxb.Asset assetWrapper = RestUtils.getAsset(asset, userWrapper, loadOptions,
						RestUtils.getServerBaseURL());
				// Any lifecycle value counts as being in a lifecycle.
				boolean inLifecycle = assetWrapper.getLifecycle()==null?false:true;
				if (!assetManager.canUpdate(getRAMUser(), asset) || inLifecycle) {
					cannotSubmitForApprovalAssets.add(asset);
				}
			}
		}
		return cannotSubmitForApprovalAssets;
	}
	
	/**
	 * Shows the exclusion panel when any selected asset is blocked either by the chosen type or by
	 * a missing update right.
	 */
	public boolean isRenderExcludedAssetsByAssetType() {
		if (getExcludedAssetsForAssetType().isEmpty() && getNoPermissionAssetsForModify().isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same test for the attribute pane, using the attribute exclusion list.
	 */
	public boolean isRenderExcludedAssetsByAttribute() {
		if (getExcludedAssetsForAttribute().isEmpty() && getNoPermissionAssetsForModify().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Selected assets whose community cannot see the chosen type. The blocked communities come
	 * from the modifiable assets only, but every selected asset is matched against them by group
	 * id.
	 */
	public List getExcludedAssetsForAssetType() {
		List excludedAssets = new ArrayList();

		List communities = getExcludedCommunities(getCommunitiesForSelectedAssets(), getSelectedAssetType());
		
		Iterator<AssetSelectTableEntry> assetsIt = getSelectedAssets().iterator();
		for(;assetsIt.hasNext();){
			IAsset asset = assetsIt.next();
			
			Iterator comIt = communities.iterator();
			for(;comIt.hasNext();){
				ResourceGroup community = (ResourceGroup) comIt.next();
				if (asset.getGroup().getId()==community.getId()) {
					excludedAssets.add(asset);
					break;
				}
			}
		}
	
		return excludedAssets;
	}
	
	/**
	 * Public types (neither private nor restricted) and a missing type exclude no community; for a
	 * private or restricted type a community is excluded unless the type has a community
	 * relationship with the same id.
	 */
	private List getExcludedCommunities(Collection communities, AssetType type) {
		List returnComm = new ArrayList();
		
		if (type == null) {
			return returnComm;
		}
		if (type.isPrivate() || type.isRestricted()) {
			Iterator communityIt = communities.iterator();
			while (communityIt.hasNext()) {
				ResourceGroup community = (ResourceGroup) communityIt
						.next();

				List typeCommunities = type.getCommunityRelationships();
				boolean communityCanSeeType = false;
				Iterator typeCommunityIt = typeCommunities.iterator();
				while (!communityCanSeeType && typeCommunityIt.hasNext()) {
					AssetTypeCommunityRelationship comRel = (AssetTypeCommunityRelationship) typeCommunityIt
							.next();
					if (comRel.getCommunityId() == community.getId()) {
						communityCanSeeType = true;
					}
				}
				if(!communityCanSeeType){
					returnComm.add(community);
				}
			}

			return returnComm;
		} else {
			return returnComm;
		}
	}
	
	/**
	 * A selected asset is excluded when no attribute grouping of its type declares the chosen
	 * attribute, or when the attribute template is not editable by the user; an asset without a
	 * type is always excluded. With no choice or the placeholder, nothing is excluded.
	 */
	public List getExcludedAssetsForAttribute() {
		List excludedAssets = new ArrayList();

		AttributeConstraint attr = getSelectedAttribute();
		if(attr!=null && !DUMMY_ATTRIBUTE.equals(attr.getAttributeName())){
			Iterator it = getAssets().iterator();
			while(it.hasNext()){
				AssetSelectTableEntry asset = (AssetSelectTableEntry) it.next();
				if (asset.isSelected()) {
					boolean hasAttr = false;
					AssetType type = asset.getType();
					if (type != null) {
						List typeAttrs = type.getAssetTypeConfiguration().getConstraints();
						Iterator assetTypeItr = typeAttrs.iterator();
						while(assetTypeItr.hasNext()){
							ConstraintGrouping cg = (ConstraintGrouping) assetTypeItr.next();
							if (cg instanceof AttributeGrouping) {
								Iterator iterator = ((AttributeGrouping) cg)
										.getConstraints().iterator();
								while(iterator.hasNext()){
									AttributeConstraint ac = (AttributeConstraint)iterator.next();
									if (attr.getAttributeName().equals(
											ac.getAttributeName())) {
										if (getAttributeToRender().isEditable(getRAMUser().getUid())) {
											hasAttr = true;
											break;
										}
									}
								}
							}
							// Stops scanning further groupings once the attribute has been found
							// and accepted.
							if (hasAttr) {
								break;
							}
						}
					}
					if (!hasAttr) {
						excludedAssets.add(asset);
					}
				}
			}
		}
		return excludedAssets;
	}
	
	private boolean communityReviewOverride=false;
	
	public boolean isCommunityReviewOverride() {
		return communityReviewOverride;
	}

	public void setCommunityReviewOverride(boolean communityReviewOverride) {
		this.communityReviewOverride = communityReviewOverride;
	}
	
	public ResourceGroup getSelectedCommunity() {
		return selectedCommunity;
	}

	public void setSelectedCommunity(ResourceGroup community) {
		this.selectedCommunity = community;
	}
	
	/**
	 * Communities the user may submit assets to, as SelectItems sorted by name with the locale's
	 * collator.
	 */
	public List getCommunities() {
		if (communities == null) {
			communities = new ArrayList();
			ResourceGroup[] submitGroups = AssetManager.getInstance()
					.getSubmitGroups(getRAMUser());
			for (int i = 0; i < submitGroups.length; i++) {
				communities.add(new SelectItem(submitGroups[i],submitGroups[i].getName()));
			}
			Collections.sort(communities, new Comparator() {
				Collator c;
				{
					c = Collator.getInstance(getLocale());
				}

				
				public int compare(Object o1, Object o2) {
					SelectItem e1 = ((SelectItem)o1);
					SelectItem e2 = ((SelectItem)o2);
					return c.compare(e1.getLabel(), e2.getLabel());
				}
			});
		}
		return communities;
	}
	
	/**
	 * Moves each selected asset the user may update that is not already in the chosen community.
	 * With override requested the user must hold admin rights on the target community; otherwise
	 * an error naming it is shown and no asset changes. That check runs before the long-running
	 * mark is set.
	 */
	public String doSetSelectedCommunity() {
		if (getSelectedCommunity() == null) {
			return null;
		}

		if(isCommunityReviewOverride() && !getRAMUser().isEntitled(getSelectedCommunity(), Entitlement.ADMIN_LITERAL)){
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(
							WebMessages.getString("message_bulk_override_permission_error"), //$NON-NLS-1$
							getSelectedCommunity().getName()), null));
			return null;
		}

		HttpSession session = startLongRunning();
		try {
			int groupId = getSelectedCommunity().getId();
			AssetManager assetManager_instance = AssetManager.getInstance();
			int counter = 0;
			Iterator assetsIt = getAssets().iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if (asset.isSelected() && assetManager_instance.canUpdate(getRAMUser(),asset)
						&& asset.getGroup().getId() != groupId) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset,
							null));
					builder.setCommunity(DataUtilities.copy(getSelectedCommunity()));
					if (updateAsset(asset, builder,isCommunityReviewOverride()) != null) {
						counter++;
					}
				}
			}

			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * Without a chosen type it only resets. Otherwise each selected asset the user may update
	 * whose type differs from the chosen one, or which has no type, gets the new type URI and is
	 * saved through updateAsset.
	 */
	public String doSetSelectedAssetsAssetType() {
		if (getSelectedAssetType() == null) {
			reset();
			return null;
		}

		HttpSession session = startLongRunning();
		try {
			String typeURI = getSelectedAssetType().getURI();
			AssetManager assetManager_instance = AssetManager.getInstance();
			int counter = 0;
			Iterator assetsIt = getAssets().iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				boolean update = asset.isSelected()
				&& assetManager_instance.canUpdate(getRAMUser(),asset);
				// The conjunction keeps update false when the earlier checks failed; an asset
				// without a type always qualifies.
				update &= (asset.getType()==null || !asset.getType().getURI().equals(typeURI));

				if (update) {
					ManifestBuilder builder = asset.getManifestBuilder(0);
					builder.setValidationManager(new RepositoryValidationManager(getRAMUser(), asset,
							null));
					builder.setAssetTypeLocalized(typeURI);
					if (updateAsset(asset, builder,isAssetTypeReviewOverride()) != null) {
						counter++;
					}
				}
			}

			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
	
	private boolean assetTypeReviewOverride=false;
	
	public boolean isAssetTypeReviewOverride() {
		return assetTypeReviewOverride;
	}

	public void setAssetTypeReviewOverride(boolean assetTypeReviewOverride) {
		this.assetTypeReviewOverride = assetTypeReviewOverride;
	}
	
	public AssetType getSelectedAssetType() {
		return selectedAssetType;
	}

	public void setSelectedAssetType(AssetType assetType) {
		this.selectedAssetType = assetType;
	}

	/**
	 * Offers the types some community of the selection can see, minus those the user may not
	 * create in some community, as SelectItems sorted by name.
	 */
	public List getAssetTypes() {
		if (assetTypes == null) {
			List restrictedTypes = getCommunityRestrictedAssetTypes(); 
			restrictedTypes = getUserRestrictedTypes(restrictedTypes);

			assetTypes = new ArrayList(restrictedTypes.size());
			Iterator typesIt = restrictedTypes.iterator();
			while(typesIt.hasNext()){
				AssetType type = (AssetType) typesIt.next();
				assetTypes.add(new SelectItem(type,type.getName()));
			}
			
			Collections.sort(assetTypes, new Comparator() {
				Collator c;
				{
					c = Collator.getInstance(getLocale());
				}
				
				
				public int compare(Object o1, Object o2) {
					SelectItem e1 = ((SelectItem)o1);
					SelectItem e2 = ((SelectItem)o2);
					return c.compare(e1.getLabel(), e2.getLabel());
				}
			});


		}
		return assetTypes;
	}

	/**
	 * Keeps a type that is neither private nor restricted, or one that any single community of the
	 * modifiable selection has a relationship with; getCommunityRestrictedSchemas, by contrast,
	 * needs every community. No community means no type at all.
	 */
	private List getCommunityRestrictedAssetTypes() {
		Collection communities = getCommunitiesForSelectedAssets();
		if(communities.isEmpty()){
			return Collections.EMPTY_LIST;//there is no permission for any asset so don't return any types
		}

		AssetTypeManager atm = AssetTypeManager.getInstance();
		List allTypes = atm.getAssetTypes();
		List typesToReturn = new ArrayList();

		Iterator typesIt = allTypes.iterator();
		while(typesIt.hasNext()){
			AssetType type = (AssetType) typesIt.next();
			if(!type.isPrivate() && !type.isRestricted()){
				typesToReturn.add(type);
				continue;
			}

			boolean anyCommunityCanSeeType = false;
			Iterator communityIt = communities.iterator();
			while(!anyCommunityCanSeeType && communityIt.hasNext()) {
				ResourceGroup community = (ResourceGroup) communityIt.next();
							
				List typeCommunities = type.getCommunityRelationships();
				boolean communityCanSeeType = false;
				Iterator typeCommunityIt = typeCommunities.iterator();
				while(!communityCanSeeType && typeCommunityIt.hasNext()){
					AssetTypeCommunityRelationship comRel = (AssetTypeCommunityRelationship)typeCommunityIt.next();
					if(comRel.getCommunityId() == community.getId()){
						communityCanSeeType = true;
					}
				}
				if(communityCanSeeType){
					anyCommunityCanSeeType = true;
				}
			}
			
			if(anyCommunityCanSeeType){
				typesToReturn.add(type);
			}
		}
		return typesToReturn;
	}
	
	/**
	 * For each community in which the user has a non-empty list of creatable types, marks every
	 * candidate whose URI is missing from that list; a null or empty list marks nothing. For
	 * example candidates T1 and T2 with community lists T1 and T1,T2 leave only T1. The
	 * candidates' order is kept.
	 */
	private List getUserRestrictedTypes(List restrictedTypes) {
		Collection communities = getCommunitiesForSelectedAssets();
		Map typesToRemove = new HashMap();
		Iterator communityIt = communities.iterator();
		while(communityIt.hasNext()) {
			ResourceGroup community = (ResourceGroup) communityIt.next();
			
			String[] typesForThisUser = ((IInternalUser) getRAMUser()).getValidTypesForCreate(community);
			if (typesForThisUser != null && typesForThisUser.length > 0) {
				Iterator restrictedTypesIt = restrictedTypes.iterator();
				while(restrictedTypesIt.hasNext()){
					AssetType type = (AssetType) restrictedTypesIt.next();
					if(typesToRemove.containsKey(type.getURI())){
						continue;
					}
				
					boolean userCanSeeType = false;
				
					// Linear search that stops at the first matching URI.
					for(int userTypesI=0;!userCanSeeType && userTypesI<typesForThisUser.length;){
						if(type.getURI().equals(typesForThisUser[userTypesI])){
							userCanSeeType = true;
						}
						userTypesI++;
					}
				
					if(!userCanSeeType){
						typesToRemove.put(type.getURI(), type);
					}
				}
					
			}
		}
		List typesToReturn = new ArrayList(restrictedTypes.size()-typesToRemove.size());
		Iterator restrictTypesIt = restrictedTypes.iterator();
		while(restrictTypesIt.hasNext()){
			AssetType type = (AssetType) restrictTypesIt.next();
			if(!typesToRemove.containsKey(type.getURI())){
				typesToReturn.add(type);
			}
		}
		
		return typesToReturn;
	}
	

	/**
	 * Takes the selected assets out of the task's set without touching the repository: each row is
	 * deselected in both lists and its db id dropped from the task. The loop walks by position and
	 * assumes the display list holds one copy per entry in the same order. A deadlock or a missing
	 * asset ends the action with a message exception.
	 */
	public String doRemoveSelectedAssets() {
		HttpSession session = startLongRunning();
		try {
			remove=true;
			for(int i=0;i<getAssets().size();i++) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) getAssets().get(i);

				if (asset.isSelected()) {
					// Keep the UI entries in sync with the asset entries.
					uiAssets.get(i).setSelected(false);
					asset.setSelected(false);
					try {
						int dbId = getDbIdOfAsset(asset);
						// same lock as in getAssets()
						synchronized(getTask().getAssets()){
							getTask().removeAsset(dbId);
						}
					} catch (DeadlockException e) {
						throw new RAMmessageException(e.getLocalizedMessage());
					} catch (AssetNotFoundException e) {
						throw new RAMmessageException(e.getLocalizedMessage());
					}
				} 
			}
			reset();
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * For each selected asset the user may update that has no lifecycle, asks ReviewManager to
	 * submit it, runs the initial review state and swaps the task entry for the returned asset. A
	 * refused submission, a missing asset or a lock ends the whole action with a message
	 * exception; nothing here undoes assets already processed, and reset() is then not reached.
	 */
	public String doSubmitForApproval() {
		// User and load options are prepared once, before the long-running mark, and reused for
		// every asset in the loop.
		AssetManager assetManager = AssetManager.getInstance();
		AssetPropOptions loadOptions = AssetPropOptions.MINIMUM.setLifecycle(true);
		User userWrapper = RestUtils.getUser(getRAMUser(), RestUtils.getServerBaseURL());
		
		HttpSession session = startLongRunning();
		try {
			int counter = 0;
			Iterator assetsIt = getAssets().iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				IAsset innerAsset = asset;
				if (asset.isSelected()) {
					com.ibm.ram.internal.jaxb.Asset assetWrapper = RestUtils.getAsset(asset, userWrapper, loadOptions,
							RestUtils.getServerBaseURL());
					
					boolean inLifecycle = assetWrapper.getLifecycle()==null?false:true;
					if (assetManager.canUpdate(getRAMUser(), innerAsset) && !inLifecycle) { 
						try {
							int dbId = getDbIdOfAsset(innerAsset);
							
							if (ReviewManager.reviewSubmitForApproval(getRAMUser(), innerAsset)) {
								IAsset returnAsset = ReviewManager.getInstance().processInitialState(innerAsset, getRAMUser());
								
								// Replace the task's entry for the old db id with the updated asset.
								synchronized(getTask().getAssets()){
									getTask().replaceAsset(getRAMUser(), dbId, returnAsset);
									counter++;
								}
							} else {
								throw new RAMmessageException(WebMessages.getString("errorMessage_uanble_submit")); //$NON-NLS-1$
							}
						} catch (AssetNotFoundException e) {
								throw new RAMmessageException(e.getLocalizedMessage());
						}
						catch (AssetLockedException e) {
							throw new RAMmessageException(e.getLocalizedMessage(),e);
						} 
					}
				}
			}
			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_assets_submited"), //$NON-NLS-1$
							new Integer(counter)), null));

			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}
	
	// ownership
	public static class BulkOwnerTableEntry  {

		private IUserInformation user;
		private int count;
		private int total;
		
		private Boolean isAdd;
		private boolean isSelected;

		public BulkOwnerTableEntry(IUserInformation userInformation, int numberOfSelectedAssets) {
			this.user = userInformation;
			this.count = 0;
			this.total = numberOfSelectedAssets;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean select) {
			this.isSelected = select;
		}
		
		public void incrementCount() {
			this.count++;
		}
		
		public IUserInformation getUser() {
			return user;
		}
		
		/**
		 * An owner staged for adding is shown as owning every asset: count is overwritten with
		 * total, so 2 of 5 becomes 5 of 5 and stays so afterwards.
		 */
		public String getCountString(){
			if (Boolean.TRUE.equals(isAdd))
				this.count = this.total;
			return MessageFormat.format(
					WebMessages.getString("text_x_of_y_selected_assets"), //$NON-NLS-1$
					new Object[] { String.valueOf(count), String.valueOf(total) });
		}

		public Boolean isAdd() {
			return isAdd;
		}

		public void setAdd(Boolean isAdd) {
			this.isAdd = isAdd;
		}

	}

	// permissions
	private Map getUsersUserGroupsForSelectedAssets() {
		List<AssetSelectTableEntry> assets = getSelectedAssets();
		if (assets.isEmpty()){
			return null;
		}
		
		String serverPath = IRepositoryAccess.FACTORY
				.getInstance().getServer();
		Map entriesMap = new HashMap();
		Iterator<AssetSelectTableEntry> iterator = assets.iterator();

		while(iterator.hasNext()){
			IAsset asset = iterator.next();
			Asset_sdo assetsdo = ((IInternalAsset) asset).getAssetSDO();
			List userrels = assetsdo.getUserRelationships();
			List usergrouprels = assetsdo.getUserGroupRelationships();
			
			for (int i = 0; i<userrels.size(); ++i) {
				UserRelationship urel = (UserRelationship) userrels.get(i);
				// Only relationship kinds 4, 5 and 6 become rows; any other kind is skipped.
				switch (urel.getKind()) {
				case 4:
				case 5:
				case 6:
					BulkUserPermissionTableEntry entry;
					if ((entry = (BulkUserPermissionTableEntry)entriesMap
							.get(urel.getUser().getUserid())) == null) {
						entry = new BulkUserPermissionTableEntry(
								SecurityManager.getManager().getUserInfo(urel.getUser()),
								urel.getRelationship(), serverPath, null, assets.size());
						entriesMap.put(urel.getUser().getUserid(), entry);
					}
					entry.incrementCount();
				}
			}
			for (int i = 0; i<usergrouprels.size(); ++i) 	{
				UserGroupRelationship ugrel = (UserGroupRelationship) usergrouprels.get(i);
				switch (ugrel.getKind()) {
				case 4:
				case 5:
				case 6:
					BulkUsergroupPermissionTableEntry entry;
					if ((entry = (BulkUsergroupPermissionTableEntry)entriesMap
									.get(String.valueOf(ugrel.getUserGroupId()))) == null) {
						entry = new BulkUsergroupPermissionTableEntry(
										SecurityManager.getManager().getUserGroupInfo(ugrel.getUsergroup()),
										ugrel.getRelationship(), serverPath, null, assets.size());
						entriesMap.put(String.valueOf(ugrel.getUserGroupId()), entry);
					}
					entry.incrementCount();
				}
			}
		}

		return entriesMap;
	}
		
	
	/**
	 * Permission row for a user, with count, total and isAdd meaning the same as on owner rows;
	 * the permission text is shown only when the row is staged for adding.
	 */
	public static class BulkUserPermissionTableEntry extends UserPermissionTableEntry {
		private Boolean isAdd;
		private int count;
		private int total;
		private boolean isSelected;

		public BulkUserPermissionTableEntry(IUserInformation uinfo,
				AssetRelationshipKind kind, String serverPath, Boolean isAdd, int total) {
			super(uinfo, kind, serverPath);
			this.isAdd = isAdd;
			this.total = total;
			this.count = 0;
		}
		
		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean select) {
			this.isSelected = select;
		}
		
		public void incrementCount() {
			this.count++;
		}
		
		public String getCountString(){
			if (Boolean.TRUE.equals(isAdd))
				this.count = this.total;

			return MessageFormat.format(
					WebMessages.getString("text_x_of_y_selected_assets"), //$NON-NLS-1$
					new Object[] { String.valueOf(count), String.valueOf(total) });
		}

		
		public String getPermission() {
			if (Boolean.TRUE.equals(isAdd))
				return super.getPermission();
			else
				return ""; //$NON-NLS-1$
		}
		
		
		public Boolean isAdd() {
			return isAdd;
		}

		public void setAdd(Boolean isAdd) {
			this.isAdd = isAdd;
		}
	}

	/**
	 * Permission row for a user group, with the same count, total and isAdd rules as the user
	 * rows.
	 */
	public static class BulkUsergroupPermissionTableEntry extends UsergroupPermissionTableEntry {
		private Boolean isAdd;
		private int count;
		private int total;
		private boolean isSelected;

		public BulkUsergroupPermissionTableEntry(IUserGroupInformation ugi,
				AssetRelationshipKind kind, String serverPath, Boolean isAdd, int total) {
			super(ugi, kind, serverPath);
			this.isAdd = isAdd;
			this.total = total;
			this.count = 0;
		}
		
		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean select) {
			this.isSelected = select;
		}
		
		protected void incrementCount() {
			this.count++;
		}
		
		public String getCountString(){
			if (Boolean.TRUE.equals(isAdd))
				this.count = this.total;

			return MessageFormat.format(
					WebMessages.getString("text_x_of_y_selected_assets"), //$NON-NLS-1$
					new Object[] { String.valueOf(count), String.valueOf(total) });
		}
		
		public String getPermission() {
			if (Boolean.TRUE.equals(isAdd))
				return super.getPermission();
			else
				return ""; //$NON-NLS-1$
		}
		
		
		public Boolean isAdd() {
			return isAdd;
		}

		public void setAdd(Boolean isAdd) {
			this.isAdd = isAdd;
		}
	}

	/**
	 * Session key of the SessionMapWrapper holding staged owner changes; reset() removes it.
	 */
	private final String SESSION_OWNERSHIP_CHANGES = "ownership_changes"; //$NON-NLS-1$
	private static final String SEARCH_USER_GROUP_PANE = "searchUserGroup"; //$NON-NLS-1$

	private static final String OPEN_TO_PANE_PREFIX = "openTo"; //$NON-NLS-1$

	private static final String UPDATE_USER_PERMISSIONS_PANE = "updateUserPermissions"; //$NON-NLS-1$

	private static final String UPDATE_OWNERSHIP_PANE = "updateOwners"; //$NON-NLS-1$

	private static final String CLOSE_PANE = "close"; //$NON-NLS-1$

	/**
	 * The next three keys name hidden fields of the user dialog form, read through getRAMContext:
	 * the pane to show, whether users or groups are edited, and the id of the user or group being
	 * edited.
	 */
	private static final String PANE = "userForm:hiddenPane"; //$NON-NLS-1$
	private static final String EDIT_AS_USER = "userForm:hiddenEditAsUser"; //$NON-NLS-1$
	private static final String EDIT_ID = "userForm:hiddenEditID"; //$NON-NLS-1$
	/**
	 * Cached permission rows without those staged for removal; null forces a rebuild from the
	 * session map.
	 */
	private Permissions.PermissionTableEntry[] permissionChanges;
	/**
	 * Cached owner rows without those staged for removal; null forces a rebuild.
	 */
	private BulkOwnerTableEntry[] ownershipChanges;
	/**
	 * Null means the edit mode is read from the hidden form field.
	 */
	private Boolean editAsUser;

	private String nextPane;

	/**
	 * Makes doProcessNext run only once, on the first getPane call in render phase.
	 */
	private boolean switchedToRender;
	
	private String pane;
	
	private String editID;
	
	/**
	 * Null when no ownership wrapper is in the session.
	 */
	private Map getSessionOwnershipMap(){
		SessionMapWrapper w=(SessionMapWrapper) getSessionScope().get(SESSION_OWNERSHIP_CHANGES);
		if(w!=null){
			return w.getEntries();
		}else{
			return null;
		}
	}
	
	/**
	 * Expects the wrapper to be in the session already, as getOwnershipChanges stores it there,
	 * and puts the same wrapper back with the new map.
	 */
	private void updateSessionOwnershipMap(Map map){
		SessionMapWrapper w = (SessionMapWrapper) getSessionScope().get(SESSION_OWNERSHIP_CHANGES);
		w.setEntries(map);
		
		getSessionScope().put(SESSION_OWNERSHIP_CHANGES, w);
	}
	
	private int getSessionOwnershipSelectedAssetCount(){
		SessionMapWrapper w = (SessionMapWrapper) getSessionScope().get(SESSION_OWNERSHIP_CHANGES);
		return w.getSelectedAssets();
	}
	

	/**
	 * Rebuilds the owner map from the assets when none is staged or, unless the request is an Ajax
	 * call from another component, when the selection size differs from the stored one; otherwise
	 * the staged map is reused. Rows staged for removal are hidden and the rest are sorted by user
	 * name. For example an Ajax request from another component keeps the staged map even after the
	 * selection changed.
	 */
	public BulkOwnerTableEntry[] getOwnershipChanges() {
		if (ownershipChanges == null) {
			SessionMapWrapper w=(SessionMapWrapper) getSessionScope().get(SESSION_OWNERSHIP_CHANGES);
			boolean ignoreAjax = isAjaxRequest() && !REQUEST_AJAX_ID_OWNERSHIP.equals(getRequestParam().get("$$ajaxid")); //$NON-NLS-1$
			Map m;
			if ((w==null || w.getEntries() == null) || (!ignoreAjax && w.getSelectedAssets()!=getSelectedAssets().size())) {
				m = getOwnersForSelectedAssets();
				getSessionScope().put(SESSION_OWNERSHIP_CHANGES, new SessionMapWrapper(m,getSelectedAssets().size()));
			} else {
			    m = w.getEntries();
			}
			if (m != null) {
				List<BulkOwnerTableEntry> noRemovesList=new ArrayList<BulkOwnerTableEntry>();
				Iterator iterator = m.values().iterator();
				while(iterator.hasNext()){
					BulkOwnerTableEntry entry=(BulkOwnerTableEntry)iterator.next();
					if (Boolean.FALSE.equals(entry.isAdd())) {
						continue;
					}
					noRemovesList.add(entry);
				}
				// save new lists
				
				ownershipChanges = noRemovesList.toArray(new BulkOwnerTableEntry[noRemovesList.size()]);
				Arrays.sort(ownershipChanges, new Comparator() {
					private Collator collator;
					{
						collator = Collator.getInstance(getLocale());
					}

					
					public int compare(Object o1, Object o2) {
						BulkOwnerTableEntry e1 = (BulkOwnerTableEntry)o1;
						BulkOwnerTableEntry e2 = (BulkOwnerTableEntry)o2;
						return collator.compare(e1.getUser().getName(), e2.getUser().getName());
					}
				});
			}
		}
		return ownershipChanges;
	}
	
	/**
	 * One row per distinct owner uid with how many selected assets list that owner; null when
	 * nothing is selected.
	 */
	private Map getOwnersForSelectedAssets(){

		List assets = getSelectedAssets();
		if (assets.isEmpty()){
			return null;
		}
		
		Map owners=new HashMap();
		Iterator<AssetSelectTableEntry> iterator = assets.iterator();

		while(iterator.hasNext()){
			IAsset asset = iterator.next();
			IUserInformation[] users = asset.getOwners();
			for (int i = 0; i < users.length; ++i) {
				BulkOwnerTableEntry entry;
				if ((entry = (BulkOwnerTableEntry) owners.get(users[i]
						.getUid())) == null) {
					entry = new BulkOwnerTableEntry(users[i], assets.size());
					owners.put(users[i].getUid(), entry);
				}
				entry.incrementCount();
			}
		}
		
		return owners;
	}
	
	/**
	 * Creates or updates staged rows for the given users with the add flag; a new row's total is
	 * the selection count stored with the session map, and an existing row keeps its count.
	 */
	private void addOwnershipChange(Collection<? extends IUserInformation> users,
			Boolean isAdd) {
		Map currentChanges = getSessionOwnershipMap();
		if (currentChanges == null) {
			currentChanges = new HashMap();
		}

		BulkOwnerTableEntry entry;
		for (IUserInformation user: users) {
			if ((entry = (BulkOwnerTableEntry) currentChanges.get(user
					.getUid())) == null) {
				entry = new BulkOwnerTableEntry(user, getSessionOwnershipSelectedAssetCount());
				currentChanges.put(user.getUid(), entry);
			}

			entry.setAdd(isAdd);
		}

		updateSessionOwnershipMap(currentChanges);
	}
	

	/**
	 * Stages removal of the ticked rows by setting their flag to FALSE in the session map, which
	 * hides them from the table; assets change only on commit.
	 */
	public String doRemoveOwners() {
		BulkOwnerTableEntry[] entries = getOwnershipChanges();
		Map changes = getSessionOwnershipMap();
		for (int i = 0; i < entries.length; i++) {
			boolean remove=false;
			if (entries[i].isSelected()) {
				entries[i].setAdd(Boolean.FALSE);
				remove=true;
			} 
			if(remove){
				changes.put(entries[i].getUser().getUid(), entries[i]);
			}
		}
		updateSessionOwnershipMap(changes);
		ownershipChanges = null;
		return null;
	}

	/**
	 * Applies the staged map to each selected asset the user may change permissions on. Rows
	 * marked TRUE are appended when not already owners, rows marked FALSE are removed by uid, and
	 * unflagged rows change nothing. Only assets whose owner list changed are written and counted;
	 * a missing asset is skipped silently, while a locked one ends the action with a message
	 * exception.
	 */
	public String doCommitOwnershipChanges() {
		HttpSession session = startLongRunning();
		try {
			AssetManager instance = AssetManager.getInstance();

			Collection changes = getSessionOwnershipMap().values();
			int counter = 0;
			List assets = getAssets();
			Iterator assetsIt = assets.iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				if (asset.isSelected() && instance.canChangePermissions(getRAMUser(),asset)) {
					IUserInformation[] owners = asset.getOwners();
					List<IUserInformation> newOwners=new ArrayList<IUserInformation>(owners.length);
					for(int i=0;i<owners.length;i++){
						newOwners.add(owners[i]);
					}
					
					boolean changed=false;

					Iterator changeIt = changes.iterator();
					while(changeIt.hasNext()){
						BulkOwnerTableEntry change = (BulkOwnerTableEntry) changeIt.next();

						if (Boolean.TRUE.equals(change.isAdd)) {
							boolean exists = false;
							Iterator ownerIt = newOwners.iterator();
							while(ownerIt.hasNext()){
								IUserInformation owner = (IUserInformation) ownerIt.next();
								if (owner.getUid().equals(change.getUser().getUid())) {
									exists = true; 
									break;
								}
							}
							if (!exists) {
								newOwners.add(change.getUser());
								changed=true;
							}
						} else if (Boolean.FALSE.equals(change.isAdd)) {
							for (int j = 0; j < newOwners.size(); ++j) {
								IUserInformation owner = newOwners.get(j);
								if (owner.getUid().equals(change.getUser().getUid())) {
									newOwners.remove(j);
									changed=true;
									break;
								}
							}
						}
						
						
					}
					if(changed){
						IUserInformation[] users = newOwners.toArray(new IUserInformation[newOwners.size()]);
						try {
							instance.changeAssetOwner(getRAMUser(), asset, users);
							counter++;
						} catch (AssetNotFoundException e) {
						} catch (AssetLockedException e) {
							throw new RAMmessageException(e.getLocalizedMessage(),e);
						}
					}
				}
			}
			getSessionScope().remove(SESSION_OWNERSHIP_CHANGES);
			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_ownership_modified"), //$NON-NLS-1$
							new Integer(counter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	public String doCancelOwnershipChanges() {
		reset();
		return null;
	}

	/**
	 * Until set, the hidden field decides, read as a boolean string; any value that is not a
	 * string, including an absent one, means users rather than groups.
	 */
	public boolean isEditAsUser() {
		if (editAsUser == null) {
			Object b = getRAMContext(EDIT_AS_USER);
			return b instanceof String ? Boolean.valueOf((String)b).booleanValue() : true;
		} else {
			return editAsUser;
		}
	}

	public void setEditAsUser(boolean asUser) {
		editAsUser = asUser;
	}

	public String getNextPane() {
		return nextPane;
	}

	public void setNextPane(String nextPane) {
		this.nextPane = nextPane;
	}

	/**
	 * On the first call in render phase it processes the requested next pane before reading the
	 * pane. The pane then comes from this bean or else from the hidden form field, with the empty
	 * string in place of null.
	 */
	public String getPane() {
		if (!switchedToRender && isRenderPhase()) {
			switchedToRender = true;
			doProcessNext();
		}
		if (pane == null) {
			pane = getRAMContext(PANE);
		}
		return pane != null ? pane : ""; //$NON-NLS-1$
	}

	public void setPane(String pane) {
		this.pane = pane;
	}

	public String getEditID() {
		if (editID == null) {
			return getRAMContext(EDIT_ID);
		} else {
			return editID;
		}
	}

	public void setEditID(String editID) {
		this.editID = editID;
	}

	/**
	 * A next pane of the form openTo<name> clears the dialog state, strips the prefix and records
	 * the name as the next pane; searchUserGroup also resets the search wizard. For example
	 * openToupdateOwners is cleared, becomes updateOwners, and runs updateOwnership. The update
	 * panes stage their changes and move on to close, which clears the state again.
	 */
	protected String doProcessNext() {
		String np = getNextPane();
		if ( ! UtilitiesCommon.isEmptyString(np) ) {
			if (np.startsWith(OPEN_TO_PANE_PREFIX)) {
				clear();
				np = np.substring(OPEN_TO_PANE_PREFIX.length());
				if (np.equals(SEARCH_USER_GROUP_PANE)) {
					UserSearchDialog.setWizard(getFacesContext(), null);
				}
				setNextPane(np);
			}
			setPane(np);
			if (UPDATE_USER_PERMISSIONS_PANE.equals(np)) {
				return updateUserPermissions();
			} else if (UPDATE_OWNERSHIP_PANE.equals(np)) {
				return updateOwnership();
			} else if (CLOSE_PANE.equals(np)) {
				clear();
			}
		}
		return null;
	}

	/**
	 * Uses the first ticked permission kind, or null when none is ticked, and stages it as added
	 * for the searched users, each registered first, or for the searched groups. Users whose
	 * registration raises a synchronize warning are logged at debug level and left out.
	 */
	private String updateUserPermissions() {
		Permissions.SearchPermission[] perms = getSearchPermissions();
		AssetRelationshipKind perm = null;
		for (int i = 0; i < perms.length; ++i) {
			if (perms[i].isSelected()) {
				perm = perms[i].getKind();
				break;
			}
		}
		if (isEditAsUser()) {
			List<IUser> users = new ArrayList<IUser>();

			for (IUser user : UserSearchUtilities.getTargetUsers(getSearchResults())) {
				try {
					users.add(UserSearchUtilities.registerUser(user));
				} catch (UserSynchronizeWarningException e) {
					LOGGER.debug(e.getMessage()); // Ignore
					
				}
			}
			addPermissionChange(users, perm, Boolean.TRUE);
		} else {
			IUserGroupInformation[] usergroups = UserSearchUtilities
					.getTargetUserGroups(getSearchResults());
			addPermissionChange(usergroups, perm, Boolean.TRUE);
		}
		setNextPane(CLOSE_PANE);
		return doProcessNext();
	}

	/**
	 * Stages the searched users as owners to add and then closes the pane; users whose
	 * registration raises a synchronize warning are left out.
	 */
	private String updateOwnership() {
		//register the selected users first
		List<IUser> users = new ArrayList<IUser>();

		for (IUser user : UserSearchUtilities.getTargetUsers(getSearchResults())) {
			try {
				users.add(UserSearchUtilities.registerUser(user));
			} catch (UserSynchronizeWarningException e) {
				LOGGER.debug(e.getMessage()); // Ignore
				
			}
		}
		addOwnershipChange(users, Boolean.TRUE);
		setNextPane(CLOSE_PANE);
		return doProcessNext();
	}

	
	// permissions
	
	private final String SESSION_PERMISSION_CHANGES = "permission_changes"; //$NON-NLS-1$
	/**
	 * Cached search results; null until getSearchResults runs while a pane is shown.
	 */
	private SearchUserResultEntry[] resultEntries;
	private IUserOrUserGroupInformation[] targetUsers;
	private Permissions.SearchPermission[] searchPermissions;
	private String userSearchId;
	
	/**
	 * Stages users with the given kind and add flag; existing rows get both replaced, so the
	 * latest choice for a user wins.
	 */
	private void addPermissionChange(Collection<? extends IUserInformation> users, AssetRelationshipKind update, Boolean isAdd) {
		Map currentChanges = getSessionPermissionMap();
		if (currentChanges == null) {
			currentChanges = new HashMap();
		}
		
		String serverPath = IRepositoryAccess.FACTORY.getInstance().getServer();

		BulkUserPermissionTableEntry entry;
		for (IUserInformation user: users) {
			if ((entry = (BulkUserPermissionTableEntry)currentChanges.get(user.getUid()))==null) {
				entry = new BulkUserPermissionTableEntry(user, update, serverPath, isAdd, getSessionSelectedAssetCount());
				currentChanges.put(user.getUid(), entry);
			}
			entry.setKind(update);
			entry.setAdd(isAdd);
		}
		
		updateSessionPermissionMap(currentChanges);	
	}

	/**
	 * Same staging for user groups, keyed by the group id as a string to match
	 * getUsersUserGroupsForSelectedAssets.
	 */
	private void addPermissionChange(IUserGroupInformation[] usergroups, AssetRelationshipKind update, Boolean isAdd) {
		Map currentChanges = getSessionPermissionMap();
		if (currentChanges == null) {
			currentChanges = new HashMap();
		}
		
		String serverPath = IRepositoryAccess.FACTORY.getInstance().getServer();

		BulkUsergroupPermissionTableEntry entry;
		for (int i = 0; i < usergroups.length; ++i) {
			if ((entry = (BulkUsergroupPermissionTableEntry)currentChanges.get(String.valueOf(usergroups[i].getUserGroupId())))==null) {
				entry = new BulkUsergroupPermissionTableEntry(usergroups[i], update, serverPath, isAdd,getSessionSelectedAssetCount());
				currentChanges.put(String.valueOf(usergroups[i].getUserGroupId()), entry);
			}
			entry.setKind(update);
			entry.setAdd(isAdd);
		}
		
		updateSessionPermissionMap(currentChanges);	
	}

	/**
	 * Sets the flag of each ticked row, user or group, to FALSE and puts it back in the session
	 * map under its getId() value, which hides it from the table until commit.
	 */
	public String doRemovePermissions() {
		Permissions.PermissionTableEntry[] entries = getPermissionChanges();
		Map changes = getSessionPermissionMap();
		for (int i = 0; i < entries.length; i++) {
			boolean remove=false;
			if (entries[i] instanceof BulkUsergroupPermissionTableEntry) {
				if (((BulkUsergroupPermissionTableEntry)entries[i]).isSelected()) {
					((BulkUsergroupPermissionTableEntry)entries[i]).setAdd(Boolean.FALSE);
					remove=true;
				} 
			} else if (entries[i] instanceof BulkUserPermissionTableEntry) {
				if (((BulkUserPermissionTableEntry)entries[i]).isSelected()) {
					((BulkUserPermissionTableEntry)entries[i]).setAdd(Boolean.FALSE);
					remove=true;
				}			
			} 
			if(remove){
				changes.put(entries[i].getId(), entries[i]);
			}
		}
		updateSessionPermissionMap(changes);
		permissionChanges = null;
		return null;
	}

	/**
	 * Resets the dialog: search wizard, results, permission choices, cached permission rows, edit
	 * mode, next pane and pane. userSearchId and pane become empty strings rather than null, so
	 * their getters do not read the hidden fields again, while editAsUser returns to null and is
	 * read from the form next time.
	 */
	private void clear() {
		UserSearchDialog.resetWizard(getFacesContext());
		resultEntries = null;
		searchPermissions = null;
		permissionChanges = null;
		userSearchId = ""; //$NON-NLS-1$
		editAsUser = null;
		nextPane = null;
		pane = ""; //$NON-NLS-1$
	}

	
	/**
	 * Null when no permission wrapper is in the session.
	 */
	private Map getSessionPermissionMap(){
		SessionMapWrapper w=(SessionMapWrapper) getSessionScope().get(SESSION_PERMISSION_CHANGES);
		if(w!=null){
			return w.getEntries();
		}else{
			return null;
		}
	}
	
	/**
	 * Expects the wrapper to be in the session already, as getPermissionChanges stores it there.
	 */
	private void updateSessionPermissionMap(Map map){
		SessionMapWrapper w = (SessionMapWrapper) getSessionScope().get(SESSION_PERMISSION_CHANGES);
		w.setEntries(map);
		getSessionScope().put(SESSION_PERMISSION_CHANGES, w);
	}
	
	/**
	 * Selection count stored when the permission map was built; it becomes the total of newly
	 * staged rows.
	 */
	private int getSessionSelectedAssetCount(){
		SessionMapWrapper w = (SessionMapWrapper) getSessionScope().get(SESSION_PERMISSION_CHANGES);
		return w.getSelectedAssets();
	}
	
	/**
	 * Rebuilds the permission map from the assets when none is staged or, unless the request is an
	 * Ajax call from another component, when the selection size differs from the stored one. Rows
	 * of either kind staged for removal are hidden and the rest are sorted by display name.
	 */
	public Permissions.PermissionTableEntry[] getPermissionChanges() {
		if (permissionChanges == null) {
			SessionMapWrapper w=(SessionMapWrapper) getSessionScope().get(SESSION_PERMISSION_CHANGES);
			boolean ignoreAjax = isAjaxRequest() && !REQUEST_AJAX_ID_PERMISSION.equals(getRequestParam().get("$$ajaxid")); //$NON-NLS-1$
			Map m;
			if (w==null || w.getEntries() == null || (!ignoreAjax && w.getSelectedAssets()!=getSelectedAssets().size())) {
				m = getUsersUserGroupsForSelectedAssets();
				getSessionScope().put(SESSION_PERMISSION_CHANGES, new SessionMapWrapper(m,getSelectedAssets().size()));
			} else {
				m = w.getEntries();
			}
			if (m != null) {
				List noRemovesList=new ArrayList();
				Iterator iterator = m.values().iterator();
				while(iterator.hasNext()){
					Object o = iterator.next();
					if (o instanceof BulkUsergroupPermissionTableEntry) {
						if (Boolean.FALSE.equals(((BulkUsergroupPermissionTableEntry)o).isAdd())) {
							continue;
						}
					} else if (o instanceof BulkUserPermissionTableEntry) {
						if (Boolean.FALSE.equals(((BulkUserPermissionTableEntry)o).isAdd())) {
							continue;
						}
					}
					noRemovesList.add(o);
				}
				permissionChanges = (Permissions.PermissionTableEntry[]) noRemovesList.toArray(new Permissions.PermissionTableEntry[noRemovesList.size()]);
				Arrays.sort(permissionChanges, new Comparator() {
					private Collator collator;
					{
						collator = Collator.getInstance(getLocale());
					}

					
					public int compare(Object o1, Object o2) {
						Permissions.PermissionTableEntry e1 = (Permissions.PermissionTableEntry)o1;
						Permissions.PermissionTableEntry e2 = (Permissions.PermissionTableEntry)o2;
						return collator.compare(e1.getName(), e2.getName());
					}
				});
			}
		}
		return permissionChanges;
	}

	/**
	 * Returns null while no pane is shown. Otherwise results come from the user or group search
	 * pane; on the permissions pane without a search, results are created for the user or group
	 * being edited and stored back into the search wizard. An empty result or a group id that does
	 * not parse requests closing the pane, and once a pane is shown the method never returns null.
	 */
	public SearchUserResultEntry[] getSearchResults() {
		if (resultEntries == null) {
			String pane = getPane();
			if (UtilitiesCommon.isEmptyString(pane)) {
				return null;
			}
			resultEntries = isEditAsUser() ? UserSearchDialog
					.getSearchResultsForUserSearchPane(getFacesContext())
					: UserSearchDialog
							.getSearchResultsForUserGroupSearchPane(getFacesContext());
			if (resultEntries == null && "permissions".equals(pane)) { //$NON-NLS-1$
				if (isEditAsUser()) {
					resultEntries = com.ibm.ram.repository.security.UserSearchUtilities.createResultsForUser(getEditID());
					if (resultEntries.length == 0) {
						setNextPane(CLOSE_PANE);
					}
				} else {
					try {
						resultEntries = com.ibm.ram.repository.security.UserSearchUtilities.createResultsForUserGroup(Integer.parseInt(getEditID()));
						if (resultEntries.length == 0) {
							setNextPane(CLOSE_PANE);
						}
					} catch (NumberFormatException e) {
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
			if (resultEntries == null) {
				resultEntries = new SearchUserResultEntry[0];
			}
		}
		return resultEntries;
	}

	/**
	 * Cached; holds users or groups depending on the edit mode.
	 */
	public IUserOrUserGroupInformation[] getTargetUsers() {
		if (targetUsers == null) {
			targetUsers = isEditAsUser() ? (IUserOrUserGroupInformation[])UserSearchUtilities.getTargetUsers(getSearchResults())
					: (IUserOrUserGroupInformation[])UserSearchUtilities.getTargetUserGroups(getSearchResults());
		}
		return targetUsers;
	}

	/**
	 * Names up to three targets in a message chosen by count; four or more use their own message
	 * with only the first three names, so five users show three names.
	 */
	public String getSelectedUsersString() {
		IUserOrUserGroupInformation[] users = getTargetUsers();
		switch (users.length) {
		case 0:
			return ""; //$NON-NLS-1$
		case 1:
			return MessageFormat.format(WebMessages
					.getString("dialog_asset_permission_users_1"), //$NON-NLS-1$
					new Object[] { users[0].getName() });
		case 2:
			return MessageFormat.format(WebMessages
					.getString("dialog_asset_permission_users_2"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName() });
		case 3:
			return MessageFormat.format(WebMessages
					.getString("dialog_asset_permission_users_3"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName(),
							users[2].getName() });
		default:
			return MessageFormat.format(WebMessages
					.getString("dialog_asset_permission_users_4_or_more"), //$NON-NLS-1$
					new Object[] { users[0].getName(), users[1].getName(),
							users[2].getName() });
		}
	}

	/**
	 * Offers the fixed choices search, read and download, with localized names and descriptions
	 * whose keys end in the kind's string form; null while no pane is shown.
	 */
	public Permissions.SearchPermission[] getSearchPermissions() {
		if (searchPermissions == null) {
			String pane = getPane();
			if (UtilitiesCommon.isEmptyString(pane)) {
				return null;
			}
			searchPermissions = new Permissions.SearchPermission[] {
					new Permissions.SearchPermission(
							AssetRelationshipKind.SEARCH_LITERAL,
							CoreMessages
									.getString("event.update.permissions.name_" //$NON-NLS-1$
											+ AssetRelationshipKind.SEARCH_LITERAL),
							CoreMessages.getString("event.update.permissions.description_" //$NON-NLS-1$
									+ AssetRelationshipKind.SEARCH_LITERAL)),
					new Permissions.SearchPermission(
							AssetRelationshipKind.READ_LITERAL,
							CoreMessages
									.getString("event.update.permissions.name_" //$NON-NLS-1$
											+ AssetRelationshipKind.READ_LITERAL),
							CoreMessages.getString("event.update.permissions.description_" //$NON-NLS-1$
									+ AssetRelationshipKind.READ_LITERAL)),
					new Permissions.SearchPermission(
							AssetRelationshipKind.DOWNLOAD_LITERAL,
							CoreMessages
									.getString("event.update.permissions.name_" //$NON-NLS-1$
											+ AssetRelationshipKind.DOWNLOAD_LITERAL),
							CoreMessages.getString("event.update.permissions.description_" //$NON-NLS-1$
									+ AssetRelationshipKind.DOWNLOAD_LITERAL)), };
		}
		return searchPermissions;
	}

	/**
	 * Read from the hidden form field on first use unless clear() or the page already set it.
	 */
	public String getUserSearchId() {
		if (userSearchId == null) {
			userSearchId = getRAMContext("userSearchId"); //$NON-NLS-1$
		}
		return userSearchId;
	}

	/**
	 * For each selected asset the user may change permissions on, every row marked TRUE grants its
	 * kind, and every row marked FALSE calls changeAssetPermission with a one-element kind array
	 * whose element is null; unflagged rows are skipped. An asset counts once if any call for it
	 * succeeded, and missing assets are skipped silently. The staged map is dropped at the end.
	 */
	public String doCommitPermissionChanges() {
		HttpSession session = startLongRunning();
		try {
			Collection changes = getSessionPermissionMap().values();
			List assets = getAssets();
			AssetManager instance = AssetManager.getInstance();
			int assetCounter = 0;

			Iterator assetsIt = assets.iterator();
			while (assetsIt.hasNext()) {
				AssetSelectTableEntry asset = (AssetSelectTableEntry) assetsIt.next();
				IAsset innerAsset = asset;
				if (asset.isSelected() && instance.canChangePermissions(getRAMUser(),innerAsset)) {
					boolean changed=false;
					Iterator changeIt = changes.iterator();
					while(changeIt.hasNext()){
						Object o = changeIt.next();
						
						if (o instanceof BulkUserPermissionTableEntry) {
							BulkUserPermissionTableEntry change = (BulkUserPermissionTableEntry)o;
							if (Boolean.TRUE.equals(change.isAdd)) {
								try {
									instance.changeAssetPermission(getRAMUser(), innerAsset, 
											new IUserInformation[] { change.getUser() },
											new AssetRelationshipKind[] { change.getKind() });
									changed=true;
								} catch (AssetNotFoundException e) {}

							} else if (Boolean.FALSE.equals(change.isAdd)) {
							    try {
							    	instance.changeAssetPermission(getRAMUser(), innerAsset, 
											new IUserInformation[] { change.getUser() },
											new AssetRelationshipKind[1]);
							    	changed=true;
								} catch (AssetNotFoundException e) {}
							} 
						}else if (o instanceof BulkUsergroupPermissionTableEntry) {
							BulkUsergroupPermissionTableEntry change = (BulkUsergroupPermissionTableEntry)o;
							if (Boolean.TRUE.equals(change.isAdd)) {
								try {
									instance.changeAssetPermission(getRAMUser(), innerAsset, 
											new IUserGroupInformation[] { change.getUserGroup() },
											new AssetRelationshipKind[] { change.getKind() });
									changed=true;
								} catch (AssetNotFoundException e) {}
							} else if (Boolean.FALSE.equals(change.isAdd)) {
							    try {
							    	instance.changeAssetPermission(getRAMUser(), innerAsset, 
											new IUserGroupInformation[] { change.getUserGroup() },
											new AssetRelationshipKind[1]);
							    	changed=true;
								} catch (AssetNotFoundException e) {}
							} 
						}
					}
					if(changed){
						assetCounter++;
					}


				}
			}
			getSessionScope().remove(SESSION_PERMISSION_CHANGES);
			reset();
			getFacesContext().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_INFO, MessageFormat.format(
							WebMessages.getString("message_bulk_permissions_modified"), //$NON-NLS-1$
							new Integer(assetCounter)), null));
			return null;
		} finally {
			RAMServletFilter.endLongRunningOperation(session);
		}
	}

	/**
	 * Cancels by clearing the dialog state and then the staged maps and caches.
	 */
	public String doCancelPermissionChanges() {
		clear();
		reset();
		return null;
	}

	/**
	 * Internal assets carry their db id. For any other asset it is found by external id and
	 * version among published or, for a submission asset, pending assets, taking the first asset
	 * of the result.
	 */
	private int getDbIdOfAsset(IAssetInformation asset) throws DeadlockException, AssetNotFoundException {
		if(asset instanceof IInternalAsset){
			return ((IInternalAsset)asset).getDbId();
		}else{
			IRepositoryAccess repositoryAccess = IRepositoryAccess.FACTORY.getInstance();
			RAMDataRoot root = (!asset.isSubmissionAsset())?
					repositoryAccess.getAssetForExternalId(asset.getId(), asset.getVersion()) :
						repositoryAccess.getAssetForExternalIdPending(asset.getId(), asset.getVersion());

			Asset_sdo assetSDO=(Asset_sdo) root.getAssets().get(0);
			return new RAMAsset(assetSDO).getDbId();
		}
	}

	/**
	 * Loads the asset by db id, takes the first asset in the returned root, and asserts that the
	 * user holds the search entitlement on it before returning its SDO.
	 */
	private Asset_sdo getAssetSDO(IUser user, int assetDBID) throws DeadlockException, AssetNotFoundException{
		IRepositoryAccess repositoryAccess = IRepositoryAccess.FACTORY.getInstance();

		RAMDataRoot root = repositoryAccess.getAssetForId(assetDBID);

		Asset_sdo assetSDO=(Asset_sdo) root.getAssets().get(0);
		IAsset asset = new RAMAsset(assetSDO);
		user.assertEntitled(asset, Entitlement.SEARCH_ASSET_LITERAL);

		return assetSDO;
	}

}
