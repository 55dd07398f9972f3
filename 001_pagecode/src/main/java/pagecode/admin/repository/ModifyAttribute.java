/*
 * Backs a JSF page that creates or edits a repository attribute. A UIAttribute editing model is
 * kept in the HTTP session between requests, under a key built from the attribute type or URI. On
 * submit the model is validated and written to AssetTypeManager as a restricted or unrestricted
 * Attribute. UIAttribute holds the name, description, type, an ordered list of preset values and a
 * configuration map that is encoded to XML when saved. UIXMLArtifactAttributeConstraint edits an
 * XML artifact constraint and can test it against a sample file whose path is kept in the session.
 * Page methods reach the model through getAttribute, which loads or creates it on first use;
 * doUpdate and doRevert drop the session copy when the page is left.
 */
package pagecode.admin.repository;

import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.common.emf.AttributeSetting;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.NamespaceMapping;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.data.XMLArtifactAttributeConstraint;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.internal.common.util.XMLUtility;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;

public class ModifyAttribute extends RepositoryAdministrationPageCodeBase {

	/**
	 * Prefix of the session key for the editing model; getPersistKey supplies the suffix, so a
	 * create page and an edit page keep separate copies.
	 */
	public static final String ATTRIBUTE_SESSION_KEY = "modifyAttribute_";
	/**
	 * Session key for the path of the uploaded sample XML file, shared by
	 * doUploadSampleXMLDocument, getSampleFile and setDeleteSample.
	 */
	private static final String SAMPLE_FILE_PATH_KEY = "SAMPLE_XML_FILE_PATH";

	/**
	 * Cached editing model; getAttribute fills it from the session, from the repository or from a
	 * new type.
	 */
	private UIAttribute attribute;
	/**
	 * URL-decoded attribute URI taken from the "auri" request context value; getAttributeURI fills
	 * it lazily.
	 */
	private String attrURI;
	private UIData valuesTable;
	private String newValue;
	/**
	 * Set only when a new attribute is built from a type, so it stays null while an existing
	 * attribute is edited.
	 */
	private String atype;
	
	
	/*
	 * Just class to add some display logic to the
	 * Attribute Setting
	 */
	public class AttributeValue {
		/**
		 * Text of one preset value, which becomes an AttributeSetting name when saved.
		 */
		private String value;
		/**
		 * One-based ordering key; lists are sorted on it before values are added, removed or
		 * saved.
		 */
		private int position;
		
		/**
		 * Equality compares only the value text, so addValue treats two entries with the same text
		 * and different positions as duplicates.
		 */
		@Override
		public boolean equals(Object obj) {
			return value.equals(((AttributeValue)obj).getValue());
		}
		public AttributeValue(int position, String value)
		{
			this.position = position;
			this.value=value;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
		
		
	}
	
	/**
	 * Page-side copy of an Attribute being edited or created; changes stay here until doEdit or
	 * doUpdate copy them into a repository Attribute.
	 */
	public class UIAttribute {

		private String name;
		private String description;
		/**
		 * Holds defaults and ranges under the keys "default value", "minimum date", "maximum
		 * date", "minimum number" and "maximum number"; dates are stored as Long milliseconds.
		 */
		private Map configuration = new HashMap();
		private List<AttributeValue> values;
		private boolean multiSelect = false;
		/**
		 * Source repository attribute, or null for a new one, which is how isEdit tells the two
		 * cases apart.
		 */
		private Attribute attribute;
		private AttributeConstants.Type type;
		/**
		 * Name at load time, so isValidAttribute can skip the attribute's own entry when it looks
		 * for name clashes after a rename.
		 */
		private String originalName;
		private List<Libraries.UILibrary> libraries;
		/**
		 * Built lazily from the configuration map by getXMLArtifactAttributeConstraint.
		 */
		private UIXMLArtifactAttributeConstraint fXMLArtifactAttributeConstraint;

		public UIXMLArtifactAttributeConstraint getXMLArtifactAttributeConstraint() {
			// On first call, builds the constraint from the configuration map; if that throws, an
			// empty constraint is used instead, so callers get a non-null value.
			if(fXMLArtifactAttributeConstraint == null) {
				try {
					XMLArtifactAttributeConstraint constr = new XMLArtifactAttributeConstraint(this.configuration);
					fXMLArtifactAttributeConstraint = new UIXMLArtifactAttributeConstraint(constr);
				}
				catch(Exception e) {
					fXMLArtifactAttributeConstraint = new UIXMLArtifactAttributeConstraint(new XMLArtifactAttributeConstraint());
				}
			}
			return fXMLArtifactAttributeConstraint;
		}


		/**
		 * Copies an existing attribute; for a restricted one each setting becomes a value with
		 * position i+1, so three settings get positions 1, 2 and 3.
		 */
		public UIAttribute(Attribute sourceAttribute) {

			setName(sourceAttribute.getName());
			setOriginalName(sourceAttribute.getName());
			setDescription(sourceAttribute.getDescription());

			if (sourceAttribute.isRestricted()) {
				AttributeRestricted attrRest = (AttributeRestricted)sourceAttribute;
				if (attrRest.getSettings() != null ) {
					for (int i=0; i<attrRest.getSettings().size(); i++) {
						addValue(i + 1, ((AttributeSetting)attrRest.getSettings().get(i)).getName());
					}
				}

				// The stored flag is a single-setting flag, so multi-select is its inverse.
				setMultiSelect(!attrRest.isSingleSetting());
			} else {
				AttributeUnrestricted attrUnrest = (AttributeUnrestricted)sourceAttribute;
				setMultiSelect(!attrUnrest.isSingleSetting());
			}

			String config = sourceAttribute.getConfiguration();
			if(config != null){
				// The configuration text is XML; if it decodes to null, the empty map from the
				// field initializer stays in place.
				Map tempConfig = Utilities.decodeXML(sourceAttribute.getConfiguration());
				if (tempConfig != null) {
					configuration = tempConfig;
				}
			}
			attribute = sourceAttribute;
			type = sourceAttribute.getAttributeType();
		}

		/**
		 * Starts a new attribute from a type name; Type.valueOf throws IllegalArgumentException
		 * for a name that is not a constant.
		 */
		public UIAttribute(String type) {
			this.type = AttributeConstants.Type.valueOf(type);
		}
		
		/**
		 * Returns an empty string for a new attribute that has no repository source yet.
		 */
		public String getURI(){
			if(attribute != null){
				return attribute.getUriString();
			}
			return "";
		}

		/**
		 * Adds a non-null value only if no entry has equal text, so adding "red" twice keeps one
		 * entry; a null value is always added.
		 */
		public void addValue(int i, String value) {

			if (value == null || !getValues().contains(new AttributeValue(i, value))) {
				getValues().add(new AttributeValue(i, value));
			}
		}

		/**
		 * Appends at position size+1; with three values present, the new one gets position 4.
		 */
		public void addValue(String value) {

			addValue(getValues().size()+1, value);
		}
		
		public String getOriginalName(){
			return originalName;
		}
		
		public Attribute getAttribute(){
			return attribute;
		}
		
		public String getConfigurationString(){
			return Utilities.encodeToXML(configuration);
		}
		
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		/**
		 * Every default getter reads the same "default value" key and returns null unless the
		 * stored object has the matching class, so a date default read through getDefaultNumber
		 * gives null.
		 */
		public String getDefaultBoolean(){
			Object value = configuration.get("default value");
			if(value != null && value instanceof Boolean){
				return ((Boolean)value).toString();
			}
			return null;
		}
		
		public Date getDefaultDate() {
			Date date = null;
			Object value = configuration.get("default value");
			if(value != null && value instanceof Long){
				date = new Date(((Long)value).longValue());
			}
			return date;
		}
		
		public Double getDefaultNumber(){
			
			Object value = configuration.get("default value");
			if(value != null && value instanceof Double){
				return (Double)value;
				
			}
			return null;
		}
		
		public String getDefaultText(){
			Object value = configuration.get("default value");
			if(value != null && value instanceof String){
				return (String)value;
			}
			return null;
		}
		
		
		public String getType(){
			return type.toString();
		}
		public String getTypeUIString(){
			return WebMessages.getString("label_attribute_"+getType());
		}

		public AttributeConstants.Type getAttributeType(){
			return type;
		}
		
		/**
		 * The stored Long is treated as epoch milliseconds and turned back into a Date.
		 */
		public Date getMinimumDate(){
			Date date = null;
			Long longDate = (Long)configuration.get("minimum date");
			if (longDate != null)
				date = new Date(longDate.longValue());
			return date;
		}
		
		public Date getMaximumDate(){
			Date date = null;
			Long longDate = (Long)configuration.get("maximum date");
			if (longDate != null)
				date = new Date(longDate.longValue());
			return date;
		}
		
		public Double getMinimumNumber(){
			return (Double)configuration.get("minimum number");
		}
		
		public Double getMaximumNumber(){
			return (Double)configuration.get("maximum number");
		}
		
		
		/**
		 * Creates the list on first access, so callers never get null.
		 */
		public List<AttributeValue> getValues() {

			if (values == null) {
				values = new ArrayList<AttributeValue>();
			}
			return values;
		}

		/**
		 * Removes by list index, not by the position field.
		 */
		public void removeValue(int index) {

			getValues().remove(index);
		}

		public void setOriginalName(String name){
			originalName = name;
		}
		
		/**
		 * Leading and trailing blanks are trimmed, so "  size " is stored as "size".
		 */
		public void setName(String name) {
			
			if (name != null) {
				name = name.trim();
			}
			this.name = name;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		
		/**
		 * An empty or null string clears the default instead of storing false.
		 */
		public void setDefaultBoolean(String value){
			if(value != null && value.length() > 0){
				configuration.put("default value", Boolean.valueOf(value));
			}
			else{
				configuration.remove("default value");
			}
		}
		
		/**
		 * The date is stored whether or not it lies within the inclusive min and max bounds; a
		 * date outside them also adds an error message, and that message makes doUpdate stay on
		 * the page.
		 */
		public void setDefaultDate(Date date) {
			if(date != null){
				Date min = getMinimumDate();
				Date max = getMaximumDate();
				if((min == null || date.after(min) || date.equals(min))
					&& (max == null ||date.before(max) || date.equals(max))){
					configuration.put("default value", new Long(date.getTime()));
				}
				else{
					configuration.put("default value", new Long(date.getTime()));
					String msg = WebMessages.getString("ModifyAttribute_Error_DefaultValueOutOfRange");
					FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null));
				}
			}
			else{
				configuration.remove("default value");
			}

		}
		
		/**
		 * Works like setDefaultDate: with min 1.0 and max 10.0, a value of 12.0 is stored and an
		 * error message is queued for the page.
		 */
		public void setDefaultNumber(Double number){
			if(number != null){
				Double min = getMinimumNumber();
				Double max = getMaximumNumber();
				if((min == null || number >= min)
					&& (max == null || number <= max)){
					configuration.put("default value", number);
				}
				else{
					configuration.put("default value", number);
					String msg = WebMessages.getString("ModifyAttribute_Error_DefaultValueOutOfRange");
					FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null));
				}
			}
			else{
				configuration.remove("default value");
			}
		}
		
		public void setDefaultText(String text){
			if(text != null && text.length() > 0){
				configuration.put("default value", text);
			}
			else{
				configuration.remove("default value");
			}
		}
		
		/**
		 * True for an existing restricted attribute, or whenever at least one preset value has
		 * been entered.
		 */
		public boolean isUsePresetValues() {
			if (attribute != null && attribute.isRestricted() || !getValues().isEmpty()) {
				return true;
			}
			return false;
		}

		/**
		 * A RESOURCE attribute is always multi-select; for others the flag counts only with preset
		 * values or a LINK or USER type. For example, a text attribute with no values and the flag
		 * set gives false.
		 */
		public boolean isMultiSelect() {
			
			if (getType().equals(AttributeConstants.RESOURCE)
					|| (isUsePresetValues() || getType().equals(AttributeConstants.LINK) || getType().equals(AttributeConstants.USER))
					&& multiSelect) {
				return true;
			}
			return false;
		}
		
		public void setMultiSelect(boolean value){
			
			this.multiSelect=value;
		}
		
		/**
		 * A null type falls back to text.
		 */
		public void setType(String type) {
			if(type != null)
			{
				this.type = AttributeConstants.Type.valueOf(type);
				
			}
			else{
				this.type = AttributeConstants.Type.text;
			
			}

		}
		
		/**
		 * Null removes the bound, so the range check in setDefaultDate then treats that side as
		 * open.
		 */
		public void setMinimumDate(Date date) {
			if(date != null)
			{
				configuration.put("minimum date", new Long(date.getTime()));
			}else{
				configuration.remove("minimum date");
			}

		}
		
		public void setMaximumDate(Date date) {
			if(date != null)
			{
				configuration.put("maximum date", new Long(date.getTime()));
			}else{
				configuration.remove("maximum date");
			}

		}
		
		public void setMinimumNumber(Double value){
			if(value != null){
				configuration.put("minimum number", value);
			}else{
				configuration.remove("minimum number");
			}
		}
		
		public void setMaximumNumber(Double value){
			if(value != null){
				configuration.put("maximum number", value);
			}else{
				configuration.remove("maximum number");
			}
		}

		public void setLibraries(List<Libraries.UILibrary> libraries) {
			this.libraries=libraries;
		}
		
		/**
		 * Loads the libraries that reference this attribute on first call and caches them. Each
		 * display name except the last gets ", " appended, so three libraries A, B, C show as "A,
		 * ", "B, ", "C" and can be shown joined. This reads attribute.getUriString, so it expects
		 * an attribute loaded from the repository.
		 */
		public List<Libraries.UILibrary> getLibraries() {
			
			if(this.libraries==null){
				
				Collection<IRepositoryAccess.LibraryAsset> collection = 
					getRAMRepositoryAccess().getLibraryAsset(IRepositoryAccess.LibraryEntryType.attribute, attribute.getUriString());
				
				List<Libraries.UILibrary> uilibs = new ArrayList<Libraries.UILibrary>();
				
				if(collection!=null){
					int c=0;
					for(IRepositoryAccess.LibraryAsset libraryAsset:collection){
						Libraries.UILibrary uilib = new Libraries.UILibrary(libraryAsset);
						if(c++<collection.size()-1){
							uilib.setDisplayName(uilib.getDisplayName()+", ");
						}
						uilibs.add(uilib);
					}
				}
				setLibraries(uilibs);
			}
			
			return this.libraries;
		}
	}
	
	/**
	 * Page model for the XML artifact constraint. Setters with side effects act as commands bound
	 * to form fields, and the sample file path lives in the session so it outlives a single
	 * request.
	 */
	public class UIXMLArtifactAttributeConstraint {

		private XMLArtifactAttributeConstraint fConstraint;
		private UINamespaceMapping fNewNamespaceMapping;
		private HtmlFileupload fNewSampleXMLFile;
		private String fNewSampleXMLFileName;
		private List fXMLConstraintTestResults;
		private String fSelectedNamespaceMappingPrefix;
		private String fDeleteNamespaceMappingPrefix;
		private String fSelectedFileType;
		private String fDeleteFileType;
		private String fNewFileType;
		private File fSampleXMLFile;
		private String fDeleteSample;

		public UIXMLArtifactAttributeConstraint(XMLArtifactAttributeConstraint constraint) {
			fConstraint = constraint;
		}

		/**
		 * @return the selectedNamespaceMappingPrefix
		 */
		public String getSelectedNamespaceMappingPrefix() {
			return fSelectedNamespaceMappingPrefix;
		}

		/**
		 * @param selectedNamespaceMappingPrefix the selectedNamespaceMappingPrefix to set
		 */
		public void setSelectedNamespaceMappingPrefix(String selectedNamespaceMappingPrefix) {
			fSelectedNamespaceMappingPrefix = selectedNamespaceMappingPrefix;
		}

		/**
		 * @return the deleteNamespaceMappingPrefix
		 */
		public String getDeleteNamespaceMappingPrefix() {
			return fDeleteNamespaceMappingPrefix;
		}

		/**
		 * @param deleteNamespaceMappingPrefix the deleteNamespaceMappingPrefix to set
		 */
		public void setDeleteNamespaceMappingPrefix(String deleteNamespaceMappingPrefix) throws Exception {
			fDeleteNamespaceMappingPrefix = deleteNamespaceMappingPrefix;
			if (fDeleteNamespaceMappingPrefix != null && fDeleteNamespaceMappingPrefix.equals("") == false) { //$NON-NLS-1$
				doDeleteNamespaceMapping(fDeleteNamespaceMappingPrefix);
			}
			fDeleteNamespaceMappingPrefix = null;
		}

		/**
		 * @return the selectedFileType
		 */
		public String getSelectedFileType() {
			return fSelectedFileType;
		}

		/**
		 * @param selectedFileType the selectedFileType to set
		 */
		public void setSelectedFileType(String selectedFileType) {
			fSelectedFileType = selectedFileType;
		}

		/**
		 * @return the newFileType
		 */
		public String getNewFileType() {
			return fNewFileType;
		}

		/**
		 * @param newFileType the newFileType to set
		 */
		public void setNewFileType(String newFileType) {
			this.fNewFileType = newFileType;
		}

		/**
		 * @return the sample file
		 */
		public File getSampleFile() {
			// The file is built from the session path on first call; it stays null until a sample
			// has been uploaded.
			if(fSampleXMLFile == null) {
				Map scope = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
				String path = (String) scope.get(ModifyAttribute.SAMPLE_FILE_PATH_KEY);
				if(path != null) {
					fSampleXMLFile = new File(path);
				}
			}
			return fSampleXMLFile;
		}

		public String getDeleteSample() {
			return fDeleteSample;
		}

		/**
		 * Any non-empty value removes the stored sample path and the cached file.
		 */
		public void setDeleteSample(String deleteSample) {
			if(deleteSample != null && !"".equals(deleteSample)) {
				Map scope = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
				scope.remove(ModifyAttribute.SAMPLE_FILE_PATH_KEY);
				fSampleXMLFile = null;
			}
		}

		/**
		 * @return the deleteFileType
		 */
		public String getDeleteFileType() {
			return fDeleteFileType;
		}

		/**
		 * @param deleteFileType the deleteFileType to set
		 */
		public void setDeleteFileType(String deleteFileType) throws Exception {
			this.fDeleteFileType = deleteFileType;
			if (fDeleteFileType != null && fDeleteFileType.equals("") == false) { //$NON-NLS-1$
				doDeleteFileType(fDeleteFileType);
			}
			fDeleteFileType = null;
		}

		/**
		 * @return the newSampleXMLFile
		 */
		public HtmlFileupload getNewSampleXMLFile() {
			return fNewSampleXMLFile;
		}

		/**
		 * @param newSampleXMLFile the newSampleXMLFile to set
		 */
		public void setNewSampleXMLFile(HtmlFileupload newSampleXMLFile) {
			this.fNewSampleXMLFile = newSampleXMLFile;
		}
		
		/**
		 * @return the constraint
		 */
		public XMLArtifactAttributeConstraint getConstraint() {
			return fConstraint;
		}
		
		/**
		 * @return the supported file types
		 */
		public String getFileTypes() {
			// Joins the file types with commas and no spaces, so {"xml", "xsd"} gives "xml,xsd"
			// and an empty array gives "".
			String[] artifactMatches = getConstraint().getFileTypesArray();
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < artifactMatches.length; i++) {
				ret.append(artifactMatches[i]);
				if (i < artifactMatches.length - 1){
					ret.append(","); //$NON-NLS-1$
				}
			}
			return ret.toString();
		}
		

		/**
		 * @return the name spaces
		 */
		public UINamespaceMapping[] getNamespaceMappings() {
			// Copies each NamespaceMapping into a UINamespaceMapping for the page; a null array
			// gives an empty array.
			NamespaceMapping[] namespaces = getConstraint().getNamespaceMappingsArray();
			UINamespaceMapping[] ret = null;
			
			if(namespaces == null) {
				ret = new UINamespaceMapping[0];
			}
			else if (namespaces != null) {
				ret = new UINamespaceMapping[namespaces.length];
				if(namespaces != null){
					for (int i=0; i<namespaces.length; i++) {
						ret[i] = new UINamespaceMapping();
						ret[i].setPrefix(namespaces[i].getPrefix());
						ret[i].setURI(namespaces[i].getURI());
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * @param constraint the constraint to set
		 */
		public void setConstraint(XMLArtifactAttributeConstraint constraint) {
			this.fConstraint = constraint;
		}

		/**
		 * @return the newNamespaceMapping
		 */
		public UINamespaceMapping getNewNamespaceMapping() {
			// A fresh mapping is created on demand so form fields always have a target to bind to.
			if(fNewNamespaceMapping == null) {
				fNewNamespaceMapping = new UINamespaceMapping();
			}
			return fNewNamespaceMapping;
		}
		
		/**
		 * When a prefix is selected, its mapping is removed first so the new prefix and URI
		 * replace it. Nulling the new mapping afterwards clears the form fields for the next
		 * entry.
		 */
		public void doAddNewNamespaceMapping() throws Exception {
			if(getNewNamespaceMapping() != null) {
				if (getSelectedNamespaceMappingPrefix() != null && getSelectedNamespaceMappingPrefix().equals("") == false) //$NON-NLS-1$
					doDeleteNamespaceMapping(getSelectedNamespaceMappingPrefix());
				getConstraint().addNamespaceMapping(getNewNamespaceMapping().getPrefix(), getNewNamespaceMapping().getURI());
				fNewNamespaceMapping = null;
			}
		}
		
		/**
		 * Returns an empty string as the action outcome whether or not a prefix was given.
		 */
		public String doDeleteNamespaceMapping(String prefix) throws Exception {
			if(prefix != null && prefix.equals("") == false) { //$NON-NLS-1$
				getConstraint().removeNamespaceMapping(prefix);
			}
			return ""; //$NON-NLS-1$
		}
		
		/**
		 * Does nothing for an empty new type. Otherwise the selected type is removed first, so an
		 * edit replaces the old entry, and the input is then cleared.
		 */
		public void doAddNewFileType() throws Exception {
			if(getNewFileType() != null && getNewFileType().equals("") == false) { //$NON-NLS-1$
				if (getSelectedFileType() != null && getSelectedFileType().equals("") == false) //$NON-NLS-1$
					doDeleteFileType(getSelectedFileType());
				
				getConstraint().addFileType(getNewFileType());
				setNewFileType(null);
			}
		}
		
		/**
		 * Removes only the first exact, case-sensitive match in the constraint's file types and
		 * returns an empty outcome either way.
		 */
		public String doDeleteFileType(String extension) throws Exception {
			
			if(extension != null && extension.equals("") == false) { //$NON-NLS-1$
				String[] matches = getConstraint().getFileTypesArray();
				for (int i = 0; i < matches.length; i++) {
					String match = matches[i];
					if (extension.equals(match)){
						getConstraint().removeFileType(match);
						return ""; //$NON-NLS-1$
					}
				}
			}
			
			return ""; //$NON-NLS-1$
		}
		
		/**
		 * Stores the uploaded content value string in the session as the sample path that
		 * getSampleFile later opens. A submit with no file selected only queues an error message.
		 */
		public String doUploadSampleXMLDocument() throws Exception {
			HtmlFileupload tempFileUpload = getNewSampleXMLFile();

			if (tempFileUpload != null) {				
				ContentElement fileElement = (ContentElement)tempFileUpload.getLocalValue();
				if(fileElement == null) {//check if the form was submited with empty selection
					FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("error_empty_file_name"), null); //$NON-NLS-1$
					FacesContext.getCurrentInstance().addMessage(null, msg);
					return ""; //$NON-NLS-1$
				}
				String path = fileElement.getContentValueAsString();
				FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(ModifyAttribute.SAMPLE_FILE_PATH_KEY, path);
			}
			return ""; //$NON-NLS-1$
			
		}
		
		/**
		 * Adds the sample file's extension as a file type when XMLUtility finds one.
		 */
		private void doDefaultFileExtension() throws Exception {
			File fileElement = getSampleFile();
			if (fileElement != null) {
				fNewSampleXMLFileName = fileElement.getName();
				String extension = XMLUtility.getFileExtension(fNewSampleXMLFileName);
				if (extension != null)
					getConstraint().addFileType(extension);
			}
		}
		
		/**
		 * Memory-maps the whole sample file read-only, decodes it as UTF-8 and adds each namespace
		 * mapping found in it to the constraint. A decode or parse error propagates to the caller,
		 * and the stream is closed in the finally block in every case.
		 */
		public String doParseSampleXMLDocument() throws Exception {
			File fileElement = getSampleFile();
			if (fileElement != null) {
				fNewSampleXMLFileName = fileElement.getName();
				FileInputStream fis = new FileInputStream(fileElement);
				try {
					FileChannel fc = fis.getChannel();
		            ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int)fc.size());
		            Charset cs = Charset.forName("UTF-8");
		    	    CharsetDecoder cd = cs.newDecoder();
		    	    CharBuffer cb = cd.decode(bb);
		    	    NamespaceMapping[] mappings = XMLUtility.getNamespaceMappings(cb);
		    	    for (int i = 0; i < mappings.length; i++)
		    	    	getConstraint().addNamespaceMapping(mappings[i].getPrefix(), mappings[i].getURI());
				} finally {
					fis.close();
				}
			}
			else {
				FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("error_empty_file_name"), null); //$NON-NLS-1$
				getFacesContext().addMessage(null, msg);
				return ""; //$NON-NLS-1$
			}
			return ""; //$NON-NLS-1$
		}
		
		/**
		 * Checks in order that the XPath is set, that at least one file type is defined and that
		 * the sample matches one of them. Each failure throws RAMRuntimeException, which the catch
		 * below turns into an error message. On success the XPath result is rendered as nested
		 * HTML lists in the detail of an info message on the "topForm:sampleXMLTest" client id.
		 */
		public String doTestConstraint() throws Exception {
			File fileElement = getSampleFile();
			InputStream content = null;
			
			if (fileElement != null) {
				try {
					//validate that XPath is good
					if(getConstraint().getXPath() == null || "".equals(getConstraint().getXPath())) { //$NON-NLS-1$
						throw new RAMRuntimeException("XPATH expression is blank there is nothing to test"); //$NON-NLS-1$
					}

					//validate that we have some extensions
					String[] extensions = getConstraint().getFileTypesArray();
					if(extensions == null || extensions.length == 0) {
						throw new RAMRuntimeException("No File Types defined"); //$NON-NLS-1$
					}

					//validate the file
					StringBuffer buffer = new StringBuffer();
					content = new FileInputStream(fileElement);
					boolean match = XMLUtility.matchesFileTypes(getConstraint(), fileElement);
					if(match == false) {
						throw new RAMRuntimeException("The sample file does not match any of the File Types"); //$NON-NLS-1$
					}

					buffer.append("<ul class=\"icon16UL\"><li class=\"xpathResultListItem\">"); //$NON-NLS-1$
					buffer.append("XPATH <font class=\"deemphasized\">" + escapeHtml(getConstraint().getXPath()) + "</font> evaluates to...</li></ul>"); //$NON-NLS-1$ //$NON-NLS-2$
					Object xResult = XMLUtility.evaluateXPathExpression(content, getConstraint().getXPath(), getConstraint().getNamespaceMappingsArray());
					// An empty List result is treated like null and shown as "An empty list".
					if(xResult != null && (!(xResult instanceof List) || !((List)xResult).isEmpty())) {
						String value = XMLUtility.getStringValue(xResult);
						// The string form is split on ";" and each part is rebuilt into an
						// element, attribute pairs or plain text, checked in that order.
						String[] values = value.split(";"); //$NON-NLS-1$
						for (int i=0; i<values.length; i++) {
							XMLUtility.XMLResult result = XMLUtility.hydrateResult(values[i]);
							if(result.getElement() != null) {
								buffer.append("<ul class=\"icon16UL\"><li class=\"xmlElementListItem\">"); //$NON-NLS-1$
								// All text taken from the sample or the XPath goes through
								// escapeHtml before it is placed into the HTML markup.
								buffer.append("<font class=\"deemphasized\">" + escapeHtml(result.getElement()) + "</font></li>"); //$NON-NLS-1$ //$NON-NLS-2$
								String[][] attributes = result.getAttributes();
								if(attributes != null && attributes.length > 0) {
									buffer.append("<ul class=\"icon16UL\">"); //$NON-NLS-1$
									for (int j=0; j<attributes.length; j++) {
										buffer.append("<li class=\"xmlAttributeListItem\" style=\"margin-left:16px\">"); //$NON-NLS-1$
										buffer.append("<font class=\"deemphasized\">" + escapeHtml(attributes[j][0]) + "=</font>" + escapeHtml(attributes[j][1]) + "</li>");  //$NON-NLS-3$ //$NON-NLS-2$
									}
									buffer.append("</ul>"); //$NON-NLS-1$
								}
								buffer.append("</li></ul>");								 //$NON-NLS-1$
							} else if(result.getAttributes() != null) {
								String[][] attributes = result.getAttributes();
								for (int j=0; j<attributes.length; j++) {
									buffer.append("<ul class=\"icon16UL\"><li class=\"xmlAttributeListItem\">"); //$NON-NLS-1$
									buffer.append("<font class=\"deemphasized\">" + escapeHtml(attributes[j][0]) + "=</font>" + escapeHtml(attributes[j][1]) + "</li></ul>");									 //$NON-NLS-1$ //$NON-NLS-2$
								}
							} else if(result.getStringValue() != null) {
								buffer.append("<ul class=\"icon16UL\"><li class=\"xmlTextListItem\">"); //$NON-NLS-1$
								buffer.append(escapeHtml(result.getStringValue()) + "</li></ul>"); //$NON-NLS-1$
							}
						}
					} else {
						buffer.append("<div><b>An empty list</b></div>"); //$NON-NLS-1$
					}
					// The HTML is carried in the message detail; getXMLConstraintTestResults reads
					// it back for display.
					FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Results", buffer.toString()); //$NON-NLS-1$
					FacesContext.getCurrentInstance().addMessage("topForm:sampleXMLTest", msg); //$NON-NLS-1$
					
				} catch (Exception ex) {
					FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error Parsing Result", escapeHtml(ex.getLocalizedMessage())); //$NON-NLS-1$
					FacesContext.getCurrentInstance().addMessage("topForm:sampleXMLTest", msg); //$NON-NLS-1$
				} finally {
					if(content != null) {
						content.close();
						content = null;
					}
				}
			} else {
				FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("error_empty_file_name"), ""); //$NON-NLS-1$ //$NON-NLS-2$
				FacesContext.getCurrentInstance().addMessage("topForm:sampleXMLTest", msg); //$NON-NLS-1$
			}
			
			return ""; //$NON-NLS-1$
		}
		
		/**
		 * Joins the summary, a <br/> and the detail of every message queued for
		 * "topForm:sampleXMLTest" into one HTML string.
		 */
		public String getXMLConstraintTestResults() {
			StringBuffer ret = new StringBuffer();
			if(fXMLConstraintTestResults == null) {
				Iterator messages = FacesContext.getCurrentInstance().getMessages("topForm:sampleXMLTest"); //$NON-NLS-1$
				if(messages != null) {
					while (messages.hasNext())
					{
						FacesMessage message = (FacesMessage) messages.next();
						ret.append(message.getSummary() + "<br/>"); //$NON-NLS-1$
						ret.append(message.getDetail());
					}
				}
			}
			return ret.toString();
		}
		
		public class UINamespaceMapping {
			private String fPrefix;
			private String fURI;
			
			public String getPrefix() {
				return fPrefix;
			}
			public void setPrefix(String prefix) {
				this.fPrefix = prefix;
			}
			public String getURI() {
				return fURI;
			}
			public void setURI(String uri) {
				this.fURI = uri;
			}
			
		}
		
		public class UICategory {
			private String fDisplayName;
			private String fId;
			
			public String getDisplayName() {
				return fDisplayName;
			}
			public void setDisplayName(String displayName) {
				this.fDisplayName = displayName;
			}
			public String getId() {
				return fId;
			}
			public void setId(String id) {
				this.fId = id;
			}
			
		}
	}
	
	/**
	 * True when the model wraps an existing repository attribute, which chooses between doEdit and
	 * creation in doUpdate.
	 */
	public boolean isEdit() {

		if (getAttribute().getAttribute() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Always null, so the bound field renders empty; the work happens in setDoAddValue.
	 */
	public String getDoAddValue() {
		return null;
	}

	/**
	 * Sorts values by position before appending, so the new value lands at the end with position
	 * size+1. An empty or null input only re-sorts.
	 */
	public void setDoAddValue(String value) {
		//resort since we are about to add this guy
		List<AttributeValue> values = getAttribute().getValues();
		Collections.sort(values, new Comparator<AttributeValue>(){
			public int compare(AttributeValue o1, AttributeValue o2) {
				return o1.getPosition() - o2.getPosition();
			}});
		if (value != null && value.length() > 0) {
			getAttribute().addValue(value);
		}
	}
	
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String value) {
		newValue = value;
	}
	
	public UIData getValuesTable() {
		return valuesTable;
	}

	public void setValuesTable(UIData valuesTable) {
		this.valuesTable = valuesTable;
	}
	
	/**
	 * Gives the current row index of the bound values table, which must be set by component
	 * binding before this is called.
	 */
	public String getTableIndex() {
		return Integer.toString(valuesTable.getRowIndex());
	}
	
	/**
	 * Drops the session copy so the next visit reloads from the repository, then navigates to
	 * "attributes".
	 */
	public String doRevert() {
		clearPersistedAttribute();
		return "attributes";
	}


	/**
	 * Fails on an empty name, or on a name that equals another attribute's name ignoring case. The
	 * attribute's own original name is skipped, so renaming "Size" to "size" passes. Number and
	 * date ranges are read from the page's attribute through getAttribute and must not have min
	 * above max; equal bounds pass.
	 */
	protected boolean isValidAttribute(UIAttribute attribute)
	{
		boolean valid = true;

		// Check for valid name
		String name = attribute.getName();
		if (name == null || name.length() == 0) {
			getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("form_admin_attribute_empty_name"), null));	
			return false;
		}

		// Check to see if attribute exists
		Attribute[] attributes = AssetTypeManager.getInstance().getAttributes();
		for (int i = 0; i < attributes.length; i++) {
			if(!attributes[i].getName().equalsIgnoreCase(getAttribute().getOriginalName())){
				if (attributes[i].getName().equalsIgnoreCase(name)) {
					getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, MessageFormat.format(WebMessages.getString("form_admin_category_attribute_exists"), name), null));	
					return false;
				}
			}
		}

		if (AttributeConstants.NUMBER.equals(attribute.getAttributeType().name())) {
			if(getAttribute().getMinimumNumber() != null && getAttribute().getMaximumNumber()!=null && getAttribute().getMinimumNumber().compareTo(getAttribute().getMaximumNumber()) > 0){
				getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("form_admin_attribute_number_minimum_check"), null)); //$NON-NLS-1$
				return false;
			}
		}
		else if (AttributeConstants.DATE.equals(attribute.getAttributeType().name())) {
			if(getAttribute().getMinimumDate() != null && getAttribute().getMaximumDate() != null && getAttribute().getMinimumDate().after(getAttribute().getMaximumDate())){
				getFacesContext().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, WebMessages.getString("form_admin_attribute_date_minimum_check"), null)); //$NON-NLS-1$
				return false;
			}
		}

		return valid;
	}
	
	/**
	 * Copies configuration, name, description and multi-select into the repository attribute, then
	 * saves it. If the repository no longer has the attribute, it is added as new instead.
	 */
	protected void doEdit() {

		if (!isValidAttribute(getAttribute())) {
			return;
		}

		Attribute attribute = getAttribute().getAttribute();
		
		attribute.setConfiguration(getAttribute().getConfigurationString());
		AssetTypeManager typeManager = AssetTypeManager.getInstance();
		
		attribute.setName(getAttribute().getName());
		
		attribute.setDescription(getAttribute().getDescription());
		
		if (attribute.isRestricted()) {
			AttributeRestricted attrRest = (AttributeRestricted)attribute;
			attrRest.setSingleSetting(!getAttribute().isMultiSelect());
			
			// With values present, the settings are cleared and rebuilt in position order; with
			// none, all settings are cleared.
			if (!getAttribute().getValues().isEmpty())
			{
				//first empty out all settings
				attrRest.getSettings().clear();
				
				//then add the settings in the right order
				List<AttributeValue> newsettings = getAttribute().getValues();
				sortValues(newsettings);
				int n = newsettings.size();
				for (int i=0; i<n; i++) {
					AttributeSetting newSetting = EMFFactory.eINSTANCE.createAttributeSetting(newsettings.get(i).getValue(), null);
					attrRest.getSettings().add(newSetting);
				}
			}
			else
			{
				//we changed from restricted to not
				attrRest.getSettings().clear();
			}
		} else {
			AttributeUnrestricted attrUnrest = (AttributeUnrestricted)attribute;
			attrUnrest.setSingleSetting(!getAttribute().isMultiSelect());
		}
		
		try {
			typeManager.updateAttribute(attribute, getRAMUser());
		} catch (AssetTypeManager.AttributeNotFoundException e) {

			typeManager.addAttributes(new Attribute[] { attribute }, getRAMUser());
		}
	}
	/**
	 * The five characters significant in HTML text and quoted attributes are escaped. For example,
	 * a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Orders values by ascending position; subtraction is used as the comparison result.
	 */
	private void sortValues(List<AttributeValue> newsettings) {
		Collections.sort(newsettings, new Comparator<AttributeValue>(){
			public int compare(AttributeValue o1, AttributeValue o2) {
				return o1.getPosition() - o2.getPosition();
			}});
		
	}
	/**
	 * Any queued Faces message, such as an out-of-range default, keeps the user on the page by
	 * returning an empty outcome. A valid model is either edited or created as restricted or
	 * unrestricted, depending on whether preset values are used. The session copy is then removed
	 * and the page navigates to "attributes"; an invalid model returns null.
	 */
	public String doUpdate() {

		if (FacesContext.getCurrentInstance().getMaximumSeverity() != null) {
			return "";
		}

		if (isValidAttribute(getAttribute())) {
			if (isEdit()) {
			    doEdit(); 
			} else { // New attribute
				if (getAttribute().isUsePresetValues()) {
					// The third argument is the single-setting flag, the inverse of multi-select.
					AttributeRestricted attrRest = EMFFactory.eINSTANCE.createAttributeRestricted(getAttribute().getName(), getAttribute().getDescription(), !getAttribute().isMultiSelect());
					attrRest.setAttributeType(getAttribute().getAttributeType());
					List<AttributeValue> newsettings = getAttribute().getValues();
					int n = newsettings.size();
					for (int i=0; i<n; i++) {
						AttributeSetting newSetting = EMFFactory.eINSTANCE.createAttributeSetting(newsettings.get(i).getValue(), null);
						attrRest.getSettings().add(newSetting);
					}
					attrRest.setConfiguration(getAttribute().getConfigurationString());
					AssetTypeManager.getInstance().addAttributes(new Attribute[] { attrRest }, getRAMUser());
				} else {

					AttributeUnrestricted attrUnrest = EMFFactory.eINSTANCE.createAttributeUnrestricted(getAttribute().getName(), getAttribute().getDescription());
					attrUnrest.setAttributeType(getAttribute().getAttributeType());
					attrUnrest.setSingleSetting(!getAttribute().isMultiSelect());
					attrUnrest.setConfiguration(getAttribute().getConfigurationString());
					AssetTypeManager.getInstance().addAttributes(new Attribute[] { attrUnrest }, getRAMUser());
				}
			} 
			/**  If we add another way out of this page, we need to call
			 *   clearPersistedAttribute() here! */
			clearPersistedAttribute();
			return "attributes";
		}
		return null;
	}
	
	/**
	 * Stores the current model under the prefix plus getPersistKey, so later requests for the same
	 * type or URI reuse it.
	 */
	private void persistAttribute() {
		getSessionScope().put(ATTRIBUTE_SESSION_KEY + getPersistKey(), attribute);
	}
	
	/**
	 * Emits an inline script that calls setMultiSelect('true') or setMultiSelect('false') to match
	 * the model.
	 */
	public String getMultiSelectJavaScript(){
		StringBuffer sb = new StringBuffer();
	
		sb.append("<script type=\"text/javascript\">");
		sb.append("setMultiSelect('");
		sb.append(getAttribute().isMultiSelect());
		sb.append("');");
		sb.append("</script>");
		
		return sb.toString();
	}
	
	private UIAttribute getPersistedAttribute() {
		return (UIAttribute)getSessionScope().get(ATTRIBUTE_SESSION_KEY + getPersistKey());
	}

	/**
	 * The key comes from the first non-empty of: the create type, the attribute URI, and the
	 * "atype" context value. If all are empty it is "?", so such requests share one session entry.
	 */
	private String getPersistKey() {

		if (!UtilitiesCommon.isEmptyString(atype)) {
			return atype;
		} else if (!UtilitiesCommon.isEmptyString(getAttributeURI())) {
			return getAttributeURI();
		} else {
			String type = getRAMContext("atype");
			if (!UtilitiesCommon.isEmptyString(type)) {
				return type;
			} else {
				return "?";
			}
		}
	}
	
	/**
	 * Decodes "auri" as UTF-8 once and caches it; if the decoding fails, the field is left unset.
	 */
	private String getAttributeURI() {
		if (UtilitiesCommon.isEmptyString(attrURI)) {
			String aURI = getRAMContext("auri");
			if (!UtilitiesCommon.isEmptyString(aURI)) {
				try {
					attrURI = URLDecoder.decode(aURI, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// simply won't set attrURI
				}
			}
		}
		return attrURI;
	}
		
	private void clearPersistedAttribute() {
		clearPersistedAttribute(getPersistKey());
	}

	private void clearPersistedAttribute(String persistID) {
		getSessionScope().remove(ATTRIBUTE_SESSION_KEY + persistID);
	}
	
	/**
	 * Loads the model in order: the cached field, then the session copy, then a repository
	 * attribute by URI, then a new attribute by type. A missing repository attribute, or a request
	 * with neither URI nor type, ends in RAMmessageException. Each newly built model is written to
	 * the session right away.
	 */
	public UIAttribute getAttribute() {
		
		if (attribute == null) {
			
			attribute = getPersistedAttribute();
			
			if (attribute == null) {
				String attrURI = getAttributeURI();
				if (!UtilitiesCommon.isEmptyString(attrURI)) {
					try {
						attribute = new UIAttribute(AssetTypeManager.getInstance().getAttribute(attrURI));
						persistAttribute();
					} catch (AssetTypeManager.AttributeNotFoundException e) {
						throw new RAMmessageException(e.getMessage());
					}
				} else {
					String type = getRAMContext("atype");
					if (UtilitiesCommon.isEmptyString(type)) {
						// The create form's type field serves as a fallback when no "atype" value
						// was sent.
						type = getRAMContext("createForm:attributeType");
					}
					if (UtilitiesCommon.isEmptyString(type)) {
						throw new RAMmessageException("Neither type nor URI were sent to this page.");					
					}
					atype = type;
					attribute = new UIAttribute(type);
					persistAttribute();
				}
			}
		}
		
		return attribute;
	}
	
	public String getAType()
	{
		// The type is set only on the create path; on a postback the attribute comes from the
		// session and the type is the one the page sent back. For an existing attribute it is null.
		if (atype == null) {
			getAttribute();
		}
		// Falls back to the request's "atype" value when no create type was recorded.
		return (atype == null) ? getRAMContext("atype") : atype; //$NON-NLS-1$
	}

	public void setAttribute(UIAttribute attribute) {
		
		this.attribute = attribute;
	}
	
	/**
	 * Always -1, so the bound field renders with a value that setIndexToRemove ignores.
	 */
	public int getIndexToRemove() {
		
		return -1;
	}

	/**
	 * Position is one-based: after sorting, position 2 removes the second entry. A value of -1 or
	 * less only re-sorts. The remaining values keep their old positions.
	 */
	public void setIndexToRemove(int position) {
		//resort since we are about to remove a value by its position
		List<AttributeValue> values = getAttribute().getValues();
		Collections.sort(values, new Comparator<AttributeValue>(){
			public int compare(AttributeValue o1, AttributeValue o2) {
				return o1.getPosition() - o2.getPosition();
			}});
		
		if (position > -1)
		{
			getAttribute().getValues().remove(position-1);
		}
	}
}
