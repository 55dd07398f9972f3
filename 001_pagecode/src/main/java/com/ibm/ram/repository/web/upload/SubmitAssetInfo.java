/*
 * Backs the describe step of an asset submit wizard: getters and setters bound from the page read
 * and write the asset's name, version, descriptions, community, type, tags, time metrics and
 * custom attributes in the handler's ManifestBuilder. The community list, type list and custom
 * attribute wrappers are built lazily and cached in fields. Choosing another community clears the
 * cached type list, and a change of the selected type object makes getCustomAttributes rebuild its
 * wrappers. CustomAttributeEntry looks up its attribute update by URI in the handler's builder on
 * each call, and FieldErrors turns field validation results into per-field messages cached in
 * request scope. doNextAction validates, marks the page visited and picks the navigation outcome.
 */
package com.ibm.ram.repository.web.upload;

import com.google.gson.reflect.TypeToken;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.CustomAttributeValidationError;
import com.ibm.ram.common.util.FieldValidationError;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.XMLUtility;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.problems.ResourceLink;
import com.ibm.ram.problems.ResourceLinkList;
import com.ibm.ram.repository.assets.AssetTag;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.CoreUtilities;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.AssetTypeCommunityRelationship;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.web.AttributeUtil;
import com.ibm.ram.repository.web.DownloadUtilities;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.internal.services.AssetGadgetService;
import com.ibm.ram.repository.web.jazz.ResourceLinkUtil;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;

import pagecode.includes.UserSearchDialog;

/**
 * Model bean for the AssetInfo JSF page
 */
public class SubmitAssetInfo extends SubmitAssetPageBase {

	/**
	 * Default text for tags
	 */
	private static final String DEFAULT_TAGS = WebMessages.getString("submit_wiz_describe_enterTags");

	/**
	 * A tag entered: several words in double quotes, or a word
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("\"([^\"]+)\"|([^\\s\"]+)"); //$NON-NLS-1$

	/** Constant Type object for converting a JSON object to a List of ResourceLink objects */
	public static final Type GSON_LIST_RESOURCELINK_TYPE = new TypeToken<List<ResourceLink>>() {
	}.getType();

	/** SubmitAssetHandler */
	private SubmitAssetHandler handler;

	/** User-entered tags */
	private String tags;

	/** Currently-selected community */
	private ResourceGroup group;

	/** List of valid SelectItem groups */
	private List<SelectItem> groups;

	/** Currently-selected type */
	private AssetType assetType;

	/** Currently-selected type */
	private com.ibm.ram.common.data.AssetType pojoAssetType;

	/** List of valid SelectItem types */
	private List<SelectItem> assetTypes;

	/** Currently-selected user */
	private IUser user;

	/** List of custom attributes for the currently-selected type */
	private List<CustomAttributeEntry> customAttributes;
	
	/** Asset Type we derived customAttributes from */
	private AssetType currentAssetType;

	/** true if we are supposed to display errors **/
	private boolean displayErrors = false;

	/**
	 * Indicates whether or not this page has been visited.
	 */
	private boolean visited = false;

	/**
	 * Base version of the asset being modified/submitted.
	 * 
	 */
	private String originalVersion;
	
	/**
	 * UserSearchResultHandler object
	 */
	private UserSearchResultHandler userSearchResultHandler;
	
	/**
	 * URI of the currently selected custom attribute.
	 */
	private String currentAttributeUri;
	
	/**
	 * LinkAttribute fields
	 */
	private String currentLinkAttributeValue;
	/**
	 * Label text for the anchor built by addLinkAttribute; when null or empty, the escaped URL is
	 * used as the link text instead.
	 */
	private String currentLinkAttributeLabel;
	
	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            SubmitAssetHandler
	 */
	public SubmitAssetInfo(SubmitAssetHandler handler) {
		this.handler = handler;
	}

	/**
	 * Wrapper class for custom attribute
	 */
	public static class CustomAttributeEntry {
		/** URI string */
		private String customAttributeURI;
		/**
		 * Set only by the outer isValidCustomAttributes, which resets it to null before matching
		 * errors; null means no error is shown.
		 */
		private String errorMessage;
		/**
		 * Definition looked up by URI in getCustomAttributes; it may be null, in which case
		 * getType reports SELF_DEFINED.
		 */
		private Attribute attribute;
		/**
		 * Cache for getAsJson, replaced by setAsJson; once it is set, later changes to the stored
		 * value are not reflected in getAsJson.
		 */
		private String json;
		/**
		 * Community id carried into new link lists and into the reciprocal Jazz link updates in
		 * setAsJson.
		 */
		private int groupId;
		/**
		 * Uid of the current user, written into empty link lists built by getAsJson.
		 */
		private String userId;
		
		/** List of values for the currently-selected custom attribute */
		private List valueItems;

		/**
		 * Constructor.
		 * 
		 * @param attribute
		 *            the custom attribute to store
		 */
		public CustomAttributeEntry(final String customAttributeURI, final Attribute attribute, final int groupId, final String userId) {
			// Only the URI, definition, community and user are kept; every value is read from the
			// builder's update map at call time.
			this.customAttributeURI = customAttributeURI;
			this.attribute = attribute;
			this.groupId = groupId;
			this.userId = userId;
		}
		
		/**
		 * The update is found by URI in the builder's map on every call, so the entry follows
		 * edits made through other paths; Map.get yields null when the URI is not a key.
		 */
		private ManifestBuilder.CustomAttributeUpdate getCustomAttribute(){
			return getSubmitAssetHandler().getManifestBuilder().getCustomAttributeUpdates().get(customAttributeURI);
		}

		/**
		 * The class is static, so it cannot reach the outer handler field and fetches the handler
		 * through the JSF utilities instead.
		 */
		private SubmitAssetHandler getSubmitAssetHandler() {
			return com.ibm.ram.repository.web.jsf.Utilities.getSubmitAssetHandler();
		}
		
		/**
		 * @return True if this attribute has been set.
		 */
		public boolean isSet() {
			return getCustomAttribute().isAttributeSet();
		}

		/**
		 * @return Name of this attribute.
		 */
		public String getName() {
			return getCustomAttribute().getName();
		}
		
		/**
		 * @return this attribute as a json object
		 */
		public String getAsJson(){
			// Builds the JSON once and caches it. A stored value is parsed as a ResourceLinkList;
			// only when Gson yields null is the value treated as plain attribute values and
			// converted to links. With no stored value an empty list carrying the community and
			// user is serialized.
			if(json == null){
				String attrValue = getAttributeValue();
				// part of Jazz - converting problem URLS to record link attributes.
				if(attrValue != null){
					ResourceLinkList links = JsonUtil.getGson().fromJson( attrValue, ResourceLinkList.class);
					if(links == null){
						// A single-valued attribute is wrapped in a one-element array; otherwise
						// getAttributeValues supplies the values, which for the XML type is one
						// HTML string.
						String[] values = !isMultiValued() && attrValue != null ? new String[]{ attrValue } : getAttributeValues();
						links = ResourceLinkUtil.getResourceLinksFromOldAttribute(values, groupId, userId);
					}
					// Marked editable so the page renders the links as changeable.
					links.setCanEdit(true);
					json = JsonUtil.getGson().toJson(links, ResourceLinkList.class);
				} else {
					ResourceLinkList links = new ResourceLinkList();
					links.setCommunityId(groupId);
					links.setUserId(userId);
					json = JsonUtil.getGson().toJson(links, ResourceLinkList.class);
				}
			}
			return json;
		}
		
		/**
		 * @param json in the form of a ResourceLinkList
		 * @throws UnsupportedEncodingException
		 */
		public void setAsJson(String json) throws UnsupportedEncodingException {
			// The page posts the JSON URL-encoded, for example "%7B" for "{", so it is decoded
			// before parsing; the decoded text is what gets stored and cached.
			json = URLDecoder.decode(json, "UTF-8");
			ResourceLinkList links = JsonUtil.getGson().fromJson( json, ResourceLinkList.class);
			if (links != null) {
				// Newly posted links are stamped with a user before they are compared with the old
				// ones.
				links.assignUser();
			}
			// Part of Jazz - Updating reciprocal links on record linking custom attributes
			String oldJson = this.getCustomAttribute().getUnrestrictedAttributeValue();
			List<ResourceLink> oldLinks = null;
			if(oldJson != null){
				ResourceLinkList oldLinkList = JsonUtil.getGson().fromJson(oldJson, ResourceLinkList.class);
				oldLinks = oldLinkList.getLinks();
			}
			String version = this.getSubmitAssetHandler().getManifestBuilder().getVersion();
			// Reciprocal link updates run only when the builder already has a non-empty version,
			// so an asset without a version skips them.
			if( version != null && version.length() > 0 ){
				// A null posted list is passed as an empty list so every old link is still handed
				// over as removed.
				ResourceLinkUtil.updateJazzLinks(links != null ? links.getLinks() : new ArrayList<ResourceLink>(), oldLinks, this.getAssetLinkLabel(), this.getAssetLinkUrl(), this.groupId);
			}
			// No links clears the stored values instead of storing the JSON of an empty list.
			if(links == null || links.getLinks() == null || links.getLinks().isEmpty()){
				this.getCustomAttribute().getUnrestrictedAttributeValues().clear();
			} else {
				this.getCustomAttribute().setUnrestrictedAttributeValue(json);
			}
			// Caching the decoded JSON lets the next getAsJson return it without reparsing.
			this.json = json;
		}
		
		/**
		 * In create-new-version mode the builder's version is returned even when null or empty;
		 * otherwise an empty or null version falls back to "1.0", for example a new asset with no
		 * version yields "1.0".
		 */
		public String getAssetVersion(){
			String version = this.getSubmitAssetHandler().getManifestBuilder().getVersion();
			if( this.getSubmitAssetHandler().isCreateNewVersionMode() || (version != null && version.length() > 0) ){
				return version;
			}
			return "1.0";
		}
		
		/**
		 * Builds server path + "/oslc/assets/" + encoded id + "/" + encoded version; for id "a b"
		 * and version "1.0" the tail is "/oslc/assets/a+b/1.0", since URLEncoder turns spaces into
		 * "+".
		 */
		private String getAssetLinkUrl(){
			String guid = this.getSubmitAssetHandler().getManifestBuilder().getId();
			String version = this.getAssetVersion();
			try {
				guid = URLEncoder.encode( guid, "UTF-8");
				version = URLEncoder.encode( version, "UTF-8" );
			} catch (UnsupportedEncodingException e) {};
			return this.getServerRequestPath()+"/oslc/assets/"+guid+"/"+version;
		}
		
		private String getAssetLinkLabel(){
			String name = this.getSubmitAssetHandler().getManifestBuilder().getName();
			// For name "Parser" and version "2.1" the label is "Parser [2.1]".
			return name + " [" + getAssetVersion() + "]";
		}
		
		private String getServerRequestPath(){
			HttpServletRequest request = (HttpServletRequest) this.getSubmitAssetHandler().getFacesContext().getExternalContext().getRequest();
			StringBuffer url = request.getRequestURL();
			String context = this.getSubmitAssetHandler().getFacesContext().getExternalContext().getRequestContextPath();
			int contextIndex =  url.indexOf( context, url.indexOf("//") + 2 );
			url.setLength( contextIndex + context.length() );
			return url.toString();
		}
		
		public String getDescription() {
			return getCustomAttribute().getDescription();
		}

		public String getURIString() {
			return getCustomAttribute().getURIString();
		}

		/**
		 * The encoded URI travels in the "attrUri" request parameter, which removeUser decodes; if
		 * encoding fails the raw URI is returned.
		 */
		public String getEncodedURIString() {
			String uri = getCustomAttribute().getURIString();
			try {
				uri = URLEncoder.encode(uri, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				// fall through
			}
			return uri;
		}

		public boolean isRequired() {
			return getCustomAttribute().isRequired();
		}
		
		/**
		 * True when more than one restricted value is selected, when an unrestricted attribute
		 * holds more than one value, or when the type is XML or RESOURCE whatever the count; two
		 * unrestricted values give true, one gives false.
		 */
		public boolean isMultiValued() {
			if ( (isRestrictedValues() && getRestrictedAttributeValues() != null && getRestrictedAttributeValues().length > 1 )
					|| (!isRestrictedValues() && getAttributeValues().length > 1)
					|| AttributeConstants.XML.equals(getType()) || AttributeConstants.RESOURCE.equals(getType()))
				return true;
			return false;
		}

		/**
		 * For a restricted attribute the name of the first selected descriptor wins; with nothing
		 * selected it falls through to the unrestricted value.
		 */
		public String getAttributeValue() {
			if (getCustomAttribute().isRestrictedValues()) {
				NodeDescriptor desc = getRestrictedAttributeValue();
				if (desc != null)
					return desc.getName();
			}
			return getCustomAttribute().getUnrestrictedAttributeValue();
		}
		
	     // formats the xml attribute values for display
	     public String[] getAttributeValues() {
	         final String[] values;
	            if (getCustomAttribute().isRestrictedValues()) {
	                final NodeDescriptor[] descs = getRestrictedAttributeValues();
	                if (descs != null) {
	                    values = new String[descs.length];
	                    for (int i = 0; i < values.length; i++)
	                        values[i] = descs[i].getName();
	                } else {
	                    values = new String[0];
	                }
	            } else {
	                final List<String> unRestrictValuesList = getCustomAttribute().getUnrestrictedAttributeValues();
	                values = (String[])unRestrictValuesList.toArray(new String[unRestrictValuesList.size()]);
	            }

                     // XML values have the form "path#value"; the value part is parsed and all
                     // values are merged into one HTML string of nested icon lists.
                     if (AttributeConstants.XML.equals(getType())){
	                    String artifact = "";
	                    
	                    String artifactLine = "<ul class=\"icon16UL\"><li class=\"xmlFileListItem\">";
	                    String elementLine = "<ul class=\"icon16UL\"><li class=\"xmlElementListItem\">";
	                    String attributeLine = "<ul class=\"icon16UL\"><li class=\"xmlAttributeListItem\">";
	                    String valueLine = "<ul class=\"icon16UL\"><li class=\"xmlTextListItem\">";
	            List vals = new ArrayList();
	            StringBuffer buffer = new StringBuffer();
	            for (int i = 0; i < values.length; i++) {
	                // A value without "#" is skipped, and only the first two parts are used, so
	                // "a.xml#x#y" gives path "a.xml" and value "x".
	                String[] split = values[i].split("#");
	                if(split.length > 1 )
	                {
	                    String path = split[0];
	                    String val = split[1];
	                    // A new artifact header starts whenever the path differs from the previous
	                    // value's path, closing the previous artifact first; equal paths that are
	                    // not adjacent get separate headers, since the values are not sorted on
	                    // this branch.
	                    if(!path.equals(artifact)){
	                        if (UtilitiesCommon.isEmptyString(artifact)){
	                        }else{
	                            buffer.append("</li></ul>");
	                        }
	                        // add artifact line
	                        buffer.append(artifactLine);
	                        buffer.append(path);
	                        artifact = path;
	                    }                    

	                    // The value is split into an optional element, optional name/value
	                    // attribute pairs and an optional plain string.
	                    XMLUtility.XMLResult result = XMLUtility.hydrateResult(val);
	                    // Add element and attribute lines
	                    if ( result.getElement() != null ){
	                        buffer.append(elementLine);
	                        buffer.append("<font class=\"deemphasized\">" + result.getElement() + "</font>");
	                    //  add attributes (includes deemphasized markup)
	                        String [][] attributes = result.getAttributes();
	                        // When an element is present, its attributes are written as a nested
	                        // list under the element item.
	                        if ( attributes != null && attributes.length > 0){
	                            buffer.append("<ul class=\"icon16UL\">");
	                            for (int j = 0; j < attributes.length; j++){
	                                buffer.append("<li class=\"xmlAttributeListItem\">");
	                                buffer.append("<font class=\"deemphasized\">" + attributes[j][0] + "=</font>" + attributes[j][1]);
	                            }
	                            buffer.append("</ul>");
	                        }
	                        buffer.append("</li></ul>");
	                     }
	                    else {
	                        // add attributes without an element
	                        if( result.getAttributes() != null ){
	                            String [][] attributes = result.getAttributes();
	                            for (int j = 0; j < attributes.length; j++){
	                                buffer.append(attributeLine);
	                                buffer.append( "<font class=\"deemphasized\">" + attributes[j][0] + "=</font>"
	                                        + attributes[j][1] + "</li></ul>");
	                                }
	                            }
	                        else if (result.getStringValue() != null){
	                                buffer.append(valueLine);
	                                buffer.append(result.getStringValue() + "</li></ul>");
	                            }
	                        }
	                    }
	              }
	                // Closes the last artifact's item only when something was written.
	                if (!UtilitiesCommon.isEmptyString(buffer.toString())){    
	                    buffer.append("</li></ul>");
	                }
	                // The buffer is added even when empty, so the XML branch returns exactly one
	                // string, possibly "".
	                vals.add(buffer.toString());    
	            
	           return (String[])vals.toArray(new String[vals.size()]); 
	           } else {
	                Arrays.sort(values);
	                return values;                    
	             }                    
	         }
		
		public ManifestBuilder.CustomAttributeUpdate getAttribute() {
			return getCustomAttribute();
		}

		public Date getAttributeValueAsDate() {
			return AttributeUtil.getAttributeValueAsDate(getCustomAttribute(), true);
		}

		public Boolean getAttributeValueAsBoolean() {
			return AttributeUtil.getAttributeValueAsBoolean(getCustomAttribute(), true);
		}

		public Integer getAttributeValueAsInteger() {
			return AttributeUtil.getAttributeValueAsInteger(getCustomAttribute(), true);
		}
		
		public String getAttributeValueAsUser(){
			return AttributeUtil.getAttributeDisplayValue(getCustomAttribute(), true);
		}

		/**
		 * Returns the first selected descriptor, or null when none is selected.
		 */
		public NodeDescriptor getRestrictedAttributeValue() {
			final NodeDescriptor[] descs = getCustomAttribute().getRestrictedAttributeValues();
			if (descs != null && descs.length > 0)
				return descs[0];
			return null;
		}
		
		public NodeDescriptor[] getRestrictedAttributeValues() {
			return getCustomAttribute().getRestrictedAttributeValues();
		}

		/**
		 * Built once per entry and cached, so valid values added to the attribute later are not
		 * reflected. A single-select attribute with at least one valid value starts with the
		 * handler's dummy descriptor, which setRestrictedAttributeValue treats as clearing the
		 * choice; three valid values give four items.
		 */
		public List getValidAttributeValues() {
			if(valueItems == null){
				final NodeDescriptor[] valueDescriptors = getCustomAttribute().getRestrictedValidAttributeValues();
				valueItems = new ArrayList();
				// for single select, start list with dummy value, for multi-select start with 1st env.
				if (!isMultiSelect() && valueDescriptors.length > 0 ){
					valueItems.add(new SelectItem(getSubmitAssetHandler().getDummyNodeDescriptor(), getSubmitAssetHandler().getDummyNodeDescriptor().getName()));
				}
		
				for (int i = 0; i < valueDescriptors.length; i++) {
					valueItems.add(new SelectItem(valueDescriptors[i], valueDescriptors[i].getName()));
				}
			}

			return valueItems;
		}
		
		/**
		 * A missing definition is reported as SELF_DEFINED.
		 */
		public String getType() {
			if (this.attribute != null)
				return this.attribute.getAttributeType().toString();
			return AttributeConstants.SELF_DEFINED;
		}

		public boolean isRestrictedValues() {
			return getCustomAttribute().isRestrictedValues();
		}

		public boolean isMultiSelect() {
			return getCustomAttribute().isManySelect();
		}

		/**
		 * A page change is flagged only for a non-null value that differs from the current one;
		 * null, as removeUser passes, is stored without flagging a change.
		 */
		public void setAttributeValue(String value) {
			if(value != null && !value.equals(this.getAttributeValue())){
				getSubmitAssetHandler().setPageChanges(true);
			}
			getCustomAttribute().setUnrestrictedAttributeValue(value);
		}

		/**
		 * Unlike setAttributeValue, this and the Boolean and Date setters flag a page change even
		 * when the value is the same; null stores null.
		 */
		public void setAttributeValueAsInteger(Integer i) {
			getSubmitAssetHandler().setPageChanges(true);
			String value = null;
			if (i != null)
				value = i.toString();
			getCustomAttribute().setUnrestrictedAttributeValue(value);
		}

		public void setAttributeValueAsBoolean(Boolean b) {
			getSubmitAssetHandler().setPageChanges(true);
			String value = null;
			if (b != null)
				value = b.toString();
			getCustomAttribute().setUnrestrictedAttributeValue(value);
		}

		public void setAttributeValueAsDate(Date date) {
			getSubmitAssetHandler().setPageChanges(true);
			final String value;
			if (date != null){
				// Dates are stored as epoch milliseconds in decimal, for example "0" for the epoch
				// itself.
				value = Long.toString(date.getTime());
			} else {
				value = null;
			}
			getCustomAttribute().setUnrestrictedAttributeValue(value);
		}

		public void setRestrictedAttributeValue(NodeDescriptor value) {
			// The dummy is recognised by identity; choosing it clears the selection, and flags a
			// change, only when something was selected.
			if (value == getSubmitAssetHandler().getDummyNodeDescriptor()) {
				if (getRestrictedAttributeValue() != null) {
					getCustomAttribute().setRestrictedAttributeValues(new NodeDescriptor[0]);
					getSubmitAssetHandler().setPageChanges(true);
				}
			}
			else {
				// Any real descriptor replaces the whole selection with that single value.
				getCustomAttribute().setRestrictedAttributeValues(new NodeDescriptor[] { value });
				getSubmitAssetHandler().setPageChanges(true);
			}
		}

		/**
		 * The whole multi-select array is replaced and a change is flagged unconditionally.
		 */
		public void setRestrictedAttributeValues(NodeDescriptor[] values) {			
			getCustomAttribute().setRestrictedAttributeValues(values);
			getSubmitAssetHandler().setPageChanges(true);
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
	}
	
	/**
	 * Holds one message per field, each "" when there is no error; a later error for the same
	 * field overwrites an earlier one.
	 */
	public static class FieldErrors {
		private String name = "", version = "", community = "", shortDescription = "", type = "";
		public FieldErrors(){
			// No errors
		}
		public FieldErrors(FieldValidationError[] errors){
			if(errors.length > 0){
				final String required = WebMessages.getString("common_required");
				for(int i = 0; i < errors.length; i++){
					final FieldValidationError error = errors[i];
					// field ids: 1 type, 2 version, 3 community, 4 name, 5 short description
					switch(error.getFieldId()){
					case 1: type = error.isRequired() ? required : error.getErrorMessage(); break;
					case 2: version = error.isRequired() ? required : error.getErrorMessage(); break;
					case 3: community = error.isRequired() ? required : error.getErrorMessage(); break;
					case 4: name = error.isRequired() ? required : error.getErrorMessage(); break;
					case 5: shortDescription = error.isRequired() ? required : error.getErrorMessage(); break;
					default: break;
					}
				}
			}
		}
		public String getNameError(){
			return name;
		}
		public String getVersionError(){
			return version;
		}
		public String getCommunityError(){
			return community;
		}
		public String getShortDescriptionError(){
			return shortDescription;
		}
		public String getTypeError(){
			return type;
		}
	}
	
	/**
	 * The result is stored in request scope under "SubmitFieldErrors", so field validation runs at
	 * most once per request however many error getters the page binds.
	 */
	public FieldErrors getFieldErrors(){
		final Map requestScope = handler.getRequestScope();
		FieldErrors fieldErrors = (FieldErrors)requestScope.get("SubmitFieldErrors");
		if(fieldErrors == null){
			requestScope.put("SubmitFieldErrors", fieldErrors = new FieldErrors(handler.getValidationManager().validateFields()));
		}
		return fieldErrors;
	}
	
	/**
	 * action for add link button
	 */
	public String addLinkAttribute(){
		// Finds the entry for the current attribute URI and stores an anchor whose href and text
		// are HTML-escaped. A null URL, or one with the javascript scheme, stores nothing;
		// returning null keeps the user on the page.
		CustomAttributeEntry attr = getCustomAttribute(getCurrentAttributeURI());
		if(this.currentLinkAttributeValue != null && !isScriptUrl(this.currentLinkAttributeValue)){
			StringBuffer buffer = new StringBuffer();
			buffer.append("<a href=\"");
			buffer.append(escapeHtml(this.currentLinkAttributeValue));
			buffer.append("\">");
			if(this.currentLinkAttributeLabel != null && this.currentLinkAttributeLabel.length() > 0)
				buffer.append(escapeHtml(this.currentLinkAttributeLabel));
			else
				buffer.append(escapeHtml(this.currentLinkAttributeValue));
			buffer.append("</a>");
			attr.setAttributeValue(buffer.toString());
		}
		return null;
	}

	/**
	 * Returns true if the given link value uses the javascript: scheme,
	 * ignoring whitespace and control characters that browsers skip.
	 */
	private static boolean isScriptUrl(String value) {
		// Characters up to and including the space are dropped and the rest lowercased, so "JaVa
		// script:x" becomes "javascript:x" and is caught.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c > ' ') {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString().startsWith("javascript:");
	}

	/**
	 * Encodes the HTML special characters of the given text.
	 */
	private static String escapeHtml(String text) {
		// Replaces the five HTML-special characters, so a<"b" becomes a&lt;&quot;b&quot;; other
		// characters are copied.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The first call marks the page visited, which enables it in isEnabled, and touches the
	 * confirm and relationship pages through their handler getters. Pending changes reset review
	 * options and lifecycle. Custom attributes are validated to fill each entry's error message
	 * before errors are displayed. The hidden URL is cleared in every branch.
	 */
	public String doNextAction() {
		if (!visited) {
			// display confirmation and relationship URLs
			visited = true;
			handler.getSubmitAssetConfirm();
			handler.getSubmitAssetRelationship();
		}
		if (handler.isPageChanges()) {
			handler.setReviewOptions(null);
			handler.setLifecycle(null);
			handler.setPageChanges(false);
		}

		this.isValidCustomAttributes();
		displayErrors = true;

		String wizardPage = handler.getHiddenURL();
		// A null or empty hidden URL returns "next"; one containing "AssetInfo" returns "" to
		// redisplay this page; any other is passed to goToPage.
		if (wizardPage == null || wizardPage.length() <= 0 || wizardPage.indexOf("AssetInfo") != -1) {
			handler.setHiddenURL(null);
			if (wizardPage == null || wizardPage.length() <= 0 || wizardPage.indexOf("AssetInfo") == -1) {
				return "next";
			} else {
				return "";
			}
		} else {
			handler.setHiddenURL(null);
			return handler.goToPage(wizardPage);
		}
	}

	public String goToAssetConfirmPage() {
		// Clearing the hidden URL first makes doNextAction take its "next" branch, whose outcome
		// is discarded in favour of the confirm page.
		handler.setHiddenURL(null);
		doNextAction();
		return handler.goToAssetConfirmPage();
	}

	/**
	 * Validates on every call and wraps each custom attribute error in an error-severity
	 * FacesMessage with no detail text.
	 */
	public List getAttributeConstraintsErrors() {
		final List errors = new ArrayList();
		final CustomAttributeValidationError[] attributeErrors = handler.getValidationManager().validateCustomAttributes();
		for (final CustomAttributeValidationError error : attributeErrors) {
			errors.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, error.getErrorMessage(), null));
		}
		return errors;
	}

	/*
	 * Value binding methods
	 */
	public String getAssetName() {
		return handler.getManifestBuilder().getName();
	}

	public void setAssetName(String assetName) {
		handler.getManifestBuilder().setName(assetName);
	}

	/**
	 * Same rule as CustomAttributeEntry.getAssetVersion: the raw version in create-new-version
	 * mode, otherwise "1.0" when empty.
	 */
	public String getAssetVersion() {
		String version = handler.getManifestBuilder().getVersion();
		if( handler.isCreateNewVersionMode() || (version != null && version.length() > 0) )
			return version;		
		return "1.0";
	}

	/**
	 * Unlike the name and description setters, a version change flags page changes, which
	 * doNextAction turns into resetting review options and lifecycle.
	 */
	public void setAssetVersion(String assetVersion) {
		handler.getManifestBuilder().setVersion(assetVersion);
		handler.setPageChanges(true);
	}
	
	/**
	 * Looks only at the entries after the first five, using the messages set by
	 * isValidCustomAttributes.
	 */
	private boolean hasMoreAttrErrors(){
		final List<CustomAttributeEntry> moreAttrs = getMoreCustomAttributes();
		for (CustomAttributeEntry attr : moreAttrs) {
			String error = attr.getErrorMessage();
			if (null != error && error.length() > 0) {
				return true;
			}
		}
		return false;
	}
	
	// "More" link for attributes list.  Hidden when the additional attributes have errors
	public String getMoreAttrLinkStyle() {
		return !hasMoreAttrErrors() ? "" : "display: none";
	}

	// "Less" link for attributes list.  Shown only when the additional attributes have errors
	public String getLessAttrLinkStyle() {
		return hasMoreAttrErrors() ? "" : "display: none";
	}

	// Additional attributes table is css-hidden unless errors are present in those attributes
	public String getMoreAttrTableStyle() {
		// The hidden table is moved out of flow behind the page instead of being given display
		// none.
		return hasMoreAttrErrors() ? "" : "position: absolute; z-index: -1;";
	}

	/**
	 * The three style setters ignore their input because the styles are derived from the error
	 * state.
	 */
	public void setMoreAttrLinkStyle(String style) {
	}

	public void setLessAttrLinkStyle(String style) {
	}

	public void setMoreAttrTableStyle(String style) {
	}
	
	public String getAssetModifyVersion() {
		// Captured at the first read, so later edits to the version do not change this value for
		// the life of the bean.
		if (originalVersion == null) {
			originalVersion = handler.getManifestBuilder().getVersion();
		}
		return originalVersion;
	}

	public void setAssetModifyVersion(String version) {
		// no-op. Called from JSF but not needed
	}
	
	public String getShortDescription() {
		return handler.getManifestBuilder().getShortDescription();
	}

	public void setShortDescription(String shortDescription) {
		handler.getManifestBuilder().setShortDescription(shortDescription);
	}

	public String getDescription() {
		return handler.getManifestBuilder().getDescription();
	}

	public void setDescription(String description) {
		handler.getManifestBuilder().setDescription(description);
	}

	/**
	 * A different login user object, compared by identity, drops the cached community list so the
	 * next getGroups rebuilds it.
	 */
	public IUser getCurrentUser() {
		IUser loginUser = handler.getUser();
		if (loginUser != this.user) {
			// invalidate community list
			this.groups = null;
			this.user = loginUser;
		}

		return this.user;
	}

	/**
	 * Built once until cleared. In update mode the asset's community is added and skipped among
	 * the valid submit communities, so it appears once; the collator sort then places it by label
	 * like the others. A dummy entry is put first only when more than one community is listed, so
	 * communities B and A become [dummy, A, B].
	 */
	public List getGroups() {
		if (this.groups == null) {
			this.groups = new ArrayList();

			int currentGroup;
			if (handler.isUpdateMode()) {
				// For update mode, always insert the current community as the first alternative
				ResourceGroup rg = handler.getAssetForUpdate().getGroup();
				groups.add(new SelectItem(rg, rg.getName()));
				currentGroup = rg.getId();
			} // end if

			else
				currentGroup = -1;

			// Add "submit" (valid) groups
			final List<ResourceGroup> submitGroups = handler.getValidationManager().getValidSubmitResourceGroups();
			for (ResourceGroup submitGroup : submitGroups) {
				if (currentGroup != submitGroup.getId()) {
					this.groups.add(new SelectItem(submitGroup, submitGroup.getName()));
				}
			}

			// Sort the list
			Collections.sort(this.groups, new Comparator<SelectItem>() {
				// One collator per comparator, created with the handler's locale, so labels sort
				// by locale rules rather than by char code.
				Collator c = Collator.getInstance(handler.getLocale());

				public int compare(SelectItem e1, SelectItem e2) {
					return c.compare(e1.getLabel(), e2.getLabel());
				}
			});

			// Add a new community integration as needed
			if (this.groups.size() > 1) {
				ResourceGroup newGroup = handler.getDummyResourceGroup();
				this.groups.add(0, new SelectItem(newGroup, newGroup.getName()));
			}
		}

		return this.groups;
	}

	public void setGroups(List l) {
	}

	/**
	 * Defaults to the first list item, the dummy when several communities exist or the only one
	 * otherwise, and pushes it to the handler; stays null when the list is empty.
	 */
	public ResourceGroup getGroup() {
		if (this.group == null) {
			List memberGroups = getGroups();
			if (memberGroups.size() > 0) {
				group = (ResourceGroup) ((SelectItem) memberGroups.get(0)).getValue();
				handler.setGroup(group);
			}
		}
		return this.group;
	}

	public void setGroup(ResourceGroup group) {
		// mark the page as having changed if this value has changed
		if (this.group != group) {
			handler.setPageChanges(true);
			handler.setGroup(group);
			this.group = group;
			this.assetTypes = null;

			// invalidate save/submit buttons
			handler.setSaveButtonLabel(null);
			handler.setLifecycle(null);
		} // end if
	}

	/**
	 * Built once until cleared. In update mode a selected real type is listed first even when the
	 * user could not otherwise create it. For a real community, a null list of allowed type URIs
	 * admits every community type, a non-empty one only matching URIs, and an empty one none.
	 * Items hold data-layer copies from handler.copy.
	 */
	public List<SelectItem> getAssetTypes() {
		// lazy init of assetTypes
		if (this.assetTypes == null) {
			int currentAssetTypeID = -1;
			if (assetType != null && assetType != handler.getDummyAssetType() && handler.isUpdateMode()) {
				try {
					final AssetType at = AssetTypeManager.getInstance().getAssetType(assetType.getId());
					assetTypes = new ArrayList<SelectItem>(1);
					assetTypes.add(new SelectItem(handler.copy(at), at.getName()));
					currentAssetTypeID = at.getId();
				} catch (final IRepositoryAccess.AssetTypeNotFoundException atnfe) {
					// do nothing, this shouldn't happen
					// if the type was deleted since the update mode check
					// then the types returned below
					// shouldn't contain the invalid type anyways
				}
			} // end if

			if (getGroup() != null && getGroup() != handler.getDummyResourceGroup()) {
				final List<AssetType> types = AssetTypeManager.getInstance().getAssetTypes(getGroup());

				final List<String> typesForThisUser = handler.getValidationManager().getValidAssetTypesForCreate();
				if (typesForThisUser == null) {
					if (this.assetTypes == null)
						this.assetTypes = new ArrayList<SelectItem>(types.size());
					else
						((ArrayList) assetTypes).ensureCapacity(types.size() + assetTypes.size());
					for (final AssetType type : types) {
						// The type already listed by the update-mode step is replaced in place
						// rather than added a second time.
						if (type.getId() != currentAssetTypeID) {
							assetTypes.add(new SelectItem(handler.copy(type), type.getName()));
						} else {
							for (int j = 0; j < assetTypes.size(); j++) {
								if (((com.ibm.ram.common.data.AssetType) assetTypes.get(j).getValue()).getId() == currentAssetTypeID) {
									assetTypes.set(j, new SelectItem(handler.copy(type), type.getName()));
								}
							}
						}
					} // end for
				} // end if
				else if (!typesForThisUser.isEmpty()) {
					if (this.assetTypes == null)
						assetTypes = new ArrayList<SelectItem>(typesForThisUser.size());
					else
						((ArrayList) assetTypes).ensureCapacity(typesForThisUser.size() + assetTypes.size());

					final Iterator iter = types.iterator();
					while (iter.hasNext()) {
						final AssetType type = (AssetType) iter.next();
						for (String at : typesForThisUser) {
							if (at.equals(type.getURI()) && type.getId() != currentAssetTypeID) {
								assetTypes.add(new SelectItem(handler.copy(type), type.getName()));
							} else if (type.getId() == currentAssetTypeID) {
								for (int j = 0; j < assetTypes.size(); j++) {
									if (((com.ibm.ram.common.data.AssetType) assetTypes.get(j).getValue()).getId() == currentAssetTypeID) {
										assetTypes.set(j, new SelectItem(handler.copy(type), type.getName()));
									}
								}
							}
						}
					} // end for
				} // end if
			} // end if

			// sort the list
			if(assetTypes != null){
				Collections.sort(assetTypes, new Comparator<SelectItem>() {
					
					Collator c = Collator.getInstance(handler.getLocale());
					
					public int compare(SelectItem e1, SelectItem e2) {
						return c.compare(e1.getLabel(), e2.getLabel());
					}
				});
			} else {
				// With no list built, an immutable empty list is used; the size check below keeps
				// it from being added to.
				assetTypes = Collections.emptyList();
			}
			
			// Same rule as getGroups: a dummy type heads the list only when more than one type is
			// offered.
			if (assetTypes.size() > 1) {
				com.ibm.ram.common.data.AssetType newType = handler.getDummyPojoAssetType();
				assetTypes.add(0, new SelectItem(newType, newType.getName()));
			}


			// invalidate asset type if it is not in the list
			if (assetType != null && assetType != handler.getDummyAssetType()) {
				boolean assetTypeFound = false;
				for (SelectItem atype : assetTypes) {
					final com.ibm.ram.common.data.AssetType type = (com.ibm.ram.common.data.AssetType) atype.getValue();
					if (UtilitiesCommon.objectsEqual(type.getURI(), assetType.getURI())) {
						assetTypeFound = true;
						setAssetTypeId(type);
						break;
					} // end if
				} // end for

				if (!assetTypeFound) {
					setAssetTypeId(null);
				} // end if
			} // end if
		} // end if

		return this.assetTypes;
	}

	public void setAssetTypes(List<SelectItem> assetTypes) {
		handler.setPageChanges(true);
		this.assetTypes = assetTypes;
	}

	/**
	 * Derives the type from the selected list item when unset: the dummy item maps to the dummy
	 * type, and an id not found in the repository leaves it null.
	 */
	public AssetType getAssetType() {
		if (assetType == null) {
			final com.ibm.ram.common.data.AssetType type = getAssetTypeId();
			if (type == null) {
				assetType = null;
			} else if (type == handler.getDummyPojoAssetType()) {
				assetType = handler.getDummyAssetType();
			} else {
				try {
					assetType = AssetTypeManager.getInstance().getAssetType(type.getId());
				} catch (final IRepositoryAccess.AssetTypeNotFoundException atnfe) {

				}
			} // end if
		} // end if

		return this.assetType;
	}

	/**
	 * Defaults to the first list item, the dummy when several types exist, and writes its URI to
	 * the builder, null for the dummy. The repository type is assigned to the field directly,
	 * bypassing setAssetType, so no page change is flagged.
	 */
	public com.ibm.ram.common.data.AssetType getAssetTypeId() {
		if (pojoAssetType == null) {
			List<SelectItem> assetTypes = getAssetTypes();
			if (assetTypes.size() > 0) {
				pojoAssetType = (com.ibm.ram.common.data.AssetType) assetTypes.get(0).getValue();

				setAssetTypeURI(pojoAssetType);

				try {
					assetType = AssetTypeManager.getInstance().getAssetType(pojoAssetType.getId());
				} catch (final IRepositoryAccess.AssetTypeNotFoundException atnfe) {
					// do nothing
				}
			} // end if
		} // end if

		return this.pojoAssetType;
	}

	/**
	 * Returns the type's constraint groupings unless a relationship for the current community
	 * overrides them. The first relationship whose community id matches decides: override returns
	 * its constraints, otherwise the type's defaults are used. Without a type the immutable empty
	 * list is returned.
	 */
	public List getAssetTypeGroupings(){	
		final AssetType assetType = getAssetType();
		if (assetType != null ){
			if (assetType.getCommunityRelationships().isEmpty()){
				return assetType.getAssetTypeConfiguration().getConstraints();
			}
			else{
				final Iterator itr = assetType.getCommunityRelationships().iterator();
				while ( itr.hasNext()) {
					final AssetTypeCommunityRelationship comrel = (AssetTypeCommunityRelationship)itr.next();
					if ( getGroup().getId() == comrel.getCommunityId()){
						if ( comrel.isOverrideConstraints() ){
							return comrel.getAssetTypeConfiguration().getConstraints();
						}
						break;
					}
				}
				return assetType.getAssetTypeConfiguration().getConstraints();
			}
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Reads getAssetType() rather than the parameter; they match because setAssetType assigns the
	 * field before calling this, so that order must be kept.
	 */
	private void setAssetTypeURI(AssetType assetType)
	{
		String typeURI = null;
		if (assetType != null && assetType != handler.getDummyAssetType())
			typeURI = getAssetType().getURI();
		handler.getManifestBuilder().setAssetTypeLocalized(typeURI);
	} // end method

	/**
	 * The dummy or null writes a null type URI to the builder.
	 */
	private void setAssetTypeURI(com.ibm.ram.common.data.AssetType assetType)
	{
		String typeURI = null;
		if (assetType != null && assetType != handler.getDummyPojoAssetType())
			typeURI = assetType.getURI();
		handler.getManifestBuilder().setAssetTypeLocalized(typeURI);
	} // end method

	/**
	 * Only the same non-null object, by identity, returns early; anything else, null included,
	 * flags a change, writes the type URI and resets the save label and lifecycle. A new object
	 * also makes getCustomAttributes rebuild.
	 */
	public void setAssetType(AssetType assetType)
	{
		if (assetType != null && this.assetType != null &&  this.assetType == assetType)
			return;
		handler.setPageChanges(true);
		this.assetType = assetType;
		this.setAssetTypeURI(assetType);
		
		// invalidate save/submit buttons
		handler.setSaveButtonLabel(null);
		handler.setLifecycle(null);
	} // end method

	/**
	 * Called when the user picks a list item. Null clears the type, the dummy item maps to the
	 * dummy type, and a different id loads the repository type; the same id only records the item.
	 * An id missing from the repository leaves the type unchanged.
	 */
	public void setAssetTypeId(com.ibm.ram.common.data.AssetType type) {
		this.pojoAssetType = type;

		if (type == null) {
			setAssetType(null);
		} // end if

		else if (type == handler.getDummyPojoAssetType()){
			setAssetType(handler.getDummyAssetType());
		} else if ( assetType == null || type.getId() != assetType.getId() ){
			try {
				setAssetType(AssetTypeManager.getInstance().getAssetType(type.getId()));
			} catch (final IRepositoryAccess.AssetTypeNotFoundException atnfe) {

			}
		} // end if
	}

	/**
	 * Runs field validation on every call.
	 */
	public boolean isCompleted() {
		return isValidInput();
	}
	
	@Override
	public boolean isEnabled() {
		// Enabled in update or submit-like-another mode, or once doNextAction has run.
		return handler.isUpdateMode() || handler.isSubmitLikeAnotherMode() || visited;
	}
	
	/**
	 * Fills the page from an existing asset: the description in submit-like-another mode, an
	 * emptied version in create-new-version mode, the community and type when they are among the
	 * allowed choices, the tags in quoted form, and artifact URLs in the description made
	 * absolute.
	 */
	public void rehydrate(IAsset asset)
	{
		if (handler.isSubmitLikeAnotherMode()) {
			// Make a link to the similar asset.
			// The link URL must go to the server where the asset is being submitted to, not to the server where the base asset is located.
			final String serverPath = ConfigurationManager.getInstance().getProperty("ram.serverPath");
			// The link is built on the configured "ram.serverPath" property so it points at the
			// server receiving the submission.
			StringBuffer linkBuff = new StringBuffer(serverPath);
			CoreUtilities.createAssetDetailsLink(asset.getId(), asset.getVersion(), false, linkBuff);
			// Message arguments: {0} the link, {1} the base asset's name, {2} its description, or
			// "" when it has none.
			Object[] nlsArgs = new Object[] { linkBuff.toString(), asset.getName(), (asset.getDescription() != null ? asset.getDescription() : "") };
			handler.getManifestBuilder().setDescription(MessageFormat.format(WebMessages.getString("submit_wiz_describe_bean_8"), nlsArgs));
		}
		
		if (handler.isCreateNewVersionMode()) {
			handler.getManifestBuilder().setVersion("");
		} // end if


		if (asset.getGroup() != null)
		{		
			ResourceGroup rg = asset.getGroup();

			// The community is selected only when an allowed community has the same id; otherwise
			// the default from getGroup stays.
			final List types = getGroups();
			for (final Iterator iter = types.iterator(); iter.hasNext();) {
				final ResourceGroup itemResourcGroup = (ResourceGroup) ((SelectItem) iter.next()).getValue();
				if (rg.getId() == itemResourcGroup.getId()) {
					setGroup(itemResourcGroup);
					break;
				} // end if
			} // end for
		} // end if
		
		if (asset.getType() != null)
		{			
			AssetType at = asset.getType();
			// The type is set first so the update-mode step of getAssetTypes can list it when the
			// list is rebuilt; the loop then re-selects it through its list item.
			setAssetType(at);

			// Check if the asset type is valid based on user type/group
			for (final Iterator<SelectItem> iter = getAssetTypes().iterator(); iter.hasNext();) {
				final com.ibm.ram.common.data.AssetType itemAssetType = (com.ibm.ram.common.data.AssetType) iter.next().getValue();
				if (at.getId() == itemAssetType.getId()) {
					setAssetTypeId(itemAssetType);
					break;
				} // end if
			} // end for
		} // end if

		// Tags need to be reinserted with enclosing double-quotes.
		StringBuffer tagBuffer = new StringBuffer();
		AssetTag[] tagsForUpdate = handler.getTagsForUpdate();
		for (int i = 0; i < tagsForUpdate.length; ++i)
		{
			// TODO: Handling quotes within quotes?
			if (tagsForUpdate[i].getLabel().indexOf(" ") > -1) {
				tagBuffer.append("\"");
				tagBuffer.append(tagsForUpdate[i].getLabel());
				tagBuffer.append("\"");
			} // end if
			else {
				tagBuffer.append(tagsForUpdate[i].getLabel());
			} // end else
			
			if (i < tagsForUpdate.length - 1)
				tagBuffer.append(" ");
		} // end for
		tags = tagBuffer.toString();
		
		// TODO: Move to ManfestBuilder?
		// Convert relative artifact URLs in the description to absolute ones
		this.handler.getManifestBuilder().setDescription(
				DownloadUtilities.makeRelativeArtifactUrlsUpdateAbsolute(
						this.handler.getManifestBuilder().getDescription(),
						this.handler.getSubmitId())
		);
	}
	
	/**
	 * The reverse of the last step of rehydrate: links to the current server in the description
	 * are made relative.
	 */
	void processForUpdate() {
		// TODO: Move to ManfestBuilder?
		// Find any links that point to the current server and convert them to relative links.
		this.handler.getManifestBuilder().setDescription(DownloadUtilities.makeArtifactUrlsRelative(this.handler.getManifestBuilder().getDescription()));
	} // end processForUpdate method
	
	/*
	 * Tag setter/getter methods
	 */
	public String getTags() {
		return this.tags;
	}

	public void setTags(String tags) {
		// The prompt text shown in the empty field counts as no tags.
		if(!tags.equals(DEFAULT_TAGS))
			this.tags = tags;
		else
			this.tags = "";
	}

	public String getDefaultTags() {
		return DEFAULT_TAGS;
	}

	/**
	 * @return the tags entered: separated by spaces, a tag of several words in double quotes (as
	 *         {@link #rehydrate(IAsset)} writes them)
	 */
	AssetTag[] getAssetTags() {
		// Each match is either a quoted run, taken without its quotes, or a run of non-space,
		// non-quote characters, so web "data model" x yields web, data model and x. Null tags
		// yield an empty array.
		List<AssetTag> entered = new ArrayList<AssetTag>();
		Matcher matcher = TAG_PATTERN.matcher(tags == null ? "" : tags); //$NON-NLS-1$
		while (matcher.find()) {
			entered.add(new AssetTag(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
		}
		return entered.toArray(new AssetTag[entered.size()]);
	}

	/**
	 * The values are the fixed scale keys stored in the builder; only the labels are localized.
	 */
	public List getTimeScaleList() {
		List list = new ArrayList();
		list.add(new SelectItem("person hours", CoreMessages
				.getString(ManifestBuilder.getNLSKey("person hours"))));
		list.add(new SelectItem("person days", CoreMessages
				.getString(ManifestBuilder.getNLSKey("person days"))));
		list.add(new SelectItem("person months", CoreMessages
				.getString(ManifestBuilder.getNLSKey("person months"))));
		list.add(new SelectItem("person years", CoreMessages
				.getString(ManifestBuilder.getNLSKey("person years"))));
		return list;
	}

	/**
	 * Formats the amount in ct[0] with the localized scale of ct[1] through the "metric.time"
	 * pattern; "" when no time is set.
	 */
	public String getConfirmCreationTime() {
		String creationTime;
		String [] ct = handler.getManifestBuilder().getCreationTime();
		if (ct != null) {
			creationTime = java.text.MessageFormat.format(CoreMessages
					.getString("metric.time"), ct[0], CoreMessages
					.getString(ManifestBuilder.getNLSKey(ct[1])));
		} else {
			creationTime = "";
		}
		return creationTime;
	}

	/**
	 * With no creation time set, the first scale value, "person hours", is returned.
	 */
	public String getCreationTimeScale() {
		String [] cTime = handler.getManifestBuilder().getCreationTime();
		String time = "";
		if (cTime != null) {
			time = CoreMessages
					.getString(ManifestBuilder.getNLSKey(cTime[1]));
		} else {
			time = (String)((SelectItem)((List)getTimeScaleList()).get(0)).getValue(); 
		}
		return time;
	}

	/**
	 * Keeps the current amount, "" when there is none, and stores the pair [amount, scale].
	 */
	public void setCreationTimeScale(String creationTimeScale) {
		handler.getManifestBuilder().setCreationTime(
				new String[] {
						getCreationTime() == null ? "" : getCreationTime()
								.toString(), creationTimeScale });
	}

	/**
	 * Same formatting as getConfirmCreationTime, for the usage time.
	 */
	public String getConfirmUsageTime() {
		String usageTime;
		String [] ut = handler.getManifestBuilder().getUsageTime();
		if (ut != null) {
			usageTime = java.text.MessageFormat.format(CoreMessages
					.getString("metric.time"), ut[0], CoreMessages
					.getString(ManifestBuilder.getNLSKey(ut[1])));
		} else {
			usageTime = "";
		}
		return usageTime;
	}

	/**
	 * With no usage time set, the first scale value, "person hours", is returned.
	 */
	public String getUsageTimeScale() {
		String [] uTime = handler.getManifestBuilder().getUsageTime();
		String time = "";
		if (uTime != null) {
			time = CoreMessages
					.getString(ManifestBuilder.getNLSKey(uTime[1]));
		} else {
			time = (String)((SelectItem)((List)getTimeScaleList()).get(0)).getValue(); 
		}
		return time; 
	}

	/**
	 * Keeps the current usage amount, "" when there is none, and stores the pair [amount, scale].
	 */
	public void setUsageTimeScale(String usageTimeScale) {
		handler.getManifestBuilder().setUsageTime(
				new String[] {
						getUsageTime() == null ? "" : getUsageTime()
								.toString(), usageTimeScale });
	}

	/**
	 * An empty amount means no time; otherwise Double.valueOf parses it, so "2.5" gives 2.5 and
	 * non-numeric text throws NumberFormatException.
	 */
	public Double getCreationTime() {
		String[] cTime = handler.getManifestBuilder().getCreationTime();
		Double time = null;
		// an empty time read back from the manifest means no time
		if (cTime != null && !"".equals(cTime[0])){
			time = Double.valueOf(cTime[0]);
		}
		return time;
	}

	/**
	 * Keeps the current scale; 3.0 is stored as ["3.0", scale], and null as an empty amount.
	 */
	public void setCreationTime(Double creationTime) {
		handler.getManifestBuilder().setCreationTime(
				new String[] {
						creationTime == null ? "" : creationTime
								.toString(), getCreationTimeScale() });
	}

	public Double getUsageTime() {
		String [] uTime =  handler.getManifestBuilder().getUsageTime();
		Double time = null;
		// an empty time means no time
		if (uTime != null && !"".equals(uTime[0])){
			time = Double.valueOf(uTime[0]);
		}
		return time;
	}

	/**
	 * Inner rather than static so it reaches the outer current attribute URI; the first user's uid
	 * is stored, any further results are ignored, and "" is returned.
	 */
	public class UserSearchResultHandler implements UserSearchDialog.UserSearchDialogHandler {
		public String handleSearchResults( SearchUserResultEntry[] results, boolean replace ) throws Exception {
			IUser[] users = UserSearchUtilities.getTargetUsers(results);
			if( users.length > 0 ){
				CustomAttributeEntry attr = getCustomAttribute( getCurrentAttributeURI() );
				if( attr != null ){
					attr.setAttributeValue(users[0].getUid());
				}
			}
			return "";
		}
	}
	
	public UserSearchDialog.UserSearchDialogHandler getUserSearchDialogHandler(){
		// Created on first request and reused afterwards.
		if (userSearchResultHandler == null) {
			userSearchResultHandler = new UserSearchResultHandler();
		}
		return userSearchResultHandler;
	}
	
	public String getCurrentAttributeURI(){
		return currentAttributeUri;
	}
	
	public void setCurrentAttributeURI(String uri){
		this.currentAttributeUri = uri;
	}
	
	public String getCurrentLinkAttributeValue(){
		return this.currentLinkAttributeValue;
	}
	
	public String getCurrentLinkAttributeLabel(){
		return this.currentLinkAttributeLabel;
	}
	
	public void setCurrentLinkAttributeValue( String value ){
		this.currentLinkAttributeValue = value;
	}
	
	public void setCurrentLinkAttributeLabel( String label ){
		this.currentLinkAttributeLabel = label;
	}
	
	/**
	 * Linear search by URI string; returns null when no entry matches, including for a null URI.
	 */
	protected CustomAttributeEntry getCustomAttribute( String uri ){
		Iterator attributes = getCustomAttributes().iterator();
		while( attributes.hasNext() ){
			CustomAttributeEntry attr = (CustomAttributeEntry) attributes.next();
			if( attr.getURIString().equals(uri) )
				return attr;
		}
		return null;
	}

	public void setUsageTime(Double usageTime) {
		handler.getManifestBuilder().setUsageTime(
				new String[] {
						usageTime == null ? "" : usageTime
								.toString(), getUsageTimeScale() });
	}

	/**
	 * Compared by identity, so a different object for the same type still counts as a change.
	 */
	private boolean hasAssetTypeChanged(AssetType assetType){
		if(assetType != currentAssetType){
			return true;
		}
		return false;
	}
	
	/**
	 * @return list of CustomAttribute wrapper objects for the selected type
	 */
	public List<CustomAttributeEntry> getCustomAttributes() {
		// Rebuilt when nothing is cached or the type field holds another object. Definitions for
		// all resolved, non-self-defined updates are fetched in one call, and the updates are
		// ordered by the type's groupings; without a type the list stays empty. The gadget
		// attribute is left out.
		if (customAttributes == null || hasAssetTypeChanged(assetType) ) {
			
			List orderedList = new ArrayList();
			currentAssetType = assetType;
			final Map<String, ManifestBuilder.CustomAttributeUpdate> bldrAttributes = handler.getManifestBuilder().getCustomAttributeUpdates();
			// collect the URIs of all resolved, non self-defined attributes
			final List<String> uriList = new ArrayList<String>();
			for (ManifestBuilder.CustomAttributeUpdate attr : bldrAttributes.values()) {
				if (attr.isResolved() && !attr.isSelfDefined()){
					uriList.add(attr.getURIString());
				}
			}
			String[] uris = (String[]) uriList.toArray(new String[uriList.size()]);
			Map<String, Attribute> attrMap = AssetTypeManager.getInstance().getAttributes(uris);
			if (currentAssetType != null) {
				List cgs = getAssetTypeGroupings();
				orderedList = Utilities.orderAttributes(cgs, bldrAttributes.values(), handler.getManifestBuilder().getManifestResourceSet());
			}
			
			customAttributes = new ArrayList(orderedList.size());
			for (final Iterator iterator = orderedList.iterator(); iterator.hasNext();){
				ManifestBuilder.CustomAttributeUpdate attrUpdate = (ManifestBuilder.CustomAttributeUpdate) iterator.next();
				if(attrUpdate.isSelfDefined() && AssetGadgetService.GADGET_ATTR_NAME.equals(attrUpdate.getName())){
					continue;
				}
				final Attribute attr = attrMap.get(attrUpdate.getURIString());
				// Each entry captures the current community id and user uid, so a community must
				// be selected whenever there are attributes to list.
				customAttributes.add(new CustomAttributeEntry(attrUpdate.getURIString(), attr, getGroup().getId(), this.getCurrentUser().getUid()));
			}
		}
		
		return customAttributes;
	}
	
	/**
	 * If attributes size < 5 then all attributes are returned; 
	 * the first 5 attributes will be returned otherwise;
	 * 
	 * @return the first 5 attributes in customAttributes.
	 */
	public List<CustomAttributeEntry> getInitCustomAttributes(){
		// A view backed by the cached list, for example the first five of seven entries or all
		// three of three.
		int length = getCustomAttributes().size();
		int toIndex = 0;
		if(length >= 5){
			toIndex = 5;
		} else {
			toIndex = length;
		}
		return getCustomAttributes().subList(0, toIndex);
	}
	
	/**
	 * If attributes size <= 5, an empty list will be returned; otherwise, the attributes after the first 5 will be returned.
	 * 
	 * @return attributes after the first 5;
	 */
	public List<CustomAttributeEntry> getMoreCustomAttributes(){
		// With seven entries this returns the view holding the sixth and seventh.
		if(getCustomAttributes().size() > 5){
			return getCustomAttributes().subList(5, getCustomAttributes().size());
		}
		
		// An empty list rather than null: hasMoreAttrErrors iterates over it.
		return Collections.emptyList();
	}
	
	/**
	 * Builds an array of community descriptions
	 * 
	 * @return the populated script tags
	 */
	public String getCommunityDescriptionJS() {
		// Emits a JavaScript map from community id to description for every listed community with
		// a non-empty description; descriptions pass through escapeDoubleQuotes so they fit in a
		// quoted string literal.
		final StringBuffer buffer = new StringBuffer();
		buffer.append("\n<script type=\"text/javascript\">");
		buffer.append("\n\tvar communityMap = new Array();"); // the map
		
		// add each community's description to the map
		final Iterator iter = getGroups().iterator();
		while( iter.hasNext() ){
			final SelectItem item = (SelectItem)iter.next();
			final ResourceGroup community = (ResourceGroup)item.getValue();
			if( !UtilitiesCommon.isEmptyString(community.getDescription()) ){
				buffer.append("\n\tcommunityMap[\"");
				buffer.append(community.getId());
				buffer.append("\"]=\"");
				buffer.append(escapeDoubleQuotes(community.getDescription()));
				buffer.append("\";\n");
			}
		}
		
		buffer.append("\n</script>\n");
		return buffer.toString();
	}
	
	public String removeUser(){
		// The URI arrives encoded as in getEncodedURIString; a null value goes through
		// setAttributeValue, which does not flag a page change. Returning null keeps the user on
		// the page.
		String uri = (String) handler.getRequestParam().get("attrUri");
		
		if(uri != null){
			try {
				uri = URLDecoder.decode(uri, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// ignore
			}
			
			CustomAttributeEntry attr = getCustomAttribute(uri);
			if(attr != null){
				attr.setAttributeValue(null);
			}
		}
		
		return null;
	}
	
	/**
	 * Adds a backslash before any double quotes or backslashes in the specified string
	 * and replaces line breaks with br tags
	 * @param string the string to escape
	 * @return the escaped string
	 */
	private String escapeDoubleQuotes(String string) {
		// A buffer is created only at the first character needing a change, copying the unchanged
		// prefix, so unchanged input is returned as is. A CR-LF pair becomes one br tag, a lone CR
		// or LF one each, so a"b followed by CR-LF then c becomes a\"b<br/>c.
		if (string == null)
			return null;
		StringBuffer buffer = null;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			
			// replace new lines with line breaks
			if (c == '\r' && i + 1 < string.length() && string.charAt(i+1) == '\n') {
				if (buffer == null) {
					buffer = new StringBuffer(string);
					buffer.setLength(i);
				}
				buffer.append("<br/>");
				i++;
			} else if (c == '\r' || c == '\n') {
				if (buffer == null) {
					buffer = new StringBuffer(string);
					buffer.setLength(i);
				}
				buffer.append("<br/>");
			} else if (c == '"' || c == '\\') {
				if (buffer == null) {
					buffer = new StringBuffer(string);
					buffer.setLength(i);
				}
				buffer.append('\\').append(c);
			} else if (buffer != null)
				buffer.append(c);
		}
		return buffer == null ? string : buffer.toString();
	}
	
	/**
	 * Ignores its input.
	 */
	public void setAssetTypeDescriptionJS(String js) {		
	}
	
	/**
	 * @return true if valid, false otherwise
	 */
	public boolean isValidCustomAttributes() {
		// Clears every entry's message, then gives each the first error with its URI: the
		// localized required text when the attribute is required and unset, otherwise the error's
		// own message. Returns true only when validation found no errors at all, including errors
		// for attributes not in the list.
		CustomAttributeValidationError[] errors = handler.getValidationManager().validateCustomAttributes();
		List attributes = getCustomAttributes();
		
		String required = errors.length > 0 ? WebMessages.getString("common_required") : null;
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			CustomAttributeEntry cae = (CustomAttributeEntry) iter.next();
			cae.errorMessage = null; // clear the error message
			for ( int i = 0; i < errors.length; i++){
				if (errors[i].getURIString().equals(cae.getURIString())) {
					if (cae.isRequired() && !cae.isSet())
						cae.errorMessage = required;
					else
						cae.errorMessage = errors[i].getErrorMessage();
					break;					
				}
			}
		}
		
		if (errors.length == 0)
			return true;
		else
			return false;
	}

	private boolean isValidInput() {
		// Valid only when field validation reports no problems.
		final int problems = handler.getValidationManager().validateFields().length;
		if (problems == 0) { 
			return true;
		}
		return false;
	}
	
	public boolean isDisplayErrors() {
		// Starts false and becomes true once doNextAction has run, so errors are shown only after
		// the first Next.
		return displayErrors;
	}

	public void setDisplayErrors(boolean display) {
		displayErrors = display;
	}
	
	  public String getVersionHelp(){
	         // The base asset's version is passed only in create-new-version mode; otherwise null.
	         boolean isCreateNewVersionMode = handler.isCreateNewVersionMode();
	         return com.ibm.ram.internal.common.util.Utilities
	           .getVersionHelp(isCreateNewVersionMode, isCreateNewVersionMode ? handler.getAssetForUpdate().getVersion() : null);
	   }
}
